/*
 * Adapts a per-passenger content-type lookup to an index-based one by reading the passenger at
 * each index from items.
 */
package com.renrira.grass.feature.planeDemand.order

import com.renrira.grass.domain.common.PassengerInfo

class PassengerItemContentTypeFunction(
    private val contentType: (PassengerInfo) -> Any?,
    private val items: List<PassengerInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
