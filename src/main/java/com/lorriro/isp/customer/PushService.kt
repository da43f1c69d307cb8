/*
 * Registers the device's FCM token with the server and turns incoming FCM messages into actions or
 * notifications, chosen by the message's "type" data key. "diag" starts a line check, "remote"
 * records the request time, and "update" starts an update check only when BuildConfig.SELF_UPDATE
 * is set. Other messages, along with remote requests made while in the background and updates that
 * are allowed, fall through to show. The companion's channels creates the three channel ids that
 * show picks from, so it must run before show on Android 8 and later, which drops notifications
 * posted to a channel that does not exist.
 */
package com.lorriro.isp.customer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

// ─── PUSH NOTIFICATIONS (FCM) ─────────────────────────────────────────────────
// Registers the FCM token with the server (POST me/device) and turns incoming messages into
// notifications. The "open" key of a message is passed on to MainActivity when the notification is tapped.
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Init runs first because the Api.token check below reads its state.
        Api.init(this)
        // Without an app token (not logged in) the device cannot be registered — skip.
        if (Api.token == null) return
        // Runs on an IO coroutine so the callback returns at once; runCatching swallows any
        // failure, and nothing here retries the POST.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { Api.post("me/device", mapOf("fcm_token" to token, "app_version" to BuildConfig.VERSION_CODE.toString())) }
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // Line check requested by the office: run it in DiagService when possible
        if (msg.data["type"] == "diag") {
            Api.init(this); if (Api.token == null) return
            // A missing or non-numeric "seconds" value gives 60; "5" gives 5, which fails the secs
            // > 10 test below and sends the check down the inline path.
            val secs = msg.data["seconds"]?.toIntOrNull() ?: 60
            // Returns only when secs exceeds 10 and DiagService.start reports true; otherwise a
            // status notification is shown and the check runs inside this callback.
            if (secs > 10 && DiagService.start(this, secs, msg.data["speed"] == "1")) return
            show(this, "লাইন চেক", "অফিস আপনার লাইনের চেক নিচ্ছে — কিছু করতে হবে না।", "status")
            // The service was not started → run the diagnosis here, limited to 19 s
            runBlocking { withTimeoutOrNull(19_000) { Diagnose.run(this@PushService, msg.data["speed"] == "1", "office", 8) } }
            // Ends handling so a diag message never reaches the generic notification at the end.
            return
        }
        // Office asks for a remote session: remember the request; in the foreground the app handles it itself
        if (msg.data["type"] == "remote") {
            // The timestamp is stored either way; only in the background does the message go on to
            // show.
            AppEvents.remoteAsk = System.currentTimeMillis()
            if (AppEvents.foreground) return                       // otherwise a notification is shown
        }
        // Self-update only in builds that allow it
        if (msg.data["type"] == "update" && BuildConfig.SELF_UPDATE) {
            Api.init(this)
            CoroutineScope(Dispatchers.IO).launch {
                // Both calls share one runCatching, so an exception in check skips auto.
                runCatching { Updater.check(this@PushService, false)
                              Updater.auto(this@PushService) }
            }
        }
        if (msg.data["type"] == "update" && !BuildConfig.SELF_UPDATE) return   // update pushes are ignored without self-update
        // Notification fields win over data keys; with no title in either, the message is dropped,
        // while a missing body becomes empty.
        val title = msg.notification?.title ?: msg.data["title"] ?: return
        val body = msg.notification?.body ?: msg.data["body"] ?: ""
        show(this, title, body, msg.data["open"])
    }

    companion object {
        fun channels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("general", "সাধারণ", NotificationManager.IMPORTANCE_DEFAULT))
            nm.createNotificationChannel(NotificationChannel("bill", "বিল ও রিমাইন্ডার", NotificationManager.IMPORTANCE_HIGH))
            nm.createNotificationChannel(NotificationChannel("support", "টিকিট ও সাপোর্ট", NotificationManager.IMPORTANCE_HIGH))
        }

        fun show(ctx: Context, title: String, body: String, open: String?) {
            // "open" is handed to MainActivity and also picks the notification channel.
            val i = Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open", open)
            // The request code is the current millis mod 100000, so 1712345678901 gives 78901;
            // different codes keep each notification's PendingIntent and its "open" extra apart.
            val pi = PendingIntent.getActivity(ctx, (System.currentTimeMillis() % 100000).toInt(), i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // "ticket" and "support" go to support, "bill" to bill, and null or "status" to
            // general.
            val channel = when (open) {
                "support", "ticket" -> "support"
                "bill" -> "bill"
                else -> "general"
            }
            val notif = NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(C.brand.toArgb())
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // A failing notify must not break push handling; ignore the error
            runCatching { ctx.getSystemService(NotificationManager::class.java)
                .notify((System.currentTimeMillis() % 100000).toInt(), notif) }
        }
    }
}
