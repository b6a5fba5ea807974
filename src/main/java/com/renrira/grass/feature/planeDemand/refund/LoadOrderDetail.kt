/*
 * Fetches the order detail by order number and, on success, publishes it to the detail state; on
 * failure only an error toast appears and both states keep their values.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.runtime.MutableState
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandOrderDetail

internal suspend fun loadOrderDetail(
    repository: PlaneDemandRepository,
    orderNo: String,
    detail: MutableState<PlaneDemandOrderDetail?>,
    selected: MutableState<Set<String>>
) {
    when (val result = repository.orderDetail(orderNo)) {
        is RepoResult.Success -> {
            detail.value = result.data
            // Selection is cleared so keys picked against the previous detail do not carry over.
            selected.value = emptySet()
        }

        is RepoResult.Error -> ToastTopUtil.pop(message = result.message, isError = true)
    }
}
