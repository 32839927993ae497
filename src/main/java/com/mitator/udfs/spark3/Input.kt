package com.mitator.udfs.spark3

import java.io.Serializable

/**
 * The input to the user-specified aggregation - the data Tile group that needs to be aggregated.
 */
data class Input(var values: List<String>) : Serializable {
    /**
     * The no-argument form starts with an empty, mutable list.
     */
    constructor() : this(arrayListOf())
}
