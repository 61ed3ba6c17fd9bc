/*
 * Creates the bucket, uploads each file under its bare name and prints the listing and one link
 * per key. It then deletes the keys before the bucket, since a non-empty bucket cannot be deleted.
 */
package com.zalbebex.s3

import java.io.File
import java.util.Properties
import kotlinx.coroutines.runBlocking

/**
 * Runs every job once against an S3 server:
 * Example <bucket> <file>... [--endpoint=URL] [--access-key=KEY] [--secret-key=KEY]
 * The endpoint and keys default to those in stubs/s3proxy.properties.
 */
fun main(args: Array<String>) = runBlocking {
    // Read relative to the working directory; a missing file throws before any S3 call.
    val settings = Properties().apply { File("stubs/s3proxy.properties").reader().use { load(it) } }
    // Splits at the first '=', e.g. --secret-key=abc gives ("--secret-key", "abc"); a later
    // duplicate overrides an earlier one.
    val options = args.filter { it.startsWith("--") }.associate { it.substringBefore('=') to it.substringAfter('=') }
    // The first non-option argument is the bucket, and first() throws if there is none.
    val (bucketName, paths) = args.filterNot { it.startsWith("--") }.let { it.first() to it.drop(1) }
    val s3 = AWSS3.builder()
        .setEndpoint(options["--endpoint"] ?: settings.getProperty("s3proxy.endpoint"))
        .accessKey(options["--access-key"] ?: settings.getProperty("s3proxy.identity"))
        .secretKey(options["--secret-key"] ?: settings.getProperty("s3proxy.credential"))
        .build()

    s3.createBucket(bucketName)
    // Keys are bare file names, so two paths ending in the same name overwrite one object.
    val keys = paths.map { path -> File(path).name.also { s3.putObject(bucketName, it, UploadFile(File(path))) } }
    println(s3.listObjects(bucketName))
    keys.forEach { println("$it: ${s3.generatePresignedUrl(bucketName, it, 3600)}") }
    println(s3.deleteObjects(bucketName, keys.toTypedArray()))
    s3.deleteBucket(bucketName)
    println(s3.listBuckets())
}
