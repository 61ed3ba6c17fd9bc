/*
 * Platform-specific outcome of a multi-key delete: the deleted entries plus a requester-charged
 * flag.
 */
package com.zalbebex.s3

expect class DeleteObjectResult {
    val isRequesterCharged: Boolean
    val deleted: List<DeleteObject>
}
