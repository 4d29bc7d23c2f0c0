package com.cybetra.app

/**
 * Passes a single percentage to the callback unchanged, with no clamping.
 */
private class UploadTaskEvidenceProgress(
    private val onProgress: (Int) -> Unit,
    private val percent: Int,
) {
    suspend operator fun invoke() {
        onProgress(percent)
    }
}
