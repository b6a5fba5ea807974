/*
 * Adapts a per-demand content-type function into an index-based one by looking up items[i].
 */
package com.renrira.grass.feature.planeDemand.list

import com.renrira.grass.domain.planeDemand.PlaneDemandInfo

class ItemContentTypeLambda(
    private val contentType: (PlaneDemandInfo) -> Any?,
    private val items: List<PlaneDemandInfo>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
