/*
 * Platform-specific bucket entry with an optional name and creation time.
 */
package com.zalbebex.s3

import kotlinx.datetime.Instant

expect class Bucket {
    val name: String?
    val creationDate: Instant?
}
