package com.renrira.grass.feature.planeDemand.order

/** Default content type of the passenger list items: none. */
object PassengerSelectKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
