/*
 * A suspend function object that reloads the selected tab by handing the tab index, the repository
 * and two setters to refreshSelectedTab; the setters write into the shared canList and applied
 * states.
 */
package com.renrira.grass.feature.invoice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.domain.common.CanInvoiceInfo
import com.renrira.grass.domain.common.InvoiceInfo

private class RefreshSelectedTab(
    private val tab: MutableIntState,
    private val repo: CommonRepository,
    private val canList: MutableState<List<CanInvoiceInfo>>,
    private val applied: MutableState<List<InvoiceInfo>>,
) : suspend () -> Unit {
    /**
     * The tab is read when invoked, not when constructed.
     */
    override suspend fun invoke() = refreshSelectedTab(tab.intValue, repo, { canList.value = it }, { applied.value = it })
}
