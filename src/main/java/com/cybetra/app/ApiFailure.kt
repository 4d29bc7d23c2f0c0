/*
 * An IOException that also carries a numeric status and an optional error code.
 */
package com.cybetra.app

import java.io.IOException

class ApiFailure(
    val status: Int,
    message: String,
    val errorCode: String? = null,
) : IOException(message)
