package com.zalbebex.s3

import kotlinx.datetime.Instant

/**
 * Outcome of an upload as S3 reports it; expirationTime is null when S3 returns none.
 */
data class PutObjectResult(
    val versionId: String?,
    val eTag: String?,
    val expirationTime: Instant?,
    val contentMd5: String?
)
