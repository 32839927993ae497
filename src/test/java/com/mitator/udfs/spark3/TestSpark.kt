package com.mitator.udfs.spark3

import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession

/** The one local Spark session that all tests share, and the rows they make. */
object TestSpark {
    /**
     * Lazy, so the session starts only when a test first uses it.
     */
    val spark: SparkSession by lazy {
        SparkSession.builder()
            .master("local[2]")
            .appName("mitator-udfs-spark3-tests")
            .config("spark.ui.enabled", "false")
            .config("spark.sql.shuffle.partitions", "2")
            .getOrCreate()
    }

    /** A view named [name] with one Spark partition for each VALUES list in [partitions]. */
    fun view(name: String, columns: String, vararg partitions: String) {
        // Each VALUES list is forced into one partition. The union keeps them apart, so the view
        // has one partition per list.
        partitions.map { spark.sql("SELECT * FROM VALUES $it AS t($columns)").repartition(1) }
            .reduce(Dataset<Row>::union)
            .createOrReplaceTempView(name)
    }

    /** The first column of the single row that [sql] returns. */
    fun single(sql: String): Any? = spark.sql(sql).collectAsList().single().get(0)
}
