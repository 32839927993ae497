/*
 * Spark Aggregator keeping the num earliest-timestamped values per group, optionally distinct, and
 * outputting them in timestamp order. reduce feeds each row to fixedSizeUpdateList with
 * keep_last_items false, merge combines partial buffers through fixedSizeMergeList, and finish
 * returns only the values, dropping the timestamps.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class FirstNAgg(val num: Int, val distinct: Boolean) :
    Aggregator<TimedTileValue, TimedTile, OrderedOutput>() {

    override fun bufferEncoder(): Encoder<TimedTile> {
        return Encoders.bean(TimedTile::class.java)
    }

    override fun outputEncoder(): Encoder<OrderedOutput> {
        return Encoders.bean(OrderedOutput::class.java)
    }

    override fun zero(): TimedTile {
        return TimedTile()
    }

    override fun reduce(tile: TimedTile?, newValue: TimedTileValue?): TimedTile? {
        if (tile == null && newValue == null) return null
        // A null buffer is seeded with the single incoming row.
        if (tile == null) return TimedTile(
            mutableListOf(newValue!!.timestamp),
            mutableListOf(newValue.value)
        )
        if (newValue == null) return tile
        val pair = fixedSizeUpdateList(
            tile.timestamps,
            tile.values,
            newValue.timestamp,
            newValue.value,
            num,
            distinct,
            keep_last_items = false
        )
        // A null pair means the row was rejected, being too late for a full buffer or a duplicate
        // with an earlier copy, so the buffer is returned unchanged.
        if (pair != null) {
            return TimedTile(pair.first, pair.second)
        }
        return tile
    }

    override fun merge(tile0: TimedTile?, tile1: TimedTile?): TimedTile {
        if (tile0 == null && tile1 == null) return TimedTile()
        if (tile0 == null) return tile1!!
        if (tile1 == null) return tile0
        val result =
            fixedSizeMergeList(
                tile0.timestamps,
                tile0.values,
                tile1.timestamps,
                tile1.values,
                num,
                distinct,
                keepLastItems = false
            ).unzip()
        // unzip yields plain lists, converted to mutable ones because reduce later edits the
        // buffer in place.
        return TimedTile(result.first.toMutableList(), result.second.toMutableList())
    }

    override fun finish(tile: TimedTile?): OrderedOutput {
        if (tile != null) return OrderedOutput(tile.values)
        return OrderedOutput()
    }
}
