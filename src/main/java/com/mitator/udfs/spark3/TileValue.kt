/*
 * Pairs one register index with its register value, serializably.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class TileValue(
    var index: Long,
    var register: Long
) : Serializable {
    constructor() : this(0, 0)
}
