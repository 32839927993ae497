/*
 * Spark Aggregator that builds one sparse HyperLogLog register array from individual
 * index/register items. The buffer keeps indices sorted ascending with each register at the same
 * position, so reduce binary-searches an index and either inserts a new pair or keeps the larger
 * register; merge delegates to SparseArray.merge and finish returns the buffer unchanged.
 */
package com.mitator.udfs.spark3

import kotlin.collections.binarySearch
import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class ApproxCountDistinctPartialAgg :
    Aggregator<SparseArrayItem, SparseArray, SparseArray>() {
    override fun zero(): SparseArray {
        return SparseArray()
    }

    override fun bufferEncoder(): Encoder<SparseArray> {
        return Encoders.bean(SparseArray::class.java)
    }

    override fun outputEncoder(): Encoder<SparseArray> {
        return Encoders.bean(SparseArray::class.java)
    }

    override fun reduce(tile: SparseArray?, newItem: SparseArrayItem?): SparseArray? {
        if (newItem == null) return tile
        if (tile == null) return SparseArray()
        val index = newItem.index
        val registerValue = newItem.register
        val insertionPoint = tile.indices.binarySearch(index)
        // A miss encodes the insertion point as -(point) - 1; inserting into both lists there
        // keeps them sorted and aligned. E.g. indices [2,7] searched for 5 returns -2, placing 5
        // at position 1.
        if (insertionPoint < 0) {
            val actualInsertionPoint = -insertionPoint - 1
            tile.indices.add(actualInsertionPoint, index)
            tile.registers.add(actualInsertionPoint, registerValue)
        } else {
            // A repeated index keeps the largest register value seen, so reduce order does not
            // change the result.
            tile.registers[insertionPoint] =
                maxOf(tile.registers[insertionPoint], registerValue)
        }
        return tile
    }

    override fun merge(tile1: SparseArray?, tile2: SparseArray?): SparseArray {
        if (tile1 == null && tile2 == null) return SparseArray()
        if (tile1 == null) return tile2!!
        if (tile2 == null) return tile1
        return tile1.merge(tile2)
    }

    override fun finish(sparseArray: SparseArray?): SparseArray {
        if (sparseArray == null) return SparseArray()
        return sparseArray
    }
}
