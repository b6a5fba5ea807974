package com.renrira.grass.feature.trip

// In-memory holder for the current trip filter selection.
object TripFilterStore {
    /**
     * Starts with all-default options; updates replace the whole selection.
     */
    var selection: TripFilterSelection = TripFilterSelection()
}
