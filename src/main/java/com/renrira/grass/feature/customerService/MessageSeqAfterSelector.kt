/*
 * Function object that returns a message's seq; MessageSeqNextSelector returns exactly the same
 * value.
 */
package com.renrira.grass.feature.customerService

import com.renrira.grass.domain.customerService.CustomerServiceMessage

internal object MessageSeqAfterSelector : (CustomerServiceMessage) -> Long {
	override fun invoke(message: CustomerServiceMessage): Long {
		return message.seq
	}
}
