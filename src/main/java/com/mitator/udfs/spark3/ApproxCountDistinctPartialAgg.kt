/*
 * Spark Aggregator that folds individual (index, register) items into a SparseArray. Its indices
 * list stays sorted and aligned with its registers list, and each index keeps the largest register
 * seen. Partial buffers combine through SparseArray.merge and are emitted unchanged, so the output
 * has the same shape the full count-distinct aggregator takes as input.
 */
package com.mitator.udfs.spark3

import kotlin.math.max
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class ApproxCountDistinctPartialAgg :
    Aggregator<SparseArrayItem, SparseArray, SparseArray>() {
    override fun zero() = SparseArray()

    override fun bufferEncoder() = Encoders.bean(
        SparseArray::class.java
    )

    override fun outputEncoder() =
        Encoders.bean(SparseArray::class.java)

    override fun reduce(
        tile: SparseArray?,
        newItem: SparseArrayItem?
    ): SparseArray? {
        if (newItem == null) {
            return tile;
        }

        // A null buffer is replaced by a new empty array, and the current item is not inserted
        // into it.
        if (tile == null) {
            return SparseArray();
        }

        if (newItem.index == null || newItem.register == null) {
            return tile;
        }

        val index = newItem.index!!;
        val register = newItem.register!!;
        // The binary search depends on indices staying sorted, which the insertion below
        // maintains.
        val insertionPoint = tile.indices.binarySearch(index)

        // A negative result encodes the insertion point of a missing index
        if (insertionPoint < 0) {
            // Example: searching [2, 7] for 5 returns -2, so the item goes in at position 1 of
            // both lists, keeping them parallel.
            val actualInsertionPoint = -insertionPoint - 1
            tile.indices.add(actualInsertionPoint, index)
            tile.registers.add(actualInsertionPoint, register)
            return tile
        }


        // An existing index keeps the maximum register, so a repeated item leaves the result
        // unchanged.
        tile.registers.set(insertionPoint, max(tile.registers[insertionPoint], register))
        return tile;
    }

    override fun merge(
        tile1: SparseArray?,
        tile2: SparseArray?
    ): SparseArray {
        if (tile1 == null && tile2 == null) {
            return SparseArray()
        } else if (tile1 == null) {
            return tile2!!
        } else if (tile2 == null) {
            return tile1
        }

        return tile1.merge(tile2)
    }

    override fun finish(sparseArray: SparseArray?): SparseArray {
        if (sparseArray == null) {
            return SparseArray()
        }
        return sparseArray;

    }
}
