/*
 * Result of a multi-object delete, with its requester-charged flag and deleted entries.
 */
package com.zalbebex.s3

actual data class DeleteObjectResult(
    actual val isRequesterCharged: Boolean,
    actual val deleted: List<DeleteObject>
)
