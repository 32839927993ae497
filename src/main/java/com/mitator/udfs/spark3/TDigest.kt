package com.mitator.udfs.spark3

import java.io.Serializable

/**
 * This is a merging digest. processed* and tempProcessed* are two buffers that swap roles through
 * usingTempList: current holds the live centroids, and new is the spare that compress and
 * mergeProcessed write into before flipping. unprocessed* holds raw points not yet clustered.
 */
data class TDigest(
    var processedMeans: MutableList<Double> = mutableListOf(),
    var processedWeights: MutableList<Double> = mutableListOf(),
    var tempProcessedMeans: MutableList<Double> = mutableListOf(),
    var tempProcessedWeights: MutableList<Double> = mutableListOf(),
    var unprocessedMeans: MutableList<Double> = mutableListOf(),
    var unprocessedWeights: MutableList<Double> = mutableListOf(),
    var usingTempList: Boolean = false
) : Serializable {
    fun addUnprocessed(mean: Double, weight: Double, compression: Int) {
        // NaN and infinite means are dropped silently.
        if (mean.isInfinite() || mean.isNaN()) {
            return
        }

        unprocessedMeans.add(mean)
        unprocessedWeights.add(weight)

        // Example: at compression 100, the 1001st buffered point triggers compress.
        if (unprocessedMeans.size > compression * BUFFER_FACTOR) {
            compress(compression)
        }
    }

    private fun shouldCompress(compression: Int): Boolean {
        return currentProcessedMeans().size > compression * BUFFER_FACTOR || unprocessedMeans.size > compression * BUFFER_FACTOR
    }

    /**
     * Merges the other sorted centroids with the current ones into the spare lists, clears the old
     * current lists and flips. No re-clustering happens here, so the centroid count grows until
     * compress. The spare lists must be empty beforehand.
     */
    private fun mergeProcessed(otherProcessedMeans: List<Double>, otherProcessedWeights: List<Double>) {
        mergeProcessedHelper(
            currentProcessedMeans(),
            currentProcessedWeights(),
            otherProcessedMeans,
            otherProcessedWeights,
            newProcessedMeans(),
            newProcessedWeights()
        )
        currentProcessedMeans().clear()
        currentProcessedWeights().clear()
        usingTempList = !usingTempList
    }

    private fun mergeUnprocessed(otherUnprocessedMeans: MutableList<Double>, otherUnprocessedWeights: MutableList<Double>) {
        unprocessedMeans.addAll(otherUnprocessedMeans)
        unprocessedWeights.addAll(otherUnprocessedWeights)
    }

    fun merge(other: TDigest, compression: Int): TDigest {
        mergeProcessed(other.currentProcessedMeans(), other.currentProcessedWeights())
        mergeUnprocessed(other.unprocessedMeans, other.unprocessedWeights)

        if (shouldCompress(compression)) {
            compress(compression)
        }

        return this
    }

    fun merge(other: TDigestProcessed, compression: Int): TDigest {
        // If list size is at least 1 and at most 2, add the values as unprocessed ones
        if (other.processedMeans.size in 1..2) {
            for (i in other.processedMeans.indices) {
                addUnprocessed(other.processedMeans[i], other.processedWeights[i], compression)
            }
        } else {
            // An empty other still passes through here, which copies current into the spare lists
            // and flips.
            mergeProcessed(other.processedMeans, other.processedWeights)

            if (shouldCompress(compression)) {
                compress(compression)
            }
        }

        return this
    }

    /**
     * Compresses whenever anything is present, so quantile finds no unprocessed points, which it
     * requires.
     */
    fun finish(compression: Int) {
        if (unprocessedMeans.isNotEmpty() || currentProcessedMeans().isNotEmpty()) {
            compress(compression)
        }
    }

    /**
     * One sorted pass over current centroids and sorted unprocessed points. Each new centroid
     * absorbs points until the cumulative weight would pass limit, which lies one k-scale unit
     * beyond where the centroid started. Afterwards the new lists become current.
     */
    fun compress(compression: Int) {
        require(currentProcessedMeans().size == currentProcessedWeights().size) {
            "processedMeans and processedWeights must have the same length"
        }
        require(unprocessedMeans.size == unprocessedWeights.size) {
            "unprocessedMeans and unprocessedWeights must have the same length"
        }
        require(newProcessedMeans().isEmpty()) {
            "newProcessedMeans must be empty"
        }
        require(newProcessedWeights().isEmpty()) {
            "newProcessedWeights must be empty"
        }

        // Indices of the unprocessed means in sorted order
        val unprocessedSortedIndices = unprocessedMeans.indices.sortedBy { unprocessedMeans[it] }

        // This total is the n passed to k3 and q3.
        val totalWeight = unprocessedWeights.sum() + currentProcessedWeights().sum()

        var processedWeight = 0.0

        var start = 0.0
        // This limit represents the maximum cumulative weight for a new processed centroid. We define it using the k
        // scale, but store a cumulative weight to avoid normalization complexity. We use a cumulative weight to make
        // it easier to check whether we should move to the next processed centroid.
        var limit = totalWeight * q3(k3(start, compression, totalWeight) + INCREMENT, compression, totalWeight)

        // We use the two sorted lists, processedMeans/Weights and unprocessedMeans/Weights to process in sorted order
        var iProcessed = 0
        var iUnprocessed = 0

        var weight: Double
        var mean: Double
        while (iProcessed < currentProcessedMeans().size || iUnprocessed < unprocessedMeans.size) {
            // The current centroid lists are already sorted, so they are walked in order, while
            // unprocessed points go through the sorted index list.
            if (iUnprocessed == unprocessedMeans.size) {
                // If we've processed everything from the unprocessed list
                mean = currentProcessedMeans()[iProcessed]
                weight = currentProcessedWeights()[iProcessed++]
            } else {
                val unprocessedSortedIndex = unprocessedSortedIndices[iUnprocessed]
                if (iProcessed == currentProcessedMeans().size) {
                    // If we've processed everything from the current processed list
                    mean = unprocessedMeans[unprocessedSortedIndex]
                    weight = unprocessedWeights[unprocessedSortedIndex]
                    iUnprocessed++
                } else if (currentProcessedMeans()[iProcessed] < unprocessedMeans[unprocessedSortedIndex]) {
                    // If the current mean is less than the unprocessed mean, use it
                    mean = currentProcessedMeans()[iProcessed]
                    weight = currentProcessedWeights()[iProcessed++]
                } else {
                    // Else use the unprocessed mean
                    mean = unprocessedMeans[unprocessedSortedIndex]
                    weight = unprocessedWeights[unprocessedSortedIndex]
                    iUnprocessed++
                }
            }

            // If first element of list
            if (newProcessedMeans().isEmpty()) {
                newProcessedMeans().add(mean)
                newProcessedWeights().add(weight)
            } else { // If not first element of list
                // newWeight is only used when the point joins the last centroid.
                val newWeight = newProcessedWeights().last() + weight
                if (processedWeight + weight <= limit) {
                    // We can fit weight in current cluster if there is space below the limit
                    // Adjust weights
                    // Compute new center
                    val newMean = (newProcessedMeans().last() * newProcessedWeights().last() + mean * weight) / newWeight
                    newProcessedMeans()[newProcessedMeans().size - 1] = newMean
                    newProcessedWeights()[newProcessedWeights().size - 1] = newWeight
                } else {
                    // We are exceeding the limit, create a new cluster
                    newProcessedMeans().add(mean)
                    newProcessedWeights().add(weight)
                    // Need to update things for next loop
                    start = processedWeight / totalWeight
                    // At start 0 the clamped k3 makes limit nearly zero, so the first centroid
                    // holds only the smallest point.
                    limit = totalWeight * q3(k3(start, compression, totalWeight) + INCREMENT, compression, totalWeight)
                }
            }

            processedWeight += weight
        }

        // Sanity checks
        check(newProcessedWeights().isNotEmpty()) { "processing must create new centroids" }
        check(newProcessedWeights()[0] == 1.0) { "first centroid must have weight 1.0" }
        check(newProcessedWeights().last() == 1.0) { "last centroid must have weight 1.0" }

        // Clear the lists used in the merge, so that they can be reused and no longer hold the old data
        currentProcessedMeans().clear()
        currentProcessedWeights().clear()
        unprocessedMeans.clear()
        unprocessedWeights.clear()

        // Swap the new processed lists in as the current ones
        usingTempList = !usingTempList
    }

    /**
     * Returns null for an empty digest and needs a finished digest. Each centroid's weight is
     * treated as centred on its mean, and the result interpolates linearly between adjacent means.
     */
    fun quantile(q: Double): Double? {
        require(q in 0.0..1.0) { "q must be in the range [0.0, 1.0]" }

        require(unprocessedMeans.isEmpty()) {
            "Should not contain unprocessed means when computing quantile"
        }
        require(unprocessedWeights.isEmpty()) {
            "Should not contain unprocessed weights when computing quantile"
        }

        if (currentProcessedMeans().isEmpty()) {
            return null
        }

        require(currentProcessedWeights()[0] == 1.0 && currentProcessedWeights()[currentProcessedWeights().size - 1] == 1.0) {
            "The first and last centroids must have weight 1.0"
        }

        if (currentProcessedMeans().size == 1) {
            return currentProcessedMeans()[0]
        }

        val totalWeight = currentProcessedWeights().sum()
        // Example: a total weight of 10 and q 0.5 give index 5.
        val index = q * totalWeight

        // Index considers the first and last centroids as a single point (so subtract 1 from total weight)
        if (index < 1) {
            return min()
        } else if (index > totalWeight - 1) {
            return max()
        }

        // weightSoFar is the cumulative weight at the centre of centroid i. Example: weights [1,
        // 2, 1] put the centres at 0.5, 2.0 and 3.5, and dw is the gap between neighbouring
        // centres.
        var weightSoFar = currentProcessedWeights()[0] / 2.0

        for (i in 0..currentProcessedWeights().size - 2) {
            val dw = (currentProcessedWeights()[i] + currentProcessedWeights()[i + 1]) / 2
            if (weightSoFar + dw <= index) {
                weightSoFar += dw
            } else {
                var leftUnit = 0.0
                // A weight-1 centroid is a point mass. An index within 0.5 of it returns its mean
                // exactly, and otherwise its half unit is removed from the interpolation span.
                if (currentProcessedWeights()[i] == 1.0) {
                    if (index - weightSoFar < SINGLETON_RADIUS) {
                        return currentProcessedMeans()[i]
                    }
                    leftUnit = SINGLETON_DELTA
                }
                var rightUnit = 0.0
                if (currentProcessedWeights()[i + 1] == 1.0) {
                    if (weightSoFar + dw - index <= SINGLETON_RADIUS) {
                        return currentProcessedMeans()[i + 1]
                    }
                    rightUnit = SINGLETON_DELTA
                }
                val z1 = index - weightSoFar - leftUnit
                val z2 = weightSoFar + dw - index - rightUnit
                // z1 is the distance from the left side and z2 the distance to the right side, so
                // each mean is weighted by the distance to the other one.
                return (currentProcessedMeans()[i] * z2 + currentProcessedMeans()[i + 1] * z1) / (z1 + z2)
            }
        }

        // Unreachable while the last weight is 1.0, because index is at most totalWeight - 1,
        // which lies below the last centre at totalWeight - 0.5.
        throw IllegalStateException("should never get here")
    }

    /**
     * These four accessors pick the live pair or the spare pair according to usingTempList.
     * Callers must not cache the returned lists across a flip.
     */
    fun currentProcessedMeans(): MutableList<Double> {
        return if (usingTempList) tempProcessedMeans else processedMeans
    }

    fun currentProcessedWeights(): MutableList<Double> {
        return if (usingTempList) tempProcessedWeights else processedWeights
    }

    fun newProcessedMeans(): MutableList<Double> {
        return if (usingTempList) processedMeans else tempProcessedMeans
    }

    fun newProcessedWeights(): MutableList<Double> {
        return if (usingTempList) processedWeights else tempProcessedWeights
    }

    fun min(): Double {
        require(currentProcessedMeans().isNotEmpty()) {
            "can only get min if there are centroids "
        }
        return currentProcessedMeans()[0]
    }

    fun max(): Double {
        require(currentProcessedMeans().isNotEmpty()) {
            "can only get max if there are centroids "
        }
        return currentProcessedMeans()[currentProcessedMeans().size - 1]
    }
}
