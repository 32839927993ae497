/*
 * Top-level constants and helpers for the t-digest code, compiled into a class with the given JVM
 * name. k3 maps quantiles to scale units and q3 maps them back. A third helper merges two centroid
 * lists sorted by mean.
 */
@file:JvmName("ApproxPercentilePartialAggKt")

package com.mitator.udfs.spark3

const val BUFFER_FACTOR = 10;
const val INCREMENT = 1.0;
const val SINGLETON_RADIUS = 0.5;
const val SINGLETON_DELTA = 0.5;

fun k3(q: Double, compression: Int, n: Double): Double {
    require(q in 0.0..1.0) { "q must be in [0, 1]" }
    // Clamping keeps log(2q) finite at q = 0 and keeps 1 - q away from zero at q = 1.
    var qClamped = Math.max(q, 1e-15);
    qClamped = Math.min(qClamped, 0.999999999999999);
    if (qClamped <= 0.5) {
        // The denominator grows with log(n / compression), so for larger n the same q maps to
        // fewer scale units.
        return compression * Math.log(2 * qClamped) / (4.0 * Math.log(n / compression) + 21)
    } else {
        // The function is symmetric: k3(0.9) equals -k3(0.1).
        return -k3(1 - qClamped, compression, n)
    }
}

fun q3(k: Double, compression: Int, n: Double): Double {
    if (k <= 0.0) {
        // Inverse of k3. For k = k3(0.25) the exponent term evaluates to 0.5, so the result is
        // 0.25.
        return Math.exp(k * (4.0 * Math.log(n/compression) + 21)/ compression)/ 2;
    } else {
        return 1 - q3(-k, compression, n)
    }
}

internal fun mergeProcessedHelper(
    leftMeans: List<Double>,
    leftWeights: List<Double>,
    rightMeans: List<Double>,
    rightWeights: List<Double>,
    outputMeans: MutableList<Double>,
    outputWeights: MutableList<Double>
) {
    // The output lists must start empty because results are appended to them.
    require(outputMeans.isEmpty())
    require(outputWeights.isEmpty())

    var leftItr = 0;
    var rightItr = 0;

    // Two-pointer merge: the output is sorted only if each input is sorted by mean. Means and
    // weights move together so they stay aligned.
    while (leftItr < leftMeans.size || rightItr < rightMeans.size) {
        val isLeft = if (leftItr >= leftMeans.size) {
            false;
        } else if (rightItr >= rightMeans.size) {
            true;
        } else {
            // On equal means the left element goes first, which keeps the merge stable.
            leftMeans[leftItr] <= rightMeans[rightItr]
        }


        if (isLeft) {
            outputMeans.add(leftMeans[leftItr])
            outputWeights.add(leftWeights[leftItr])
            leftItr++;
        } else {
            outputMeans.add(rightMeans[rightItr])
            outputWeights.add(rightWeights[rightItr])
            rightItr++;
        }
    }
}
