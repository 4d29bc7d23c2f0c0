/*
 * Runs a rewarded video-watching session: the Start button asks the server for a session, loads
 * its video into one ExoPlayer, and a heartbeat loop reports playback about once a second until
 * the server says the watch time is reached, then the session is completed and the reward shown.
 * The session, player, heartbeat job and UI state live in remembered Compose state shared by the
 * local functions, the lifecycle observer and the effects. Stop, a player error, a failed
 * completion and the app reaching ON_STOP each cancel the heartbeat, clear the session, return to
 * Idle and ask the server to cancel. When auto-advance is on, a completion starts the next session
 * after a short delay.
 */
package com.cybetra.app

import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Модуль видеосерфинга на Media3 ExoPlayer.
// Переход приложения в фон — отмена сессии без награды.
@Composable
fun VideoSurfScreen(
    accessToken: String?,
    api: AuthApi,
    onBalanceChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The player is used on the main thread it was built on, also after an API call returns.
    val scope = rememberCoroutineScope { Dispatchers.Main }

    var state by remember { mutableStateOf<SurfState>(SurfState.Idle) }
    // The session, heartbeat job and player are kept as named MutableState holders with delegates
    // over them, so the same holders can be handed to VideoSurfDisposable when the player effect
    // is set up.
    val sessionState = remember { mutableStateOf<VideoSurfSession?>(null) }
    var session by sessionState
    // Seconds credited so far; the heartbeat sends this value and then overwrites it with the
    // server's, so the counter on screen follows the server rather than the player.
    var watchedSeconds by remember { mutableStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    var lastReward by remember { mutableStateOf<Long?>(null) }
    val heartbeatJobState = remember { mutableStateOf<Job?>(null) }
    var heartbeatJob by heartbeatJobState
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    var player by playerState
    // Follows the player's isPlaying, which is not Compose state, for the pause button's label.
    var playing by remember { mutableStateOf(false) }
    var autoAdvanceEnabled by remember { mutableStateOf(true) }
    // Set from autoAdvanceEnabled after a successful completion; the effect keyed on this flag
    // starts the next session.
    var autoAdvanceRequested by remember { mutableStateOf(false) }

    // Completes a session once the server reports it ready. The heartbeat is stopped first so no
    // more beats go out for this session; when called from the heartbeat loop this also cancels
    // that loop, which then returns. With no token the launched call exits without changing any
    // state.
    fun completeSession(current: VideoSurfSession) {
        heartbeatJob?.cancel()
        heartbeatJob = null
        scope.launch {
            val token = accessToken ?: return@launch
            try {
                val result = api.videoSurfComplete(token, current.sessionId)
                lastReward = result.rewardMicros
                state = SurfState.Completed(result.rewardMicros)
                onBalanceChanged()
                // With auto-advance off this stays false, and the Completed view shows a manual
                // Next button instead.
                autoAdvanceRequested = autoAdvanceEnabled
            } catch (e: Exception) {
                // The session is ended without reward, as after a playback error, so that a new
                // one can be started from the Idle state.
                runCatching { api.videoSurfCancel(token, current.sessionId) }
                session = null
                player?.pause()
                state = SurfState.Idle
                // Chosen by substring of the exception text: a message containing TIME_INCOMPLETE
                // gets the watch-time hint, and anything else, including a null message, gets the
                // generic failure text.
                message = if (e.message?.contains("TIME_INCOMPLETE") == true) {
                    "Ви ще не подивилися відео потрібну кількість часу."
                } else {
                    "Не вдалося завершити сесію."
                }
            }
        }
    }

    // Starts the polling loop for one session, replacing any earlier loop. Each pass checks the
    // player for an error, sends one heartbeat, takes the server's watchedSeconds and then either
    // completes the session or waits a second, so one pass lasts a second plus the call's time.
    fun startHeartbeat(current: VideoSurfSession) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            var heartbeatFailures = 0

            while (isActive) {
                val activePlayer = player

                // A player error ends the session on the server with its failure ignored, resets
                // to Idle and stops the loop; without a token the loop just stops.
                if (activePlayer?.playerError != null) {
                    val token = accessToken ?: break

                    runCatching {
                        api.videoSurfCancel(token, current.sessionId)
                    }

                    session = null
                    state = SurfState.Idle
                    message = "Відтворення перервано. Винагороду не нараховано."
                    break
                }

                // The rate is sent only while playing: at 1.5x speed the beat carries
                // isPlaying=true and playbackRate 1.5, and while paused it carries false and null.
                // Without a player the speed falls back to 1.
                val playing = activePlayer?.isPlaying == true
                val speed = activePlayer?.playbackParameters?.speed ?: 1f

                try {
                    val currentToken = accessToken ?: break

                    val beat = api.videoSurfHeartbeat(
                        accessToken = currentToken,
                        sessionId = current.sessionId,
                        isPlaying = playing,
                        watchedSeconds = watchedSeconds,
                        playbackRate = if (playing) speed else null,
                    )

                    // A successful beat resets the failure count, so only failures in a row count
                    // toward the warning.
                    watchedSeconds = beat.watchedSeconds
                    heartbeatFailures = 0

                    if (beat.ready) {
                        completeSession(current)
                        return@launch
                    }
                } catch (error: Exception) {
                    // The warning is set on exactly the third failure in a row, not again on later
                    // ones, and the loop keeps retrying every second.
                    heartbeatFailures++

                    if (heartbeatFailures == 3) {
                        message =
                            "Немає зв’язку із сервером. Таймер не зараховує час до відновлення з’єднання."
                    }
                }

                delay(1_000)
            }
        }
    }

    // Asks the server for a new session and starts it playing. The UI goes to Loading at once; the
    // player only gets the new media after the server answers, and the heartbeat starts after
    // playWhenReady is set.
    fun startSession() {
        if (accessToken == null) {
            message = "Авторизуйтесь, щоб почати відеосерфінг."
            return
        }
        state = SurfState.Loading
        message = null
        scope.launch {
            try {
                val next = api.videoSurfStart(accessToken)
                session = next
                // Reset so a new session's display starts from 0 rather than from the previous
                // session's total.
                watchedSeconds = 0
                val activePlayer = player ?: return@launch
                activePlayer.setMediaItem(MediaItem.fromUri(next.videoUrl))
                activePlayer.prepare()
                activePlayer.playWhenReady = true
                state = SurfState.Playing
                startHeartbeat(next)
            } catch (e: Exception) {
                state = SurfState.Idle
                // Checks run in order and the first match wins, e.g. a message containing both
                // NO_VIDEO and DISABLED shows the no-video text; any other or null message gets
                // the generic text.
                message = when {
                    e.message?.contains("NO_VIDEO") == true -> "Наразі немає доступних відео."
                    e.message?.contains("SESSION_ACTIVE") == true -> "Завершіть активну сесію перед початком нової."
                    e.message?.contains("DISABLED") == true -> "Модуль відеосерфінгу тимчасово вимкнено."
                    else -> "Не вдалося почати відеосерфінг."
                }
            }
        }
    }

    // Clearing the flag first means the next completion changes it from false to true, and that
    // change relaunches the auto-advance effect; a flag left true would not relaunch it.
    fun advanceToNext() {
        autoAdvanceRequested = false
        startSession()
    }

    // Stops the current session from the UI. Local state is reset at once, and the server cancel
    // is sent afterwards in its own coroutine with every Throwable swallowed, so the screen
    // neither waits on it nor reports it.
    fun stopSession() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        // Captured before clearing so the cancel request still has the session id.
        val current = session
        session = null
        player?.pause()
        if (current != null && accessToken != null) {
            scope.launch {
                try { api.videoSurfCancel(accessToken, current.sessionId) } catch (_: Throwable) {}
            }
        }
        state = SurfState.Idle
        message = "Серфінг зупинено."
    }

    // Leaving the screen stops the heartbeat, cancels the open session and releases the player.
    DisposableEffect(Unit) {
        // Keyed on Unit, so one player is built while the screen stays in composition, and every
        // session reuses it through setMediaItem.
        val exo = ExoPlayer.Builder(context).build()
        exo.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
        })
        player = exo
        VideoSurfDisposable(accessToken, scope, exo, heartbeatJobState, sessionState, api, playerState)
    }

    // Reloaded whenever the token changes; a failed request keeps the previous value, which starts
    // as true.
    LaunchedEffect(accessToken) {
        if (accessToken != null) {
            runCatching { api.videoSurfSettings(accessToken) }
                .onSuccess { autoAdvanceEnabled = it.autoAdvanceEnabled }
        }
    }

    // Keyed on the token too, so the observer always captures the current token; each change
    // removes the old observer and adds a new one.
    DisposableEffect(lifecycleOwner, accessToken) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Read when the event arrives, so this is the session open at that moment.
                val active = session

                heartbeatJob?.cancel()
                heartbeatJob = null

                player?.pause()
                session = null
                state = SurfState.Idle
                message = "Перегляд зупинено: застосунок перейшов у фон."

                // The server cancel is sent only when a session was open and a token exists, and
                // its failure is ignored.
                if (active != null && accessToken != null) {
                    scope.launch {
                        runCatching {
                            api.videoSurfCancel(accessToken, active.sessionId)
                        }
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Relaunched on every change of the flag; only a change to true waits 800 ms and starts the
    // next session, and leaving the composition during the wait drops that start with the
    // cancelled effect.
    LaunchedEffect(autoAdvanceRequested) {
        if (autoAdvanceRequested) {
            delay(800)
            advanceToNext()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Відеосерфінг", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        Text("Дозволений контент у контрольованому плеєрі", color = Color(0xFF9AA3B2), fontSize = 12.sp)

        when (state) {
            is SurfState.Loading -> {
                CircularProgressIndicator(
                    modifier = Modifier.padding(top = 24.dp),
                    color = Color(0xFF168B60),
                    strokeWidth = 2.dp,
                )
            }
            is SurfState.Playing, is SurfState.Completed -> {
                // The card needs a session; after a successful completion the session stays set,
                // so the Completed state still shows the video, the timer and the reward.
                session?.let { current ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFF1A2235),
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val activePlayer = player
                            if (activePlayer != null) {
                                // The factory runs when the view is first created and binds the
                                // player captured then; useController is off, so the player's own
                                // controls are hidden and only the buttons below control playback.
                                AndroidView(
                                    modifier = Modifier.fillMaxWidth(),
                                    factory = { ctx ->
                                        PlayerView(ctx).apply {
                                            layoutParams = ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                            )
                                            useController = false
                                            this.player = activePlayer
                                        }
                                    },
                                )
                            }
                            Text(current.title, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                                // Shows server-credited seconds against the session's requirement,
                                // e.g. "12 / 30 с".
                                Text("Час: $watchedSeconds / ${current.requiredWatchSeconds} с", color = Color(0xFF9AA3B2), fontSize = 12.sp)
                                Text(formatUsdMicros(current.rewardMicros), color = Color(0xFF168B60), fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                            // Completed shows the credited reward; the manual Next button appears
                            // only with auto-advance off, since otherwise the effect starts the
                            // next session.
                            if (state is SurfState.Completed) {
                                Text("Нараховано " + formatUsdMicros(lastReward ?: 0L), color = Color(0xFF168B60), fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                if (!autoAdvanceEnabled) {
                                    Button(onClick = { advanceToNext() }, modifier = Modifier.fillMaxWidth()) {
                                        androidx.compose.material3.Text("Наступне відео")
                                    }
                                }
                            }
                            // Shown only for sessions that allow pausing and only while Playing;
                            // the toggle decides by the player's own isPlaying, while its label
                            // uses the mirrored playing state.
                            if (current.allowPause && state is SurfState.Playing) {
                                Button(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        val activePlayer = player ?: return@Button
                                        if (activePlayer.isPlaying) activePlayer.pause() else activePlayer.play()
                                    },
                                ) { Text(if (playing) "Пауза" else "Продовжити") }
                            }
                            Button(modifier = Modifier.fillMaxWidth(), onClick = { stopSession() }) { androidx.compose.material3.Text("Зупинити відеосерфінг") }
                        }
                    }
                }
            }
            else -> {
                // Idle and any other state show the Start button, disabled without a token;
                // startSession checks the token as well.
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    onClick = { startSession() },
                    enabled = accessToken != null,
                ) {
                    androidx.compose.material3.Text("Запустити відеосерфінг")
                }
            }
        }

        message?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF9AA3B2),
                fontSize = 12.sp,
            )
        }

        // lastReward is never cleared here, so the latest reward stays visible across later
        // sessions and after a return to Idle.
        lastReward?.let {
            Text(
                text = "Остання винагорода: " + formatUsdMicros(it),
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFF168B60),
                fontSize = 12.sp,
            )
        }
    }
}
