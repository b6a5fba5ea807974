/*
 * Turns a per-item key function into a key lookup by list position.
 */
package com.renrira.grass.feature.planeDemand.merchant

class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
