/*
 * Wraps the AWS SDK v1 S3 client so callers work with this package's own data types instead of SDK
 * models. A Builder collects the access key, secret key and endpoint, and build() hands them to
 * the constructor. The client is created from those values the first time any operation runs. Each
 * operation calls the client and copies the SDK result into a package data class, turning
 * java.util.Date values into kotlinx Instant. Some operations catch SDK or argument exceptions and
 * rethrow them through error() as IllegalStateException. Two extension functions at the end do the
 * Bucket and listing conversions.
 */
package com.zalbebex.s3

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3ClientBuilder
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.DeleteObjectsRequest
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amazonaws.services.s3.model.ObjectMetadata
import com.zalbebex.s3.util.toAWSMethod
import java.io.ByteArrayInputStream
import java.util.Calendar
import kotlinx.datetime.Instant

/**
 * The constructor is internal, so code outside the module gets instances through builder().
 */
class AWSS3 internal constructor(
    private val accessKey: String,
    private val secretKey: String,
    private val endpoint: String
) {

    companion object {
        fun builder(): Builder = Builder()
    }

    /**
     * Each setter returns the same Builder through apply, so calls can be chained in any order
     * before build().
     */
    class Builder {

        private var accessKey: String = ""
        private var secretKey: String = ""
        private var endpoint: String = ""

        fun accessKey(accessKey: String) = apply { this.accessKey = accessKey }
        fun secretKey(secretKey: String) = apply { this.secretKey = secretKey }
        fun setEndpoint(endpoint: String) = apply { this.endpoint = endpoint }

        /**
         * Reads the fields as they are when called, so the builder can be changed and built again
         * for a second instance.
         */
        fun build(): AWSS3 {
            return AWSS3(accessKey, secretKey, endpoint)
        }
    }

    // The client is built on first access and shared by every later call
    private val client: AmazonS3 by lazy {
        // Signs with the us-east-1 region name for the given endpoint, puts the bucket in the URL
        // path rather than the host name, and sends payloads without chunked encoding.
        AmazonS3ClientBuilder
            .standard()
            .withEndpointConfiguration(AwsClientBuilder.EndpointConfiguration(endpoint, Regions.US_EAST_1.getName()))
            .withCredentials(
                AWSStaticCredentialsProvider(
                BasicAWSCredentials(accessKey, secretKey)
            )).enablePathStyleAccess()
            .disableChunkedEncoding()
            .build()
    }

    /**
     * SDK exceptions pass through unchanged here, unlike deleteBucket.
     */
    suspend fun createBucket(bucketName: String): Bucket {
        return client.createBucket(bucketName).toBucket()
    }

    suspend fun listBuckets(): List<Bucket> {
        return client.listBuckets().map {
            bucket ->
            bucket.toBucket()
        }
    }

    /**
     * Both caught exception types are rethrown as IllegalStateException, and their original
     * message is kept only inside the new message text.
     */
    suspend fun deleteBucket(bucketName: String?) {
        try {
            client.deleteBucket(bucketName)
        } catch (exception: AmazonS3Exception) {
            error("Error is ${exception.message}")
        } catch (exception: IllegalArgumentException) {
            error("Invalid argument: ${exception.message}")
        }
    }

    suspend fun deleteObjects(bucketName: String?, keys: Array<String>): DeleteObjectResult {
        try {
            val deleteObjectsRequest = DeleteObjectsRequest(bucketName)
            // The spread operator passes the array as the SDK's vararg key list.
            deleteObjectsRequest.withKeys(* keys)

            val result = client.deleteObjects(deleteObjectsRequest)

            // Each deleted entry is copied field by field, and the SDK's isDeleteMarker becomes
            // deleteMarker.
            return DeleteObjectResult(
                isRequesterCharged = result.isRequesterCharged,
                deleted = result.deletedObjects.map {
                    DeleteObject(
                        it.key,
                        it.versionId,
                        it.isDeleteMarker,
                        it.deleteMarkerVersionId
                    )
                }
            )
        } catch (exception: AmazonS3Exception) {
            // Only AmazonS3Exception is converted here, so any other exception propagates as it
            // is.
            error("Exception is ${exception.message}")
        }
    }

    suspend fun putObject(bucketName: String, key: String, uploadFile: UploadFile): PutObjectResult {
        // The whole upload is held in memory as a byte array and sent with default metadata.
        val result = client.putObject(bucketName, key, ByteArrayInputStream(uploadFile.toByteArray()), ObjectMetadata())
        // A null expiration time stays null, and otherwise its epoch milliseconds become an
        // Instant.
        return PutObjectResult(
            result.versionId,
            result.eTag,
            result.expirationTime?.let { date ->
                Instant.fromEpochMilliseconds(date.time)
            },
            result.contentMd5
        )
    }

    suspend fun generatePresignedUrl(bucketName: String?, key: String, expirationInSeconds: Long): String {
        try {
            val calendar = Calendar.getInstance()
            // The expiry is absolute, so an expirationInSeconds of 900 adds 900,000 ms to the
            // current time.
            calendar.timeInMillis += expirationInSeconds * 1000
            return client.generatePresignedUrl(bucketName, key, calendar.time).toString()
        } catch (exception: IllegalArgumentException) {
            error("Exception is ${exception.message}")
        }
    }

    suspend fun generatePresignedUrl(bucketName: String?, key: String, expirationInSeconds: Long, method: HttpMethod?): String {
        try {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis += expirationInSeconds * 1000
            // A null method is passed to the SDK as null, and any other value goes through
            // toAWSMethod first.
            return client.generatePresignedUrl(bucketName, key, calendar.time, method?.toAWSMethod()).toString()
        } catch (exception: IllegalArgumentException) {
            error("Exception is ${exception.message}")
        }
    }

    /**
     * Only the bucket name and key are copied into the SDK request.
     */
    suspend fun generatePresignedUrl(generatePresignedUrlRequest: GeneratePresignedUrlRequest): String {
        try {
            return client.generatePresignedUrl(
                com.amazonaws.services.s3.model.GeneratePresignedUrlRequest(
                    generatePresignedUrlRequest.bucketName,
                    generatePresignedUrlRequest.key
                )
            ).toString()
        } catch (exception: IllegalArgumentException) {
            error("Exception is ${exception.message}")
        }
    }

    suspend fun listObjects(bucketName: String?): ListObjectsResult {
        // Makes a single listObjectsV2 call, and the continuation token for any further page is
        // carried in the result.
        return client.listObjectsV2(bucketName).toListObjectsResult()
    }
}

fun com.amazonaws.services.s3.model.Bucket.toBucket(): Bucket = Bucket(
    name,
    creationDate?.let { date ->
        Instant.fromEpochMilliseconds(date.time)
    }
)

/**
 * The arguments are positional, so their order must match the ListObjectsResult constructor.
 */
fun ListObjectsV2Result.toListObjectsResult(): ListObjectsResult = ListObjectsResult(
    bucketName,
    keyCount,
    commonPrefixes,
    maxKeys,
    prefix,
    nextContinuationToken,
    delimiter,
    startAfter
)
