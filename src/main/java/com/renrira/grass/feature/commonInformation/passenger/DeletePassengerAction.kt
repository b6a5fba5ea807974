/*
 * Deletes the passenger whose id is initial.id through the repository and reports the outcome in a
 * top toast. On success it also pops the back stack, leaving the current screen.
 */
package com.renrira.grass.feature.commonInformation.passenger

import androidx.navigation.NavController

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult
import com.renrira.grass.domain.common.PassengerInfo

internal class DeletePassengerAction(
    private val repo: CommonRepository,
    private val initial: PassengerInfo,
    private val nav: NavController
) {
    suspend fun run() {
        // On Error, the repository's message is shown as an error toast and navigation stays where
        // it is.
        when (val result = repo.deletePassenger(initial.id)) {
            is CommonResult.Success -> { ToastTopUtil.pop("删除成功", true); nav.popBackStack() }
            is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
        }
    }
}
