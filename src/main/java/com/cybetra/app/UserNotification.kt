/*
 * Holds one notification; both timestamps are plain strings, and only readAt may be null.
 */
package com.cybetra.app

data class UserNotification(
    val id: Long,
    val title: String,
    val body: String,
    val createdAt: String,
    val readAt: String?
)
