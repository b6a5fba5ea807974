/*
 * Shows the end-service bar from the current snapshot and closing flag. The close callback only
 * sets showCloseConfirmation to true and does not close the service itself, so closing waits on a
 * confirmation step driven by that flag.
 */
package com.renrira.grass.feature.customerService

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renrira.grass.domain.customerService.CustomerServiceConversationSnapshot

@Composable
private fun CustomerServiceEndServiceSection(
	snapshotState: MutableState<CustomerServiceConversationSnapshot?>,
	isClosingService: MutableState<Boolean>,
	showCloseConfirmation: MutableState<Boolean>,
) {
	CustomerServiceEndServiceBar(
		snapshot = snapshotState.value,
		isClosingService = isClosingService.value,
		onClose = { showCloseConfirmation.value = true },
	)
}
