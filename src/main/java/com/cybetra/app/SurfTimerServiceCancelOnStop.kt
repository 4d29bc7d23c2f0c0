package com.cybetra.app

/**
 * Cancels the current attempt, reports the outcome for [cancelledAttempt] and stops the service.
 * A failed cancellation counts as not cancelled.
 */
internal suspend fun SurfTimerService.cancelOnStop(cancelledAttempt: Long) {
    // Any exception from cancelCurrent counts as false, so an ERROR event goes out instead of
    // CANCELLED.
    val cancelled = runCatching {
        cancelCurrent("stopped")
    }.getOrDefault(false)
    // An id of zero or less sends no event, but the service still stops.
    if (cancelledAttempt > 0) {
        sendEvent(
            if (cancelled) SurfTimerService.ACTION_CANCELLED
            else SurfTimerService.ACTION_ERROR,
            cancelledAttempt, 0, 0,
            getString(
                if (cancelled) R.string.surf_cancelled
                else R.string.attempt_cancel_error,
            ),
        )
    }
    stopSurfService()
}
