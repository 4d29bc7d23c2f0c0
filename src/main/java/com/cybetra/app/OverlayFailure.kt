/*
 * Records the cancellation reason first, then runs stopYoutubeService.
 */
package com.cybetra.app

// Cancels the current attempt when the overlay could not be shown.
internal suspend fun YoutubeSurfTimerService.handleOverlayFailure() {
    cancelCurrent("overlay_failed")
    stopYoutubeService()
}
