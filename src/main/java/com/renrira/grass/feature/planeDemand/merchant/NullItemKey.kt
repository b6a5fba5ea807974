/*
 * A key function that ignores its item and always returns null.
 */
package com.renrira.grass.feature.planeDemand.merchant

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
