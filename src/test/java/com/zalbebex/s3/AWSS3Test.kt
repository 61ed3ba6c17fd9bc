/*
 * Checks each AWSS3 call by its effect or its exception. All state lives in the proxy's transient
 * store, so buckets and objects made through one client are seen by the next. Each test creates
 * its own bucket first. The proxy must report STARTED before s3() reads its port.
 */
package com.zalbebex.s3

import com.amazonaws.http.IdleConnectionReaper
import com.amazonaws.services.s3.model.AmazonS3Exception
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.eclipse.jetty.util.component.AbstractLifeCycle
import org.gaul.s3proxy.AuthenticationType
import org.gaul.s3proxy.S3Proxy
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext

/**
 * Runs every job through AWSS3 against an in-process s3proxy with an in-memory store.
 */
class AWSS3Test {

    /**
     * Port 0 lets the OS pick a free port, read later through proxy.port; the keys match the
     * defaults s3() sends.
     */
    private val proxy = S3Proxy.builder()
        .blobStore(ContextBuilder.newBuilder("transient").build(BlobStoreContext::class.java).blobStore)
        .endpoint(URI("http://127.0.0.1:0"))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-access-key", "test-secret-key")
        .build()

    private val bytes = "hello s3".toByteArray()
    /**
     * The file holds exactly bytes, so uploads can be checked against that array's MD5 and
     * content.
     */
    private val file = File.createTempFile("upload", ".txt").apply { writeBytes(bytes); deleteOnExit() }

    @BeforeTest
    fun startServer() {
        proxy.start()
        // Waits for STARTED so the bound port is known before any s3() call reads it.
        while (proxy.state != AbstractLifeCycle.STARTED) Thread.sleep(10)
    }

    @AfterTest
    fun stopServer() = proxy.stop()

    /**
     * Builds a new client on every call; passing another secret lets a test check that signing
     * uses it.
     */
    private fun s3(secretKey: String = "test-secret-key") = AWSS3.builder()
        .setEndpoint("http://127.0.0.1:${proxy.port}")
        .accessKey("test-access-key")
        .secretKey(secretKey)
        .build()

    @Test
    fun createsAndListsBuckets() = runBlocking<Unit> {
        val s3 = s3()
        // The snapshot is taken after the client is built, so the final assertion counts only
        // managers registered during the calls below.
        val pools = IdleConnectionReaper.getRegisteredConnectionManagers().toSet()
        s3.createBucket("alpha")
        s3.createBucket("beta")
        val buckets = s3.listBuckets()
        assertEquals(listOf("alpha", "beta"), buckets.map { it.name })
        buckets.forEach { assertNotNull(it.creationDate) }
        // One client, and so one connection pool, serves every call of an AWSS3
        assertEquals(1, (IdleConnectionReaper.getRegisteredConnectionManagers() - pools).size)
    }

    @Test
    fun putObjectReturnsTheMd5OfTheBytes() = runBlocking<Unit> {
        s3().createBucket("put")
        val result = s3().putObject("put", "a.txt", UploadFile(file))
        // Lowercase hex with two digits per byte, e.g. byte 10 becomes 0a, giving 32 characters
        // for the 16-byte digest S3 returns as a single-part eTag.
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(md5, result.eTag)
    }

    @Test
    fun listsObjects() = runBlocking<Unit> {
        s3().createBucket("list")
        s3().putObject("list", "a.txt", UploadFile(file))
        s3().putObject("list", "b.txt", UploadFile(file))
        val result = s3().listObjects("list")
        assertEquals("list", result.bucketName)
        assertEquals(2, result.keyCount)
    }

    @Test
    fun deletesObjects() = runBlocking<Unit> {
        s3().createBucket("delete")
        s3().putObject("delete", "a.txt", UploadFile(file))
        s3().putObject("delete", "b.txt", UploadFile(file))
        val result = s3().deleteObjects("delete", arrayOf("a.txt", "b.txt"))
        // Compared as sets because the order of deleted entries is not asserted.
        assertEquals(setOf("a.txt", "b.txt"), result.deleted.map { it.key }.toSet())
        assertEquals(0, s3().listObjects("delete").keyCount)
    }

    @Test
    fun deletesBuckets() = runBlocking<Unit> {
        s3().createBucket("empty")
        s3().createBucket("full")
        s3().putObject("full", "a.txt", UploadFile(file))
        s3().deleteBucket("empty")
        assertEquals(listOf("full"), s3().listBuckets().map { it.name })
        // A bucket still holding a.txt cannot be deleted; the test expects IllegalStateException
        // prefixed "Error is ", while a null name gets "Invalid argument: ".
        val notEmpty = assertFailsWith<IllegalStateException> { s3().deleteBucket("full") }
        assertTrue(notEmpty.message!!.startsWith("Error is "))
        val noName = assertFailsWith<IllegalStateException> { s3().deleteBucket(null) }
        assertTrue(noName.message!!.startsWith("Invalid argument: "))
    }

    @Test
    fun presignsUrls() = runBlocking<Unit> {
        s3().createBucket("presign")
        s3().putObject("presign", "a.txt", UploadFile(file))
        assertContentEquals(bytes, URL(s3().generatePresignedUrl("presign", "a.txt", 3600)).readBytes())

        // A presigned PUT URL lets a plain connection upload without credentials; doOutput must be
        // set before writing the body.
        val put = URL(s3().generatePresignedUrl("presign", "b.txt", 3600, HttpMethod.PUT)).openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.outputStream.use { it.write("new bytes".toByteArray()) }
        assertEquals(200, put.responseCode)
        assertEquals("new bytes", URL(s3().generatePresignedUrl("presign", "b.txt", 3600)).readText())

        // The request-object overload takes no method or expiry, yet its URL must serve a GET of
        // a.txt.
        val request = GeneratePresignedUrlRequest("presign", "a.txt")
        assertContentEquals(bytes, URL(s3().generatePresignedUrl(request)).readBytes())

        // A null method is expected to fail rather than fall back to GET.
        assertFailsWith<IllegalStateException> { s3().generatePresignedUrl("presign", "a.txt", 3600, null) }

        // 4294967296 is 2^32, so an expiry cut to 32 bits would become 3600; the call may throw
        // (null passes), but no URL may carry X-Amz-Expires in 3500–3699.
        val long = runCatching { s3().generatePresignedUrl("presign", "a.txt", 4294967296 + 3600) }.getOrNull()
        assertFalse(long.orEmpty().contains(Regex("X-Amz-Expires=3[56]\\d\\d\\b")))
    }

    @Test
    fun builderKeysReachTheClient() {
        // A wrong secret must fail at the proxy and surface as the SDK's AmazonS3Exception.
        assertFailsWith<AmazonS3Exception> { runBlocking { s3("wrong-secret-key").listBuckets() } }
    }
}
