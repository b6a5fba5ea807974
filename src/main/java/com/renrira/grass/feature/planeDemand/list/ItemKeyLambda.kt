/*
 * Adapts a per-demand key function into an index-based one. The key must be non-null.
 */
package com.renrira.grass.feature.planeDemand.list

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

class ItemKeyLambda(
    private val key: (PlaneDemandInfo) -> Any,
    private val items: List<PlaneDemandInfo>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
