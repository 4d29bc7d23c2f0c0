/*
 * Groups an access token, its refresh token and the expiresIn value.
 */
package com.cybetra.app

data class ApiTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
