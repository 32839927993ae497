package com.mitator.udfs.spark3

import java.io.Serializable
import java.sql.Timestamp

/**
 * A tuple of a timestamp and a tile value
 */
data class TimedTileValue(
    var timestamp: Timestamp,
    var value: String
) : Serializable {
    /**
     * No-argument form for tools that create first, then set fields.
     */
    constructor() : this(Timestamp(1), "")
}
