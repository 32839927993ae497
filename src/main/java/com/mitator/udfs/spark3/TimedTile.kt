package com.mitator.udfs.spark3

import java.io.Serializable
import java.sql.Timestamp

/**
 * TimedTile is a mutable class, so to be used by Encoders.bean().
 */
data class TimedTile(
        var timestamps: MutableList<Timestamp>,
        var values: MutableList<String>
): Serializable {
    /**
     * Encoders.bean needs a no-arg constructor. timestamps and values stay index-aligned.
     */
    constructor() : this(mutableListOf(), mutableListOf())
}
