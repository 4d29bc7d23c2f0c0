/*
 * Sends a heartbeat with the attempt id and current visibility, stores each returned progress,
 * then waits five seconds and repeats until a 409 ApiFailure ends the attempt.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.delay

suspend fun runSurfHeartbeat(
    onAttemptEnded: () -> Unit,
    lifecycleState: State<Lifecycle.State>,
    onSurfHeartbeat: suspend (Long, Boolean) -> SurfProgress,
    attempt: TaskAttempt,
    surfProgress: MutableState<SurfProgress?>,
) {
    while (true) {
        // Counts as visible only when the lifecycle is STARTED or RESUMED.
        val tabVisible = lifecycleState.value.isAtLeast(Lifecycle.State.STARTED)
        runCatching { onSurfHeartbeat(attempt.id, tabVisible) }.fold(
            onSuccess = { progress -> surfProgress.value = progress },
            onFailure = { error ->
                if (error is ApiFailure && error.status == 409) {
                    // A 409 ends the attempt and stops polling; any other failure is dropped and
                    // the next heartbeat is tried after the delay.
                    onAttemptEnded()
                    return
                }
            },
        )
        delay(5_000)
    }
}
