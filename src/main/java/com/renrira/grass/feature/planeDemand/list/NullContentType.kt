/*
 * Ignores its argument and always returns null, typed as Nothing?.
 */
package com.renrira.grass.feature.planeDemand.list

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
