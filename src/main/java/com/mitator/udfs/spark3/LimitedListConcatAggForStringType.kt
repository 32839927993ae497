/*
 * Concatenates arrays of strings across rows into one list limited by num, passing num and
 * keep_last_items to concatDistinct. reduce turns each input row into a buffer and delegates to
 * merge, so rows and partition buffers combine the same way. A null side in merge passes the other
 * buffer through, two nulls give an empty buffer, and finish copies the buffer's values into a
 * list. The buffer uses Java serialization, and the output uses a bean encoder.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class LimitedListConcatAggForStringType(val num: Int, val keep_last_items: Boolean) : Aggregator<StringArrayInputValue, StringSetIntermediateValue, StringArrayOutputValue>() {
    override fun zero(): StringSetIntermediateValue {
        return StringSetIntermediateValue()
    }

    override fun finish(tile: StringSetIntermediateValue?): StringArrayOutputValue {
        return if (tile == null) {
            StringArrayOutputValue()
        } else {
            StringArrayOutputValue(tile.values.toList())
        }
    }

    override fun bufferEncoder(): Encoder<StringSetIntermediateValue> {
        return Encoders.javaSerialization(StringSetIntermediateValue::class.java)
    }

    override fun outputEncoder(): Encoder<StringArrayOutputValue> {
        return Encoders.bean(StringArrayOutputValue::class.java)
    }

    override fun reduce(tile: StringSetIntermediateValue?, newValue: StringArrayInputValue): StringSetIntermediateValue? {
        val newTile = StringSetIntermediateValue(newValue.values)
        return merge(tile, newTile)
    }

    override fun merge(tile0: StringSetIntermediateValue?, tile1: StringSetIntermediateValue?): StringSetIntermediateValue {
        if (tile0 == null && tile1 == null) {
            return StringSetIntermediateValue()
        } else if (tile0 == null) {
            return tile1!!
        } else if (tile1 == null) {
            return tile0
        }
        return StringSetIntermediateValue(tile0.values.concatDistinct(tile1.values, this.num, this.keep_last_items))
    }

}
