/*
 * Lists passengers as toggleable rows under a heading, reading the shared detail and writing the
 * shared selection set that the bottom bar submits. Rows are keyed by refundPassengerKey, and rows
 * that refundDisabledText rejects show that text as their hint and ignore taps.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail
import com.renrira.grass.domain.planeDemand.PlaneDemandPassenger

internal class RefundPassengerList(
    private val passengers: List<PlaneDemandPassenger>,
    private val detail: MutableState<PlaneDemandOrderDetail?>,
    private val selected: MutableState<Set<String>>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(text = "选择退票乘机人", fontWeight = FontWeight.SemiBold)
        if (passengers.isEmpty()) {
            Text(text = "暂无可退票乘机人")
        } else {
            // Before detail loads, disabled is null for every passenger, so all rows can be
            // toggled; the bottom bar checks again at submit time.
            passengers.forEach { passenger ->
                val disabled = detail.value?.let { refundDisabledText(passenger, it) }
                val checked = refundPassengerKey(passenger) in selected.value
                RefundPassengerRow(
                    passenger = passenger,
                    selected = checked,
                    disabledText = disabled,
                    hint = disabled ?: refundPassengerHint(passenger),
                    onToggle = {
                        // Disabled passengers cannot be toggled
                        if (disabled == null) {
                            val key = refundPassengerKey(passenger)
                            // A new set is assigned so the state change is observed; toggling key
                            // A on {A, B} yields {B}.
                            selected.value = if (key in selected.value) {
                                selected.value - key
                            } else {
                                selected.value + key
                            }
                        }
                    }
                )
            }
        }
    }
}
