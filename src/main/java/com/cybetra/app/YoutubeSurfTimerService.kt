/*
 * Foreground service for a started YouTube task. It loads the attempt's video, opens it in the
 * YouTube app, counts the required seconds while SurfAccessibilityService reports the video as
 * ready, takes the answer when the task asks a question, and completes the attempt. Its outcome
 * reaches the app as package-local youtube broadcasts that AccountRootReceiver handles.
 */
package com.cybetra.app

import android.app.Notification
import android.app.PendingIntent
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.core.content.ContextCompat
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Only one watch coroutine runs at a time. The session field is shared by watch, the stop path,
 * the skip button and cancelCurrent, and whichever of them clears it first decides what the others
 * still report.
 */
class YoutubeSurfTimerService : Service() {
    /**
     * Every coroutine here runs on the main thread in this scope, and onDestroy cancels the scope
     * as a whole.
     */
    private val scope = MainScope()
    internal val api by lazy { appAuthApi(this) }
    private val tokenStore by lazy { SecureTokenStore(this) }
    private val overlay by lazy { SurfOverlay(this) }
    /**
     * The job of the current watch. A new start, the stop action and the skip button all cancel
     * it.
     */
    private var run: Job? = null
    // The running attempt; null once it is completed or cancelled.
    internal var session: YoutubeSession? = null
        private set

    internal class YoutubeSession(val taskId: Long, val attemptId: Long)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The session is captured before anything is cancelled so the broadcast can still carry
        // its ids after cancelCurrent has set session to null. Cancelling run does not clear
        // session, so cancelCurrent still finds the attempt to report.
        if (intent?.action == ACTION_STOP) {
            val stopped = session
            run?.cancel()
            scope.launch {
                // True only when the server accepted the report. Otherwise the event is
                // ACTION_ERROR with the attempt_cancel_error text, and no event at all goes out
                // when no session was running.
                val cancelled = cancelCurrent("stopped")
                if (stopped != null) {
                    sendEvent(
                        if (cancelled) ACTION_CANCELLED else ACTION_ERROR,
                        stopped,
                        getString(if (cancelled) R.string.youtube_cancelled else R.string.attempt_cancel_error),
                    )
                }
                stopYoutubeService()
            }
            return START_NOT_STICKY
        }
        // This is called before any network work, so the service becomes foreground soon after
        // startForegroundService in start.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.youtube_service_starting)))
        // A second start replaces the running watch. The earlier session is overwritten here
        // without being reported.
        run?.cancel()
        // When the intent or its extras are missing, both ids become 0.
        val started = YoutubeSession(
            intent?.getLongExtra("task_id", 0L) ?: 0L,
            intent?.getLongExtra("attempt_id", 0L) ?: 0L,
        )
        session = started
        run = scope.launch { watch(started) }
        return START_NOT_STICKY
    }

    private suspend fun watch(started: YoutubeSession) {
        // If the overlay cannot be shown, handleOverlayFailure takes over and no attempt is
        // loaded.
        if (!overlay.show(getString(R.string.youtube_waiting))) return handleOverlayFailure()
        val interaction = try {
            val tokens = refreshTokens() ?: throw IllegalStateException(getString(R.string.network_error))
            // The active attempt is used only when its second element has the started attemptId.
            // Its interaction is preferred over the one on the first element, and when neither
            // exists the "Missing YouTube video" message goes out as ACTION_ERROR.
            val active = api.activeAttempt(tokens.accessToken, appLanguage())
                ?.takeIf { it.second.id == started.attemptId }
            active?.second?.interaction ?: active?.first?.interaction ?: throw IllegalArgumentException("Missing YouTube video")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            sendEvent(ACTION_ERROR, started, error.message ?: getString(R.string.network_error))
            return stopYoutubeService()
        }
        val video = Intent(Intent.ACTION_VIEW, Uri.parse(interaction.url))
            .setPackage(YOUTUBE_PACKAGE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The intent is bound to the YouTube package, so startActivity throws when that app is
        // absent. runCatching turns that into the youtube_app_missing report.
        if (runCatching { startActivity(video) }.isFailure) {
            cancelCurrent("youtube_app_missing")
            sendEvent(ACTION_ERROR, started, getString(R.string.youtube_app_required))
            return stopYoutubeService()
        }
        sendEvent(ACTION_SESSION_STARTED, started)
        // A video that does not play is skipped: the attempt is given back as unavailable.
        overlay.addButton(getString(R.string.youtube_skip)) {
            run?.cancel()
            scope.launch { endUnavailable(started, "video_unavailable", getString(R.string.youtube_video_skipped)) }
        }
        // Clamped to at least 1 so the progress fraction never divides by zero. For example, with
        // 30 required seconds and 12 remaining, progress is (30 - 12) / 30 = 0.6.
        val required = interaction.minimumActiveSeconds.coerceAtLeast(1)
        // The callback gets the remaining seconds and whether the video is ready. Overlay and
        // notification show the countdown while ready and the waiting text otherwise. A false
        // result means the count did not finish and ends as load_timeout.
        val counted = countReadySeconds(interaction.minimumActiveSeconds) { remaining, ready, _ ->
            showStatus(
                if (ready) getString(R.string.youtube_timer, remaining) else getString(R.string.youtube_waiting),
                if (ready) getString(R.string.youtube_notification, remaining) else getString(R.string.youtube_waiting_notification),
                (required - remaining).toFloat() / required,
            )
        }
        overlay.clearExtra()
        if (!counted) return endUnavailable(started, "load_timeout", getString(R.string.youtube_load_timeout))
        // A blank question skips the answer step and goes straight to completion.
        if (interaction.question.isNotBlank()) {
            showStatus(getString(R.string.youtube_answer_prompt), getString(R.string.youtube_answer_prompt), 1f)
            // The coroutine suspends here until the overlay hands back an answer, and only then is
            // the answer submitted.
            submitAnswer(awaitAnswer(interaction))
            overlay.clearExtra()
        }
        try {
            val tokens = refreshTokens() ?: throw IllegalStateException(getString(R.string.network_error))
            val result = api.completeYoutube(tokens.accessToken, started.attemptId)
            // Cleared as soon as the server confirms. A stop from the notification during the
            // thanks delay then finds no session, so it reports nothing and sends no event.
            session = null
            sendEvent(
                ACTION_COMPLETED,
                started,
                getString(if (result.testNoPayout || result.credited == false) R.string.youtube_test_completed else R.string.youtube_completed),
            )
            showStatus(getString(R.string.youtube_thanks), getString(R.string.youtube_thanks), 1f)
            // Gives the thanks text 2.5 seconds on screen before openApp.
            delay(THANKS_DURATION_MS)
            openApp()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the session is still set. The stopYoutubeService call below clears it
            // without reporting to the server.
            sendEvent(ACTION_ERROR, started, error.message ?: getString(R.string.network_error))
        }
        stopYoutubeService()
    }

    /**
     * The event is ACTION_CANCELLED when the server took the report and ACTION_ERROR when it did
     * not, carrying the same message either way.
     */
    private suspend fun endUnavailable(started: YoutubeSession, reason: String, message: String) {
        val cancelled = cancelCurrent(reason)
        sendEvent(if (cancelled) ACTION_CANCELLED else ACTION_ERROR, started, message)
        stopYoutubeService()
    }

    /**
     * The resume is guarded by isActive, so an answer that arrives after cancellation or a second
     * answer is dropped. Resuming a continuation twice would throw.
     */
    private suspend fun awaitAnswer(interaction: InteractionConfig): String = suspendCancellableCoroutine { continuation ->
        overlay.askAnswer(
            interaction.question,
            interaction.choices,
            getString(R.string.youtube_answer_hint),
            getString(R.string.youtube_submit),
            getString(R.string.youtube_answer_required),
        ) { answer -> if (continuation.isActive) continuation.resume(answer) }
    }

    internal suspend fun refreshTokens(): ApiTokens? = restoreStoredTokens(api, tokenStore)

    // Gives the current attempt back through reportYoutubeUnavailable with reason as its code;
    // false when there is none or the report fails.
    internal suspend fun cancelCurrent(reason: String): Boolean {
        val cancelled = session ?: return false
        return try {
            val tokens = refreshTokens() ?: return false
            api.reportYoutubeUnavailable(tokens.accessToken, cancelled.attemptId, reason)
            // Cleared only after a successful report. After a failure the session stays set for a
            // later attempt to report it.
            session = null
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * setPackage keeps the broadcast inside this app. The message extra is added only when a
     * message is given.
     */
    private fun sendEvent(action: String, started: YoutubeSession, message: String? = null) {
        val event = Intent(action).setPackage(packageName)
            .putExtra("attempt_id", started.attemptId)
            .putExtra("task_id", started.taskId)
        message?.let { event.putExtra("message", it) }
        sendBroadcast(event)
    }

    /**
     * This can run inside the run coroutine itself. Cancelling that job does not interrupt the
     * lines below, because none of them suspend.
     */
    internal fun stopYoutubeService() {
        run?.cancel()
        session = null
        releaseTimer(overlay)
        stopSelf()
    }

    /**
     * Overlay and notification are updated together, so the notification's text tracks the
     * overlay's.
     */
    private fun showStatus(text: String, notificationText: String, progress: Float) {
        overlay.update(text, progress)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(notificationText))
    }

    private fun notification(text: String): Notification {
        val stop = PendingIntent.getService(this, 85, Intent(this, YoutubeSurfTimerService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return timerNotification(
            CHANNEL_ID,
            getString(R.string.youtube_timer_channel),
            getString(R.string.youtube_queue_title),
            text,
            appPendingIntent(86, "open_youtube_section"),
            getString(R.string.youtube_stop) to stop,
        )
    }

    override fun onDestroy() {
        // Cancelling the scope also ends a watch that is still running. releaseTimer is called
        // again here because the system may destroy the service without stopYoutubeService having
        // run.
        scope.cancel()
        releaseTimer(overlay)
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "com.cybetra.app.youtube.STOP"
        const val ACTION_SESSION_STARTED = "com.cybetra.app.youtube.SESSION_STARTED"
        const val ACTION_COMPLETED = "com.cybetra.app.youtube.COMPLETED"
        const val ACTION_CANCELLED = "com.cybetra.app.youtube.CANCELLED"
        const val ACTION_ERROR = "com.cybetra.app.youtube.ERROR"
        private const val CHANNEL_ID = "sar_youtube_surf"
        private const val NOTIFICATION_ID = 2413
        private const val THANKS_DURATION_MS = 2_500L
        private const val YOUTUBE_PACKAGE = "com.google.android.youtube"
        private const val YOUTUBE_HOST = "www.youtube.com"

        fun start(context: Context, taskId: Long, attemptId: Long) {
            // Committed before the service starts, so its first tick reads page_ready as false.
            context.getSharedPreferences(YoutubePlaybackTimer.ACCESS_PREFS, Context.MODE_PRIVATE).edit()
                .putString("browser_package", YOUTUBE_PACKAGE).putString("expected_host", YOUTUBE_HOST)
                .putBoolean(YoutubePlaybackTimer.PREF_YOUTUBE_MODE, true).putBoolean("youtube_action_page", false)
                .putBoolean("browser_active", false).putBoolean("host_matches", false).putBoolean("host_verified", false)
                .putBoolean("page_ready", false).putLong("host_verified_at", 0L).putLong("event_at", 0L)
                .commit()
            // The service must call startForeground soon after this, which onStartCommand does
            // first on a normal start.
            ContextCompat.startForegroundService(
                context,
                Intent(context, YoutubeSurfTimerService::class.java)
                    .putExtra("task_id", taskId)
                    .putExtra("attempt_id", attemptId),
            )
        }
    }
}
