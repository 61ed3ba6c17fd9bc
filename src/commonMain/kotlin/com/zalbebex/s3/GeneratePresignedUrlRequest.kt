/*
 * Platform-specific presign request naming a bucket, which may be null, and a key.
 */
package com.zalbebex.s3

expect class GeneratePresignedUrlRequest {
    val bucketName: String?
    val key: String
}
