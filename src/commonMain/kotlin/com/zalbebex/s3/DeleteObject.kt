/*
 * Platform-specific record of one deleted key with its version and delete-marker state.
 */
package com.zalbebex.s3

expect class DeleteObject {
    var key: String?
    val versionId: String?
    val deleteMarker: Boolean?
    val deleteMarkerVersionId: String?
}
