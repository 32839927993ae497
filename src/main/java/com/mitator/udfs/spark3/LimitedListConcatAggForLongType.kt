/*
 * Concatenates arrays of longs across rows into one list limited by num, passing num and
 * keep_last_items to concatDistinct. reduce wraps each input row's array in a fresh buffer and
 * hands it to merge, so folding rows and merging partitions follow the same path. If one side of
 * merge is null, the other buffer is returned as is, and two nulls give an empty buffer. The
 * buffer is encoded with Java serialization, while the output is a bean.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class LimitedListConcatAggForLongType(val num: Int, val keep_last_items: Boolean) : Aggregator<LongArrayInputValue, LongSetIntermediateValue, LongArrayOutputValue>() {
    override fun zero(): LongSetIntermediateValue {
        return LongSetIntermediateValue()
    }

    override fun finish(tile: LongSetIntermediateValue?): LongArrayOutputValue {
        return if (tile == null) {
            LongArrayOutputValue()
        } else {
            LongArrayOutputValue(tile.values.toList())
        }
    }

    override fun bufferEncoder(): Encoder<LongSetIntermediateValue> {
        return Encoders.javaSerialization(LongSetIntermediateValue::class.java)
    }

    override fun outputEncoder(): Encoder<LongArrayOutputValue> {
        return Encoders.bean(LongArrayOutputValue::class.java)
    }

    override fun reduce(tile: LongSetIntermediateValue?, newValue: LongArrayInputValue): LongSetIntermediateValue? {
        val newTile = LongSetIntermediateValue(newValue.values)
        return merge(tile, newTile)
    }

    override fun merge(tile0: LongSetIntermediateValue?, tile1: LongSetIntermediateValue?): LongSetIntermediateValue {
        if (tile0 == null && tile1 == null) {
            return LongSetIntermediateValue()
        } else if (tile0 == null) {
            return tile1!!
        } else if (tile1 == null) {
            return tile0
        }
        return LongSetIntermediateValue(tile0.values.concatDistinct(tile1.values, this.num, this.keep_last_items))
    }

}
