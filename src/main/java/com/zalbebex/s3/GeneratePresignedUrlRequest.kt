/*
 * Bucket and key copied into the SDK's presigned URL request.
 */
package com.zalbebex.s3

actual data class GeneratePresignedUrlRequest(
    actual val bucketName: String?,
    actual val key: String
)
