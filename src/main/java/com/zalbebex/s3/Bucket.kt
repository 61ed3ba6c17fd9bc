/*
 * JVM actual pairing a bucket name with its creation time.
 */
package com.zalbebex.s3

import kotlinx.datetime.Instant

actual data class Bucket(
    actual val name: String?,
    actual val creationDate: Instant?
)
