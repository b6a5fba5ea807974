/*
 * Function object that returns a message's id, usable as a (CustomerServiceMessage) -> Long
 * selector.
 */
package com.renrira.grass.feature.customerService

import com.renrira.grass.domain.customerService.CustomerServiceMessage

internal object MessageIdSelector : (CustomerServiceMessage) -> Long {
	override fun invoke(message: CustomerServiceMessage): Long = message.id
}
