package com.cybetra.app

/**
 * Cancels the current attempt after the overlay could not be shown, then stops the service.
 */
internal suspend fun SurfTimerService.cancelOnOverlayFailed() {
    cancelCurrent("overlay_failed")
    // Unlike cancelOnStop, this sends no event and ignores the cancel result.
    stopSurfService()
}
