/*
 * Aggregates timestamped values into a TimedTile buffer that holds parallel timestamp and value
 * lists, and emits the buffered values as an OrderedOutput. Spark calls zero to create an empty
 * buffer, reduce for each input row, merge to combine partial buffers and finish once per group.
 * Bean encoders serialise the buffer and the output, and num is passed as the size to the
 * fixed-size list helpers.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class LastNDistinctAgg(val num: Int) :
    Aggregator<TimedTileValue, TimedTile?, OrderedOutput?>() {

    override fun bufferEncoder(): Encoder<TimedTile?> = Encoders.bean(TimedTile::class.java)

    override fun outputEncoder(): Encoder<OrderedOutput?> =
        Encoders.bean(OrderedOutput::class.java)

    override fun zero(): TimedTile = TimedTile()

    /**
     * Null handling: if both arguments are null the result is null, a missing buffer starts a
     * one-entry tile, and a missing value leaves the buffer unchanged.
     */
    override fun reduce(tile: TimedTile?, newValue: TimedTileValue?): TimedTile? {
        if (tile == null && newValue == null) {
            return null
        } else if (tile == null) {
            // Start a new tile holding only the incoming value
            return TimedTile(
                mutableListOf(newValue!!.timestamp),
                mutableListOf(newValue.value)
            )
        } else if (newValue == null) {
            return tile
        }
        val updated = fixedSizeUpdateList(
            tile.timestamps,
            tile.values,
            newValue.timestamp,
            newValue.value,
            num,
            distinct = true,
            keep_last_items = true
        )

        // When the helper returns null, the existing buffer is kept as it is.
        return if (updated != null) TimedTile(
            updated.first,
            updated.second
        ) else tile
    }

    override fun merge(tile0: TimedTile?, tile1: TimedTile?): TimedTile {
        if (tile0 == null && tile1 == null) {
            return TimedTile()
        } else if (tile0 == null) {
            return tile1!!
        } else if (tile1 == null) {
            return tile0
        }
        // The helper yields (timestamp, value) pairs, and unzip splits them back into two parallel
        // lists for the new tile.
        val updated =
            fixedSizeMergeList(
                tile0.timestamps,
                tile0.values,
                tile1.timestamps,
                tile1.values,
                num
            ).unzip()
        return TimedTile(updated.first.toMutableList(), updated.second.toMutableList())
    }

    override fun finish(tile: TimedTile?): OrderedOutput {
        // Only the values are returned and the timestamps are dropped; a null buffer gives an
        // empty output.
        return if (tile != null) OrderedOutput(tile.values) else OrderedOutput()
    }
}
