/*
 * Tests PushService and what its messages set off, building the service with Robolectric and
 * calling it directly. push() hands a data-only RemoteMessage to a fresh service instance. The
 * tests then read posted notifications from the shadow NotificationManager, started intents from
 * the shadow application, and the backend's admin lists of devices and reports. They cover token
 * registration after sign-in, the channel and open extra of each message, and remote asks while
 * the app is in front. They also cover update checks, the office-started line check in
 * DiagService, and the nearby WiFi scan saved on resume.
 */
package com.lorriro.isp.customer

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : Harness() {
    private val app get() = ctx as Application
    // A notification's id is the clock's millisecond, so pushes here are a few ms apart, as real ones are.
    private fun push(vararg data: Pair<String, String>) {
        Thread.sleep(3)
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())
    }
    private fun notices() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    private fun reports() = backend.call("GET", "admin/reports").second.getJSONArray("items")

    @Test fun aNewTokenIsRegisteredOnlyWhenSignedIn() {
        val svc = Robolectric.buildService(PushService::class.java).create().get()
        svc.onNewToken("before")
        signIn(); svc.onNewToken("after")
        // The list has to reach exactly one device, which shows that the token given before
        // sign-in was not registered.
        ui.waitUntil(10_000) { backend.call("GET", "admin/devices").second.getJSONArray("items").length() == 1 }
        assertEquals("after", backend.call("GET", "admin/devices").second.getJSONArray("items").getJSONObject(0).getString("fcm_token"))
    }

    @Test fun aGeneralMessageOpensWhatItNamesOnItsChannel() {
        // Called before the pushes so the notification channels exist.
        PushService.channels(ctx)
        push("title" to "বিল এসেছে", "body" to "ডিসেম্বরের বিল", "open" to "bill")
        push("title" to "টিকিট", "open" to "ticket")
        push("title" to "খবর")
        // A message with no title posts nothing, so the map built from four pushes has exactly
        // three titles and no null key.
        push("body" to "no title, dropped")
        val n = notices().associateBy { it.extras.getString("android.title") }
        // The channel follows the open value: bill stays bill, ticket lands on support, and a
        // message with no open gets general.
        assertEquals(mapOf("বিল এসেছে" to "bill", "টিকিট" to "support", "খবর" to "general"), n.mapValues { it.value.channelId })
        val tap = shadowOf(n.getValue("বিল এসেছে").contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("bill", tap.getStringExtra("open"))
    }

    @Test fun aRemoteAskNotifiesOnlyInTheBackground() {
        AppEvents.foreground = true
        push("type" to "remote", "title" to "রিমোট সাপোর্ট")
        // In the foreground the ask only raises AppEvents.remoteAsk and posts no notification.
        assertTrue(AppEvents.remoteAsk > 0); assertEquals(0, notices().size)
        AppEvents.foreground = false
        push("type" to "remote", "title" to "রিমোট সাপোর্ট", "open" to "remote")
        assertEquals("remote", shadowOf(notices()[0].contentIntent).savedIntent.getStringExtra("open"))
    }

    @Test fun anUpdatePushChecksForTheNewVersion() {
        signIn()
        backend.admin("version", JSONObject().put("code", "27").put("name", "২.৭").put("notes", ""))
        push("type" to "update", "title" to "নতুন ভার্সন")
        ui.waitUntil(10_000) { Updater.available?.code == 27 }
    }

    @Test fun theOfficesLineCheckRunsInTheServiceAndLeavesItsReport() {
        signIn()
        push("type" to "diag", "seconds" to "11")
        // The diag push starts DiagService with the seconds extra. Robolectric does not run
        // started services by itself, so the test takes that intent and drives the service.
        val started = shadowOf(app).nextStartedService
        assertEquals(11, started.getIntExtra("seconds", 0))
        val c = Robolectric.buildService(DiagService::class.java, started).create().startCommand(0, 1)
        ui.waitUntil(30_000) { reports().length() == 1 }
        val r = reports().getJSONObject(0)
        assertEquals("office", r.getString("source"))
        assertEquals(11, r.getJSONObject("report").getJSONObject("probes").getInt("total_planned"))
        // After the run the service stops itself.
        ui.waitUntil(10_000) { shadowOf(c.get()).isStoppedBySelf }
        // Out-of-range seconds are clamped to 5..120.
        Robolectric.buildService(DiagService::class.java, Intent(ctx, DiagService::class.java).putExtra("seconds", 2)).create().startCommand(0, 1)
        ui.waitUntil(30_000) { reports().length() == 2 }
        assertEquals(5, reports().getJSONObject(1).getJSONObject("report").getJSONObject("probes").getInt("total_planned"))
    }

    @Test fun aResumeOnWifiWithLocationRefreshesTheNearbyScan() {
        grantLocation(ctx); onWifi(ctx)
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ScanResult().apply { SSID = "Neighbour"; BSSID = "aa:bb:cc:00:00:09"; frequency = 5180; level = -50 }))
        signIn(); launch()
        ui.waitUntil(10_000) { ctx.getSharedPreferences("wifi_scan", 0).getString("json", null) != null }
        val j = JSONObject(ctx.getSharedPreferences("wifi_scan", 0).getString("json", null)!!)
        assertEquals("red", j.getJSONArray("nearby").getJSONObject(0).getString("level"))
        assertNotNull(j.opt(""))
    }
}
