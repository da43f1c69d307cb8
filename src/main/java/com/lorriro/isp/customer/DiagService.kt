/*
 * Runs one timed line diagnosis inside a foreground service, driven by an intent that carries a
 * duration and a speed flag. The companion's start builds that intent; onStartCommand clamps the
 * values, posts the ongoing notification and promotes the service. Only the first start acquires
 * the wake lock, initialises Api and launches Diagnose on the IO scope. Every finished run ends in
 * done, which releases the lock and stops the service, while onDestroy cancels the scope so an
 * unfinished run stops with the service.
 */
package com.lorriro.isp.customer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the line-quality diagnosis as a FOREGROUND SERVICE, so it survives the app being closed /
 * swiped away and the screen locking. The run is bounded by a timeout, so the service
 * is self-terminating: start → measure → stop. The user
 * is told work is in progress via a persistent low-importance notification, not a dialog.
 */
class DiagService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var wake: PowerManager.WakeLock? = null
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra falls back to 60, and other values are clamped, so 2 becomes 5
        // and 300 becomes 120.
        val seconds = (intent?.getIntExtra("seconds", 60) ?: 60).coerceIn(5, 120)
        val speed = intent?.getBooleanExtra("speed", false) ?: false

        // The channel must exist before a notification naming it is posted, and creating it again
        // with the same id does not add a second channel.
        channel(this)
        val note = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(C.brand.toArgb())
            .setContentTitle("লাইন চেক চলছে")
            .setContentText("অফিস আপনার লাইনের চেক নিচ্ছে (" + bn(seconds) + " সেকেন্ড) — কিছু করতে হবে না।")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .build()
        // Android 14+ requires a foreground service type; this runs as a short service.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        } else {
            startForeground(NOTE_ID, note)
        }

        // A repeated start only refreshes the foreground notification, because the running flag
        // stops a second run and a second wake lock.
        if (!running) {
            running = true
            // Hold a PARTIAL wake lock so the CPU keeps running while the screen locks.
            // Timeout is a backstop > the run timeout.
            val pm = getSystemService(PowerManager::class.java)
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "isp:diag").apply {
                acquire(170_000L)
            }
            Api.init(this)
            scope.launch {
                // Internal guard ~5 s under the 170 s backstop, so the run always finishes
                // gracefully before the wake lock can expire.
                withTimeoutOrNull(165_000L) {
                    // runCatching absorbs any failure of the run, and a timeout yields null, so
                    // done is reached either way.
                    runCatching { Diagnose.run(this@DiagService, speed, "office", seconds) }
                }
                done()
            }
        }
        // With NOT_STICKY, the system does not recreate the service after its process is killed.
        return START_NOT_STICKY
    }

    /** Must call startForeground again or stop within a few seconds — we finish, so just stop. */
    override fun onTimeout(startId: Int) = done()

    private fun done() {
        runCatching { wake?.release() }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Cancelling the scope stops a diagnosis coroutine that is still running when the service
        // is destroyed early.
        scope.cancel()
        runCatching { wake?.release() }
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "diag"
        private const val NOTE_ID = 4343

        fun channel(ctx: Context) {
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "লাইন চেক", NotificationManager.IMPORTANCE_LOW)
            )
        }

        /** Start the foreground service (or bring it to foreground). Safe to call repeatedly. */
        fun start(ctx: Context, seconds: Int, speed: Boolean): Boolean = runCatching {
            val i = Intent(ctx, DiagService::class.java)
                .putExtra("seconds", seconds)
                .putExtra("speed", speed)
            // Any exception thrown while starting the service is caught and returned as false.
            ctx.startForegroundService(i)
            true
        }.getOrDefault(false)
    }
}
