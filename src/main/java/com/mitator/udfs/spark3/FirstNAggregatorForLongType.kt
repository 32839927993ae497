/*
 * Spark typed aggregator that collects Long rows into paired timestamp and value lists, with num
 * as the limit and keep-first behaviour. reduce folds one row into a buffer through
 * fixedSizeUpdateList, and merge joins two partial buffers through fixedSizeMergeList with
 * distinct on. finish drops the timestamps and returns only the values.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class FirstNAggregatorForLongType(val num: Int) : Aggregator<
        LongInputValue,
        LongArrayIntermediateValue,
        LongArrayOutputValue>() {

    override fun bufferEncoder(): Encoder<LongArrayIntermediateValue> {
      return Encoders.bean(
              LongArrayIntermediateValue::class.java)
    }

    override fun outputEncoder(): Encoder<LongArrayOutputValue> {
        return Encoders.bean(
                LongArrayOutputValue::class.java)
    }

    override fun zero(): LongArrayIntermediateValue {
      return LongArrayIntermediateValue()
    }

    override fun reduce(
        tile: LongArrayIntermediateValue?,
        newValue: LongInputValue?
    ): LongArrayIntermediateValue? {
      // reduce can return null only here; merge below turns two null buffers into an empty buffer
      // instead.
      if (tile == null && newValue == null) return null
      
      // The earlier check makes newValue non-null here, so this row starts a one-entry buffer.
      if (tile == null) return LongArrayIntermediateValue(
          arrayOf(newValue!!.timestamp).toMutableList(),
          arrayOf(newValue.value).toMutableList())
      
      if (newValue == null) return tile

      val pair = fixedSizeUpdateList(
          tile.timestamps,
          tile.values,
          newValue.timestamp,
          newValue.value,
          num,
          keep_last_items = false
      )
      // A null result from the helper leaves the old buffer in place.
      if (pair != null) {
          return LongArrayIntermediateValue(pair.first, pair.second)
      }
      return tile
    }

    override fun merge(
      tile0: LongArrayIntermediateValue?,
      tile1: LongArrayIntermediateValue?
    ): LongArrayIntermediateValue {
      if (tile0 == null && tile1 == null) {
          return LongArrayIntermediateValue()
      } else if (tile0 == null) {
          return tile1!!
      } else if (tile1 == null) {
          return tile0
      }
      // The helper returns timestamp-value pairs, and unzip splits them back into the buffer's two
      // lists.
      val result = fixedSizeMergeList(
          leftTs = tile0.timestamps,
          left = tile0.values,
          rightTs = tile1.timestamps,
          right = tile1.values,
          num,
          distinct = true,
          keepLastItems = false
      ).unzip()
      return LongArrayIntermediateValue(
          timestamps = result.first.toMutableList(),
          values = result.second.toMutableList()
      )
    }

    /**
     * Timestamps are dropped, and a null buffer gives an empty output.
     */
    override fun finish(tile: LongArrayIntermediateValue?): LongArrayOutputValue {
      if (tile != null) {
        return LongArrayOutputValue(tile.values)
      }
      return LongArrayOutputValue()
    }
}
