/*
 * Function object that returns a message's seq, identical in result to MessageSeqAfterSelector.
 */
package com.renrira.grass.feature.customerService

import com.renrira.grass.domain.customerService.CustomerServiceMessage

internal object MessageSeqNextSelector : (CustomerServiceMessage) -> Long {
	override fun invoke(message: CustomerServiceMessage): Long = message.seq
}
