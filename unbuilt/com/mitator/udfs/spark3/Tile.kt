package com.mitator.udfs.spark3

import java.io.Serializable

/**
 * Tile is a mutable class, so to be used by Encoders.bean().
 */
data class Tile(var values: MutableList<String>) : Serializable {
    /**
     * Encoders.bean needs a no-arg constructor, which starts with an empty mutable list.
     */
    constructor() : this(mutableListOf<String>())
}
