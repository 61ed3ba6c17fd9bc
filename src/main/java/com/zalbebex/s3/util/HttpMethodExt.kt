package com.zalbebex.s3.util

import com.zalbebex.s3.HttpMethod

/**
 * Maps the library's method onto the SDK's enum of the same name.
 */
fun HttpMethod.toAWSMethod(): com.amazonaws.HttpMethod = com.amazonaws.HttpMethod.valueOf(name)
