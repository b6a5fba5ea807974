package com.renrira.grass.feature.planeDemand.detail

// Default content type for lazy list items: none
private object ItemsDefaultLambda : (Any?) -> Void? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
