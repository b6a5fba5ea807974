/*
 * Loads one refund's detail for a page keyed by refund number. The page holds its state in
 * remembered values and starts the fetch through reloadRefund, which writes a successful result
 * into the shared refund state or shows an error toast.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.PlaneDemandRefund

@Composable
fun PlaneDemandRefundDetailPage(
    refundNo: String,
    onBack: () -> Unit,
    onShowOrderReIssue: () -> Unit = {},
    onShowModifyApply: (refundId: String) -> Unit = {},
    onShowCancelApply: (refundId: String, onCancelled: () -> Unit) -> Unit = { _, _ -> },
    repository: PlaneDemandRepository,
) {
    val scope = rememberCoroutineScope()
    // Stays null until a fetch succeeds, and stays null if the first fetch fails.
    val refundState = remember { mutableStateOf<PlaneDemandRefund?>(null) }
    val loading = remember { mutableStateOf(true) }
    val refunding = remember { mutableStateOf(false) }

    // Keyed on refundNo, so a new id cancels any fetch still running and loads again.
    LaunchedEffect(refundNo) {
        reloadRefund(repository, refundNo, refundState)
        // Cleared after both outcomes, because reloadRefund returns normally on an error result.
        loading.value = false
    }
}

// Fetches the refund detail and stores it, or shows an error toast.
suspend fun reloadRefund(
  repository: PlaneDemandRepository,
    refundNo: String,
  state: MutableState<PlaneDemandRefund?>
) {
    // On an error the state is left unchanged, so a refund loaded earlier is kept.
    when (val result = repository.refundDetail(refundNo)) {
        is RepoResult.Success -> state.value = result.data
        is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
    }
}
