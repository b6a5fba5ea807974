/*
 * Predicate that is true when a string contains any non-whitespace character.
 */
package com.renrira.grass.feature.planeDemand.list

internal object NotBlankPredicate : (String) -> Boolean {
    override fun invoke(p1: String): Boolean = p1.isNotBlank()
}
