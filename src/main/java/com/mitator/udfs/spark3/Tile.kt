/*
 * Aggregation buffer of distinct strings in first-insertion order; the list constructor drops
 * duplicates.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

/**
 * The Tile to be aggregated.
 */
data class Tile(var values: LinkedHashSet<String>) : Serializable {
    constructor() : this(LinkedHashSet<String>())
    constructor(values: List<String>) : this(LinkedHashSet(values))
}
