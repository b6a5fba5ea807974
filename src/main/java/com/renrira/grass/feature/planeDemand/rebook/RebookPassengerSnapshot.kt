/*
 * Snapshot of one passenger's identity and ticket number, with a derived display name.
 */
package com.renrira.grass.feature.planeDemand.rebook

/**
 * 乘机人快照。
 */
internal data class RebookPassengerSnapshot(
    val passengerId: Long,
    val chineseName: String,
    val firstName: String,
    val lastName: String,
    val ticketNo: String
) {
    /** UI 展示名称：优先中文姓名，英文乘机人回退到 First/Last，都为空时显示“乘机人”。 */
    val displayName: String
        get() = chineseName.ifBlank {
            // Blank parts are dropped: firstName "Ann" with a blank lastName gives "Ann" without a
            // trailing space.
            listOf(firstName, lastName)
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "乘机人" }
        }
}
