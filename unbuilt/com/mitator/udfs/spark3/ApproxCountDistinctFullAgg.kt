/*
 * Spark Aggregator that merges sparse HyperLogLog register arrays and estimates the distinct
 * count. reduce and merge both delegate to SparseArray.merge, and finish applies the HyperLogLog
 * estimate over 2^precision registers, treating registers absent from the sparse indices as zero.
 */
package com.mitator.udfs.spark3

import kotlin.math.ln
import kotlin.math.pow
import org.apache.spark.sql.Encoder
import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class ApproxCountDistinctFullAgg(val precision: Int) :
    Aggregator<SparseArray, SparseArray, Count>() {
    override fun zero(): SparseArray {
        return SparseArray()
    }

    override fun bufferEncoder(): Encoder<SparseArray> {
        return Encoders.bean(SparseArray::class.java)
    }

    override fun outputEncoder(): Encoder<Count> {
        return Encoders.bean(Count::class.java)
    }

    override fun reduce(tile: SparseArray?, newTile: SparseArray?): SparseArray? {
        return merge(tile, newTile)
    }

    override fun merge(tile1: SparseArray?, tile2: SparseArray?): SparseArray {
        if (tile1 == null && tile2 == null) return SparseArray()
        if (tile1 == null) return tile2!!
        if (tile2 == null) return tile1
        return tile1.merge(tile2)
    }

    override fun finish(tile: SparseArray?): Count {
        if (tile == null) return Count()
        val numRegisters = 2.0.pow(precision).toInt()
        val zerosInRegisters = numRegisters - tile.indices.size
        val alpha = hllAlpha(numRegisters)
        // Each stored register adds 2^-value and each absent one adds 2^0 = 1. E.g. precision 4
        // gives 16 registers.
        val denom: Double =
            tile.registers.map { 1 / 2.0.pow(it.toDouble()) }.sum() + zerosInRegisters
        var result = alpha * numRegisters * numRegisters / denom
        // Small-range correction (linear counting) when empty registers remain.
        if (result < 5 * numRegisters / 2 && zerosInRegisters > 0) {
            // E.g. 16 registers with 12 empty gives 16 * ln(16/12), about 4.6, rounded to 5.
            result = numRegisters * ln(numRegisters / zerosInRegisters.toDouble())
        }
        return Count(Math.round(result))
    }
}
