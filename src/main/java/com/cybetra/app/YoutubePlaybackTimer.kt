/*
 * Runs a 30-second countdown as a foreground service while the YouTube app plays a video, and
 * shows the time left in a floating overlay and an ongoing notification. The companion start
 * writes fresh state into a shared preferences file, starts this service and then opens the video.
 * Each tick re-reads that file's page_ready flag and only counts down while it is true. At zero
 * the service broadcasts ACTION_FINISHED inside its own package, shows a thanks message, and after
 * a short pause returns to the app and stops.
 */
package com.cybetra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class YoutubePlaybackTimer : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left to count. It only drops on ticks where page_ready is true, and never goes below
     * zero.
     */
    private var remaining = TIMER_SECONDS
    /**
     * Set once when the count reaches zero, so the finish steps run only once even though tick
     * keeps rescheduling itself.
     */
    private var finished = false
    private var view: LinearLayout? = null
    private var label: TextView? = null

    /**
     * Runs on the main looper once per second, from onCreate until onDestroy removes it. Example:
     * if page_ready is true on every tick, the first tick (posted at once) shows 29 and the
     * thirtieth reaches 0. Ticks where it is not ready leave the count unchanged and show the
     * waiting text.
     */
    private val tick = object : Runnable {
        override fun run() {
            val ready = getSharedPreferences(ACCESS_PREFS, MODE_PRIVATE).getBoolean("page_ready", false)
            if (ready) remaining = (remaining - 1).coerceAtLeast(0)
            val text = when {
                finished -> getString(R.string.youtube_thanks)
                !ready -> getString(R.string.youtube_waiting)
                else -> getString(R.string.youtube_timer, remaining)
            }
            updateOverlay(text)
            updateNotification(text)
            if (remaining == 0 && !finished) {
                finished = true
                showFinishedOverlay()
                updateNotification(getString(R.string.youtube_thanks))
                sendBroadcast(Intent(ACTION_FINISHED).setPackage(packageName))
                // If the service is stopped first, onDestroy cancels this delayed cleanup, so
                // openApp does not fire after a manual stop.
                handler.postDelayed({ if (finished) { removeOverlay(); openApp(); stopSelf() } }, THANKS_DURATION_MS)
            }
            // Rescheduling goes on after finishing, showing the thanks text, until the service is
            // destroyed.
            handler.postDelayed(this, 1_000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The service is launched through startForegroundService, so startForeground comes before
        // the overlay work and the first tick.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.youtube_waiting)))
        showOverlay()
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action comes from the notification's pending intent. Any other start intent is
        // ignored, and START_NOT_STICKY keeps the system from recreating the service after it is
        // killed.
        if (intent?.action == ACTION_STOP) {
            getSharedPreferences(ACCESS_PREFS, MODE_PRIVATE).edit().clear().apply()
            stopSelf()
            return START_NOT_STICKY
        }
        return START_NOT_STICKY
    }

    private fun showOverlay() {
        // Without overlay permission the service stops itself instead of showing anything.
        if (!Settings.canDrawOverlays(this)) return stopSelf()
        val textView = TextView(this).apply {
            text = getString(R.string.youtube_waiting)
            textSize = 14f; setTextColor(Color.WHITE); setPadding(dp(16), dp(11), dp(16), dp(8))
        }
        label = textView
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(4), dp(8), dp(4))
            background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dp(20).toFloat(); setColor(Color.argb(238,12,22,34)); setStroke(dp(2), Color.rgb(34,197,94)) }
            elevation = dp(8).toFloat(); addView(textView)
        }
        view = layout
        // Not focusable and not touch-modal, so the overlay takes no key input and lets touches
        // outside it reach the video beneath.
        val params = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = dp(80) }
        // A failed addView is swallowed. The countdown still runs and keeps setting text on the
        // detached label.
        runCatching { getSystemService(WindowManager::class.java)!!.addView(layout, params) }
    }

    private fun updateOverlay(text: String) { handler.post { label?.text = text } }
    private fun showFinishedOverlay() { handler.post { label?.text = getString(R.string.youtube_thanks) } }
    /**
     * Clears both references, so later text updates and a second removal do nothing.
     */
    private fun removeOverlay() { view?.let { runCatching { getSystemService(WindowManager::class.java)!!.removeView(it) } }; view = null; label = null }

    private fun notification(text: String): Notification {
        // Called on every notification update. Creating a channel with an ID that already exists
        // does not add a duplicate.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.youtube_timer_channel), NotificationManager.IMPORTANCE_LOW))
        // Request code 81 with FLAG_UPDATE_CURRENT keeps one pending intent for the stop action
        // across all updates.
        val stop = PendingIntent.getService(this, 81, Intent(this, YoutubePlaybackTimer::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(getString(R.string.youtube_queue_title)).setContentText(text).setSmallIcon(android.R.drawable.ic_media_play).setOngoing(true).addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.youtube_stop), stop).setPriority(NotificationCompat.PRIORITY_LOW).build()
    }

    /**
     * Posting again under the same NOTIFICATION_ID replaces the foreground notification's text in
     * place.
     */
    private fun updateNotification(text: String) { getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(text)) }

    /**
     * Does nothing when the package has no launch intent. Launch failures are swallowed.
     */
    private fun openApp() = packageManager.getLaunchIntentForPackage(packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)?.let { runCatching { startActivity(it) } }
    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(11) = 30.25, which gives 30.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        // Clearing the state file drops page_ready and the other keys, so no stale flags remain
        // for the next start.
        getSharedPreferences(ACCESS_PREFS, MODE_PRIVATE).edit().clear().apply()
        removeOverlay()
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    companion object {
        const val ACCESS_PREFS = "surf_access_state"
        const val PREF_YOUTUBE_MODE = "youtube_mode"
        const val ACTION_STOP = "com.cybetra.app.youtube.TIMER_STOP"
        const val ACTION_FINISHED = "com.cybetra.app.youtube.TIMER_FINISHED"
        private const val CHANNEL_ID = "sar_youtube_preview"
        private const val NOTIFICATION_ID = 2410
        private const val TIMER_SECONDS = 30
        private const val THANKS_DURATION_MS = 2_500L
        private const val YOUTUBE_PACKAGE = "com.google.android.youtube"
        private const val YOUTUBE_HOST = "www.youtube.com"

        fun start(context: Context, videoId: String): Boolean {
            // Returns false without touching any state when the SurfPermissions check fails.
            if (!SurfPermissions.ready(context)) return false
            val intent = youtubeIntent(videoId)
            return try {
                // commit writes synchronously, so the service's first tick reads page_ready as
                // false, not a value left from an earlier run.
                context.getSharedPreferences(ACCESS_PREFS, Context.MODE_PRIVATE).edit()
                    .putString("browser_package", YOUTUBE_PACKAGE).putString("expected_host", YOUTUBE_HOST)
                    .putBoolean(PREF_YOUTUBE_MODE, true).putBoolean("browser_active", false)
                    .putBoolean("host_matches", false).putBoolean("host_verified", false).putBoolean("page_ready", false)
                    .putLong("host_verified_at", 0L).putLong("event_at", 0L).commit()
                // Order matters here. If the activity launch below throws, the catch undoes both
                // the written state and the service that has already started.
                ContextCompat.startForegroundService(context, Intent(context, YoutubePlaybackTimer::class.java))
                context.startActivity(intent)
                true
            } catch (_: Exception) {
                context.getSharedPreferences(ACCESS_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
                context.stopService(Intent(context, YoutubePlaybackTimer::class.java))
                false
            }
        }

        /**
         * setPackage ties the view intent to the YouTube app. If that app is not installed,
         * startActivity throws and start returns false.
         */
        private fun youtubeIntent(videoId: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$videoId")).setPackage(YOUTUBE_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
