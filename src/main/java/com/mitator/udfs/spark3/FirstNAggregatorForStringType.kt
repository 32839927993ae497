/*
 * Spark typed aggregator that collects String rows into paired timestamp and value lists, using
 * num as the limit with keep-first behaviour. The distinct flag is passed to both helpers. reduce
 * adds one row through fixedSizeUpdateList, merge combines partial buffers through
 * fixedSizeMergeList, and finish returns the values without timestamps.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

/**
 * distinct is fixed at construction and applies to both reduce and merge, so one instance uses one
 * deduplication mode for the whole aggregation.
 */
class FirstNAggregatorForStringType(val num: Int, val distinct: Boolean) : Aggregator<
        StringInputValue,
        StringArrayIntermediateValue,
        StringArrayOutputValue>() {

    override fun bufferEncoder(): Encoder<StringArrayIntermediateValue> {
      return Encoders.bean(
              StringArrayIntermediateValue::class.java)
    }

    override fun outputEncoder(): Encoder<StringArrayOutputValue> {
      return Encoders.bean(
              StringArrayOutputValue::class.java)
    }

    override fun zero(): StringArrayIntermediateValue {
      return StringArrayIntermediateValue()
    }

    override fun reduce(
        tile: StringArrayIntermediateValue?,
        newValue: StringInputValue?
    ): StringArrayIntermediateValue? {
      // Only this case returns null; merge maps two null buffers to an empty one.
      if (tile == null && newValue == null) return null

      // newValue cannot be null here because of the check above, so the row seeds a one-entry
      // buffer.
      if (tile == null) return StringArrayIntermediateValue(
          arrayOf(newValue!!.timestamp).toMutableList(),
          arrayOf(newValue.value).toMutableList())
      
      if (newValue == null) return tile

      val pair = fixedSizeUpdateList(
          tile.timestamps,
          tile.values,
          newValue.timestamp,
          newValue.value,
          num,
          distinct = distinct,
          keep_last_items = false
      )
      // When the helper signals no change with null, the existing buffer is kept.
      if (pair != null) {
          return StringArrayIntermediateValue(pair.first, pair.second)
      }
      return tile
    }

    override fun merge(
      tile0: StringArrayIntermediateValue?,
      tile1: StringArrayIntermediateValue?
    ): StringArrayIntermediateValue {
      if (tile0 == null && tile1 == null) {
          return StringArrayIntermediateValue()
      } else if (tile0 == null) {
          return tile1!!
      } else if (tile1 == null) {
          return tile0
      }
      // unzip turns the helper's timestamp-value pairs back into two lists.
      val result = fixedSizeMergeList(
          leftTs = tile0.timestamps,
          left = tile0.values,
          rightTs = tile1.timestamps,
          right = tile1.values,
          num,
          distinct = distinct,
          keepLastItems = false
      ).unzip()
      return StringArrayIntermediateValue(
          timestamps = result.first.toMutableList(),
          values = result.second.toMutableList()
      )
    }

    /**
     * A null buffer yields an empty output rather than null.
     */
    override fun finish(tile: StringArrayIntermediateValue?): StringArrayOutputValue {
      if (tile != null) {
        return StringArrayOutputValue(tile.values)
      }
      return StringArrayOutputValue()
    }
}
