/*
 * Turns a per-passenger key function into an index-based one; an index outside items throws.
 */
package com.renrira.grass.feature.planeDemand.order

import com.renrira.grass.domain.common.PassengerInfo

class PassengerItemKeyFunction(
    private val key: (PassengerInfo) -> Any,
    private val items: List<PassengerInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
