/*
 * Collects, per group, a bounded list of string values paired with their timestamps and returns
 * only the values. Spark calls zero for each empty buffer, reduce to fold one input row into a
 * buffer, merge to combine buffers built in separate partitions, and finish to drop the
 * timestamps. num and distinct are passed to the list helpers on every update and merge, and both
 * buffer and output use bean encoders.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class LastNAggregatorForStringType(val num: Int, val distinct: Boolean) : Aggregator<StringInputValue, StringArrayIntermediateValue, StringArrayOutputValue>() {

    override fun bufferEncoder(): Encoder<StringArrayIntermediateValue> {
        return Encoders.bean(StringArrayIntermediateValue::class.java)
    }

    override fun outputEncoder(): Encoder<StringArrayOutputValue> {
        return Encoders.bean(StringArrayOutputValue::class.java)
    }

    override fun zero(): StringArrayIntermediateValue {
        return StringArrayIntermediateValue()
    }

    /**
     * A null buffer with a non-null row starts a one-entry buffer, and a null row leaves the
     * buffer unchanged; if the update helper yields null, the old buffer is kept.
     */
    override fun reduce(tile: StringArrayIntermediateValue?, newValue: StringInputValue?): StringArrayIntermediateValue? {
        if (tile == null && newValue == null) {
            return null
        } else if (tile == null) {
            return StringArrayIntermediateValue(arrayOf(newValue!!.timestamp).toMutableList(),
                    arrayOf(newValue.value).toMutableList())
        } else if (newValue == null) {
            return tile
        }
        // Note: passing inclusive=true.
        return fixedSizeUpdateList(tile.timestamps, tile.values,
                newValue.timestamp, newValue.value,
                this.num, this.distinct, keep_last_items = true)?.let { StringArrayIntermediateValue(it.first, it.second) } ?: tile

    }

    override fun merge(tile0: StringArrayIntermediateValue?, tile1: StringArrayIntermediateValue?): StringArrayIntermediateValue {
        if (tile0 == null && tile1 == null) {
            return StringArrayIntermediateValue()
        } else if (tile0 == null) {
            return tile1!!
        } else if (tile1 == null) {
            return tile0
        }

        // The merge helper returns pairs of timestamp and value, and unzip splits them back into
        // the two parallel lists the buffer holds.
        val (merged_timestamp, merged_value) =
                fixedSizeMergeList(tile0.timestamps, tile0.values, tile1.timestamps, tile1.values,
                        this.num, this.distinct).unzip()
        return StringArrayIntermediateValue(merged_timestamp.toMutableList(), merged_value.toMutableList())
    }

    override fun finish(tile: StringArrayIntermediateValue?): StringArrayOutputValue {
        return if (tile != null) { StringArrayOutputValue(tile.values) } else { StringArrayOutputValue() }
    }
}
