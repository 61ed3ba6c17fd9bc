/*
 * Platform-declared HTTP verbs that choose which request a presigned URL will allow.
 */
package com.zalbebex.s3

expect enum class HttpMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH
}
