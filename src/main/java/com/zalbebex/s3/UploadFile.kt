package com.zalbebex.s3

import java.io.File

/**
 * Platform file to upload; its whole content is read into memory.
 */
class UploadFile(private val file: File) {
    /**
     * Reads the file again on every call, loading it whole into memory.
     */
    fun toByteArray(): ByteArray = file.readBytes()
}
