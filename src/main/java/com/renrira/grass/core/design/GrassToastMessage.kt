/*
 * One toast. GrassToast fills id from a rising counter, and dismiss matches on it.
 */
package com.renrira.grass.core.design

data class GrassToastMessage(
    val id: Long,
    val text: String,
    val type: GrassToastType,
    val durationMillis: Long,
)
