package com.cybetra.app

/**
 * State of the surf session.
 */
internal sealed interface SurfState {
    /** No surf is active. */
    data object Idle : SurfState

    /** Surf is starting. */
    data object Loading : SurfState

    /** Surf is in progress. */
    data object Playing : SurfState

    /**
     * Surf ended with the given reward.
     */
    data class Completed(val rewardMicros: Long) : SurfState
}
