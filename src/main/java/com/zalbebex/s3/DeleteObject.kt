/*
 * One deleted key with its version and delete-marker details.
 */
package com.zalbebex.s3

actual data class DeleteObject(
    actual var key: String?,
    actual val versionId: String?,
    actual val deleteMarker: Boolean?,
    actual val deleteMarkerVersionId: String?
)
