/*
 * Foreground service behind surfing. A manual run (SurfPermissions.startManual) counts the task's
 * required seconds while SurfAccessibilityService reports the page as ready, shows the time left
 * in an overlay, then completes the attempt. With auto_surf (SurfPermissions.startAuto) it takes
 * the autosurf tasks one after another and polls while none are there. Its outcome reaches the app
 * as package-local broadcasts that AccountRootReceiver handles.
 */
package com.cybetra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every run is a coroutine on the main-thread scope, held in run, so a new start command or a stop
 * cancels it before anything else happens. onStartCommand sends a manual start to runManual and an
 * autosurf start to runAuto. runAuto loops over startNextTask and waitForTasks. Both paths give
 * each attempt to surf, which counts the page time and then completes the attempt. The current and
 * automatic fields are shared by the API calls, the broadcast extras and the notification title,
 * so they must be set before a run begins and cleared when it ends.
 */
class SurfTimerService : Service() {
    private val scope = MainScope()
    private val api by lazy { appAuthApi(this) }
    private val tokenStore by lazy { SecureTokenStore(this) }
    private val overlay by lazy { SurfOverlay(this) }
    /**
     * The one live run; it is cancelled before it is replaced, so two runs never count at the same
     * time.
     */
    private var run: Job? = null
    // The attempt being surfed; null between autosurf tasks and once it is completed or cancelled.
    private var current: SurfRun? = null
    /**
     * Set on each start command and cleared by stopSurfService; it picks the automatic flag for
     * the API calls, the auto_surf extra of every broadcast and the notification texts.
     */
    private var automatic = false

    /**
     * A fixed snapshot of one attempt: a manual run builds it from the intent extras, and autosurf
     * builds it from the API task and the attempt that was started.
     */
    private class SurfRun(
        val attemptId: Long,
        val taskId: Long,
        val host: String,
        val requiredSeconds: Int,
        val categoryCode: String,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The attempt id is read before the run is cancelled; it is 0 when nothing is being
        // surfed.
        if (intent?.action == ACTION_STOP) {
            // The count stops at once; the attempt is then cancelled and reported.
            val cancelledAttempt = current?.attemptId ?: 0L
            run?.cancel()
            scope.launch { cancelOnStop(cancelledAttempt) }
            return START_NOT_STICKY
        }
        // A start command that is not a stop promotes the service to the foreground before any
        // work begins.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.surf_service_starting)))
        // A second start cancels the earlier run instead of adding a parallel one.
        run?.cancel()
        automatic = intent?.getBooleanExtra("auto_surf", false) == true
        run = if (automatic) {
            current = null
            scope.launch { runAuto() }
        } else {
            // Missing extras become 0 or an empty string; surf later raises a required time of 0
            // to 1.
            val started = SurfRun(
                attemptId = intent?.getLongExtra("attempt_id", 0L) ?: 0L,
                taskId = intent?.getLongExtra("task_id", 0L) ?: 0L,
                host = intent?.getStringExtra("host").orEmpty(),
                requiredSeconds = intent?.getIntExtra("required_seconds", 0) ?: 0,
                categoryCode = intent?.getStringExtra("category_code").orEmpty(),
            )
            current = started
            scope.launch { runManual(started) }
        }
        return START_NOT_STICKY
    }

    private suspend fun runManual(started: SurfRun) {
        if (!overlay.show(getString(R.string.surf_waiting_load))) return cancelOnOverlayFailed()
        val message = surf(started)
        // A null message means surf has already broadcast the error or cancel, so the only step
        // left is to stop the service.
        if (message != null) {
            notifyCompleted(message)
            overlay.update(getString(R.string.surf_return_to_app), 1f)
            // The overlay keeps the return text on screen for 2.5 s before the app is opened.
            delay(RETURN_DELAY_MS)
            openApp()
        }
        stopSurfService()
    }

    private suspend fun runAuto() {
        if (!overlay.show(getString(R.string.autosurf_searching_tasks))) return cancelOnOverlayFailed()
        // The loop has no exit of its own; it ends when the coroutine is cancelled by a stop, a
        // new start or onDestroy.
        while (true) {
            val started = try {
                startNextTask()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An attempt already started whose page could not be opened is given up.
                cancelCurrent("browser_failed")
                // The ids are 0 because the failure may come before any attempt exists.
                sendEvent(ACTION_ERROR, 0L, 0L, 0, error.message ?: getString(R.string.network_error))
                null
            }
            // With no task, a 30 s countdown runs before the next check; otherwise the result of
            // surf is ignored and the loop looks for the next task.
            if (started == null) waitForTasks() else surf(started)
        }
    }

    // Takes the first autosurf task, starts it and opens its page; null when no task is there.
    private suspend fun startNextTask(): SurfRun? {
        showStatus(getString(R.string.autosurf_checking_tasks), 0f)
        // A failed token refresh becomes an exception, which runAuto catches and reports.
        val tokens = refreshTokens() ?: throw IllegalStateException(getString(R.string.network_error))
        // Tasks without an interaction are skipped, so the first task that has a page to open is
        // taken.
        val task = api.surfingTasks(tokens.accessToken, automatic = true).firstOrNull { it.interaction != null } ?: return null
        val interaction = task.interaction ?: return null
        // A missing browser is reported before startSurf, so no attempt is created on the server.
        val (intent, browserPackage) = SurfPermissions.externalBrowserIntent(this, interaction.url)
            ?: throw IllegalStateException(getString(R.string.surf_browser_missing))
        // From this point current is set, so if startActivity throws, runAuto's catch cancels the
        // attempt as browser_failed.
        val attempt = api.startSurf(tokens.accessToken, task.id, automatic = true)
        val started = SurfRun(attempt.id, task.id, interaction.host, interaction.minimumActiveSeconds, interaction.kind)
        current = started
        // Same state as SurfPermissions.startManual writes, committed before the browser opens.
        getSharedPreferences(YoutubePlaybackTimer.ACCESS_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(YoutubePlaybackTimer.PREF_YOUTUBE_MODE, false).putBoolean("youtube_action_page", false)
            .putString("browser_package", browserPackage).putString("expected_host", interaction.host)
            .putBoolean("browser_active", false).putBoolean("host_matches", true).putBoolean("host_verified", true)
            .putBoolean("page_ready", false).putLong("host_verified_at", System.currentTimeMillis()).putLong("event_at", 0L)
            .commit()
        startActivity(intent)
        sendEvent(ACTION_SESSION_STARTED, attempt.id, task.id, 0)
        return started
    }

    private suspend fun waitForTasks() {
        // Counts down 30, 29, … 1 with one tick broadcast per second, then returns so the next
        // check can run.
        for (seconds in AUTO_POLL_SECONDS downTo 1) {
            sendEvent(ACTION_AUTO_POLL_TICK, 0L, 0L, seconds)
            showStatus(getString(R.string.autosurf_next_check_in, seconds), 0f)
            delay(1_000)
        }
    }

    // Counts the page time and completes the attempt; gives the completion message, or null when
    // the run ended in an error or a cancel, which are broadcast here.
    private suspend fun surf(started: SurfRun): String? {
        // The floor of 1 keeps the progress division defined when requiredSeconds is 0.
        val required = started.requiredSeconds.coerceAtLeast(1)
        val counted = countReadySeconds(started.requiredSeconds) { remaining, ready, loaded ->
            val text = when {
                ready -> getString(R.string.surf_overlay_timer, remaining)
                loaded -> getString(R.string.surf_waiting_timer)
                else -> getString(R.string.surf_waiting_load)
            }
            // Example: with required 60 and remaining 45, the progress is (60 - 45) / 60 = 0.25.
            showStatus(text, (required - remaining).toFloat() / required)
        }
        // When the count fails, the event is CANCELLED if the server accepted the cancel, and
        // ERROR if it did not.
        if (!counted) {
            val cancelled = cancelCurrent("load_timeout")
            sendEvent(if (cancelled) ACTION_CANCELLED else ACTION_ERROR, started.attemptId, started.taskId, 0, getString(R.string.surf_load_timeout))
            return null
        }
        return try {
            val tokens = refreshTokens() ?: throw IllegalStateException(getString(R.string.network_error))
            // A letter's site visit is completed on its own route.
            val result = if (started.categoryCode == "letters") {
                api.completeLetterVisit(tokens.accessToken, started.attemptId)
            } else {
                api.completeSurf(tokens.accessToken, started.attemptId, automatic)
            }
            // Cleared after success, so a later stop finds no attempt to cancel.
            current = null
            // A null credited counts as paid; only testNoPayout or an explicit false gives the
            // test message.
            val message = getString(if (result.testNoPayout || result.credited == false) R.string.surf_test_completed else R.string.surf_completed)
            sendEvent(ACTION_COMPLETED, started.attemptId, started.taskId, 0, message)
            message
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Cleared on failure too, without a server cancel, so the next task starts fresh.
            current = null
            sendEvent(ACTION_ERROR, started.attemptId, started.taskId, 0, error.message ?: getString(R.string.network_error))
            null
        }
    }

    private suspend fun refreshTokens(): ApiTokens? = restoreStoredTokens(api, tokenStore)

    // Cancels the current attempt with reason as its failure code; false when there is none or
    // the cancel fails.
    internal suspend fun cancelCurrent(reason: String): Boolean {
        val cancelled = current ?: return false
        return try {
            // Without tokens it returns false and keeps current.
            val tokens = refreshTokens() ?: return false
            api.cancelSurf(accessToken = tokens.accessToken, attemptId = cancelled.attemptId, automatic = automatic, failureCode = reason)
            // current is cleared only after the server has accepted the cancel.
            current = null
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    // A broadcast inside this package with the extras AccountRootReceiver reads.
    internal fun sendEvent(action: String, attemptId: Long, taskId: Long, pollSeconds: Int, message: String? = null) {
        // setPackage limits delivery to receivers in this app.
        val event = Intent(action).setPackage(packageName)
            .putExtra("attempt_id", attemptId)
            .putExtra("task_id", taskId)
            .putExtra("auto_surf", automatic)
            .putExtra("poll_seconds", pollSeconds)
        message?.let { event.putExtra("message", it) }
        sendBroadcast(event)
    }

    // Ends the run (an autosurf session reports AUTO_FINISHED) and the service.
    internal fun stopSurfService() {
        // The caller may be the run itself; cancelling it only marks it, and the lines after this
        // one still execute because none of them suspends.
        run?.cancel()
        current = null
        // This is sent before automatic is reset, so its auto_surf extra is true.
        if (automatic) sendEvent(ACTION_AUTO_FINISHED, 0L, 0L, 0, getString(R.string.autosurf_finished))
        automatic = false
        releaseTimer(overlay)
        stopSelf()
    }

    /**
     * The overlay and the ongoing notification always show the same text.
     */
    private fun showStatus(text: String, progress: Float) {
        overlay.update(text, progress)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        // While an attempt is current, the title names its host; otherwise it is the queue title
        // or the generic one.
        val title = current?.let { getString(R.string.surf_visit_host, it.host) }
            ?: getString(if (automatic) R.string.autosurf_queue_title else R.string.surf_notification)
        // Request code 82 routes ACTION_STOP back to this service; only autosurf attaches it as a
        // button.
        val stop = PendingIntent.getService(this, 82, Intent(this, SurfTimerService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return timerNotification(
            CHANNEL_ID,
            getString(R.string.surf_notification_channel),
            title,
            text,
            appPendingIntent(83, if (automatic) "open_auto_surf_section" else null),
            if (automatic) getString(R.string.autosurf_stop) to stop else null,
        )
    }

    private fun notifyCompleted(message: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This is created on every completion; creating a channel whose id already exists does not
        // make a second channel.
        manager.createNotificationChannel(NotificationChannel(COMPLETION_CHANNEL_ID, getString(R.string.surf_completion_channel), NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(
            COMPLETION_NOTIFICATION_ID,
            NotificationCompat.Builder(this, COMPLETION_CHANNEL_ID)
                .setContentTitle(getString(R.string.surf_completion_title))
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setAutoCancel(true)
                .setContentIntent(appPendingIntent(84, null))
                .build(),
        )
    }

    override fun onDestroy() {
        // Cancelling the scope ends any run, and the scope cannot be used again afterwards.
        scope.cancel()
        releaseTimer(overlay)
        super.onDestroy()
    }

    companion object {
        // Seconds an autosurf session waits before it asks for tasks again.
        const val AUTO_POLL_SECONDS = 30
        const val ACTION_STOP = "com.cybetra.app.surf.STOP"
        const val ACTION_SESSION_STARTED = "com.cybetra.app.surf.SESSION_STARTED"
        const val ACTION_COMPLETED = "com.cybetra.app.surf.COMPLETED"
        const val ACTION_CANCELLED = "com.cybetra.app.surf.CANCELLED"
        const val ACTION_ERROR = "com.cybetra.app.surf.ERROR"
        const val ACTION_AUTO_POLL_TICK = "com.cybetra.app.surf.AUTO_POLL_TICK"
        const val ACTION_AUTO_FINISHED = "com.cybetra.app.surf.AUTO_FINISHED"
        /**
         * The ongoing timer and the completion message use separate channels and ids, so the
         * completion notice stays after the timer notification is gone.
         */
        private const val CHANNEL_ID = "sar_surf_timer"
        private const val COMPLETION_CHANNEL_ID = "sar_surf_completion"
        private const val NOTIFICATION_ID = 2411
        private const val COMPLETION_NOTIFICATION_ID = 2412
        private const val RETURN_DELAY_MS = 2_500L
    }
}
