/*
 * Spark typed aggregator that folds TimedTileValue rows into a TimedTile buffer of parallel
 * timestamp and value lists, then emits only the values as an OrderedOutput. reduce adds one row
 * at a time and merge joins partial buffers; both pass the same num and distinct to
 * fixedSizeUpdateList and fixedSizeMergeList. Buffer and output are bean-encoded, which needs
 * their mutable, no-arg classes.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class LastNAgg(val num: Int, val distinct: Boolean) : Aggregator<TimedTileValue, TimedTile, OrderedOutput>() {

    override fun bufferEncoder(): Encoder<TimedTile> {
        return Encoders.bean(TimedTile::class.java)
    }

    override fun outputEncoder(): Encoder<OrderedOutput> {
        return Encoders.bean(OrderedOutput::class.java)
    }

    override fun zero(): TimedTile {
        return TimedTile()
    }

    /**
     * A null buffer with a non-null value starts a one-element tile, and a null result from
     * fixedSizeUpdateList keeps the existing tile as it is.
     */
    override fun reduce(tile: TimedTile?, newValue: TimedTileValue?): TimedTile? {
        if (tile == null && newValue == null){
            return null
        }
        if (tile == null) {
            val timestamps = mutableListOf(newValue!!.timestamp)
            val values = mutableListOf(newValue.value)
            return TimedTile(timestamps, values)
        }
        if (newValue == null) {
            return tile
        }
        val (timestamps, values) = fixedSizeUpdateList(
            tile.timestamps,
            tile.values,
            newValue.timestamp,
            newValue.value,
            num,
            distinct,
            true
        ) ?: return tile
        return TimedTile(timestamps, values)
    }

    override fun merge(tile0: TimedTile?, tile1: TimedTile?): TimedTile {
        if (tile0 == null && tile1 == null){
            return TimedTile()
        }
        if (tile0 == null){
            return tile1!!
        }
        if (tile1 == null) {
            return tile0
        }
        // fixedSizeMergeList yields pairs, which unzip back into the parallel timestamp and value
        // lists that TimedTile stores.
        val (newTimeStamps, newValues) =  fixedSizeMergeList(
            tile0.timestamps,
            tile0.values,
            tile1.timestamps,
            tile1.values,
            num,
            distinct
        ).unzip()
        return TimedTile(newTimeStamps.toMutableList(), newValues.toMutableList())
    }

    override fun finish(tile: TimedTile?): OrderedOutput {
        if (tile != null){
            return OrderedOutput(tile.values)
        }
        return OrderedOutput()
    }
}
