package com.zalbebex.s3

/**
 * One listing page's metadata; nextContinuationToken is set when more keys remain.
 */
data class ListObjectsResult(
    val bucketName: String?,
    val keyCount: Int,
    val commonPrefixes: List<String>,
    val maxKeys: Int,
    val prefix: String?,
    val nextContinuationToken: String?,
    val delimiter: String?,
    val startAfter: String?
)
