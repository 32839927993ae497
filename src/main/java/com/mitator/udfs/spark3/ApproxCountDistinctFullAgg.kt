/*
 * Spark Aggregator that combines sparse HyperLogLog-style register arrays into one and turns the
 * result into a cardinality estimate. Inputs and buffers are both SparseArray. reduce simply
 * delegates to merge, which deals with nulls before calling SparseArray.merge. finish computes the
 * estimate from the configured precision, so that precision has to match the one used to produce
 * the registers.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class ApproxCountDistinctFullAgg(val precision: Int) :
    Aggregator<SparseArray, SparseArray, Count>() {
    override fun zero() = SparseArray()

    override fun bufferEncoder() = Encoders.bean(
        SparseArray::class.java
    )

    override fun outputEncoder() = Encoders.bean(
        Count::class.java
    )

    override fun reduce(
        tile: SparseArray?,
        newTile: SparseArray?
    ): SparseArray? = merge(tile, newTile)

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

    override fun finish(tile: SparseArray?): Count {
        if (tile == null) {
            return Count();
        }

        // With precision p there are 2^p registers, so p = 4 gives 16. Any register missing from
        // the sparse indices counts as zero.
        val numRegisters = Math.pow(2.0, precision.toDouble()).toInt();
        val zerosInRegisters = numRegisters - tile.indices.size;
        val alpha = hllAlpha(numRegisters);

        val inversePowers = tile.registers.map { x -> 1 / Math.pow(2.0, x.toDouble()) };
        // Each absent register contributes 2^0 = 1 to the harmonic sum, so the count of zero
        // registers is added directly.
        val denom = inversePowers.sum() + zerosInRegisters;
        var result = (alpha * numRegisters * numRegisters / denom);
        // Small-range correction: fall back to linear counting
        if (result < 5 * numRegisters / 2 && zerosInRegisters > 0) {
            // For 16 registers with 12 zeros this gives 16 * ln(16/12), about 4.6.
            result = numRegisters * Math.log(numRegisters.toDouble() / zerosInRegisters)
        }

        return Count(Math.round(result))
    }
}
