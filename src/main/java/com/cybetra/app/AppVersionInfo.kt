/*
 * Immutable value holding release details: version, update flags, download location, checksum and
 * notes.
 */
package com.cybetra.app

data class AppVersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val updateAvailable: Boolean,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val downloadSha256: String,
    val releaseNotes: String
)
