package com.cybetra.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

internal class VideoSurfDisposable(
    private val accessToken: String?,
    private val scope: CoroutineScope,
    private val exo: ExoPlayer,
    private val heartbeatJobState: MutableState<Job?>,
    private val sessionState: MutableState<VideoSurfSession?>,
    private val api: AuthApi,
    private val playerState: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    /**
     * Stops the heartbeat before releasing the player. The cancel request runs in a launched
     * coroutine because dispose cannot suspend, and its failure is swallowed. It is skipped
     * without a session or token. NonCancellable keeps it apart from the screen's scope, which is
     * cancelled right after this dispose.
     */
    override fun dispose() {
        heartbeatJobState.value?.cancel()
        heartbeatJobState.value = null
        val s = sessionState.value
        if (s != null && accessToken != null) {
            scope.launch(NonCancellable) { cancelVideoSurfSession(api, accessToken, s) }
        }
        // Clearing the state after release keeps readers off a released player.
        exo.release()
        playerState.value = null
    }
}
