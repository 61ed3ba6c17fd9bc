/*
 * HTTP verbs for presigning, converted to the SDK's type through toAWSMethod.
 */
package com.zalbebex.s3

actual enum class HttpMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH
}
