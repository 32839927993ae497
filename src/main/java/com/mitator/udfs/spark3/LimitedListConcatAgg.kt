/*
 * Spark aggregator that combines string lists into one insertion-ordered set of distinct values,
 * limited by num. Each Input row becomes a Tile and is merged into the running buffer through
 * concatDistinct, and partial buffers merge the same way. keep_last_items picks whether the newest
 * or the oldest values survive. finish copies the set into an Output list.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class LimitedListConcatAgg(val num : Int, val keep_last_items: Boolean) : Aggregator<Input, Tile, Output>() {
    override fun zero(): Tile {
        return Tile()
    }

    override fun finish(tile: Tile?): Output {
        if (tile == null) {
            return Output()
        }
        return Output(tile.values.toMutableList())
    }

    override fun bufferEncoder(): Encoder<Tile> {
        return Encoders.javaSerialization(Tile::class.java)
    }

    override fun outputEncoder(): Encoder<Output> {
        return Encoders.bean(Output::class.java)
    }

    /**
     * Each row is first deduplicated into its own Tile, so repeats within one row collapse before
     * the size limit applies.
     */
    override fun reduce(tile: Tile?, newValue: Input): Tile? {
        val newTile = Tile(newValue.values)
        return merge(tile, newTile)
    }

    override fun merge(tile0: Tile?, tile1: Tile?): Tile {
        if (tile0 == null && tile1 == null) {
            return Tile()
        }
        if (tile0 == null) {
            return tile1!!
        }
        if (tile1 == null) {
            return tile0
        }
        return Tile(tile0.values.concatDistinct(tile1.values, num, keep_last_items))
    }
}
