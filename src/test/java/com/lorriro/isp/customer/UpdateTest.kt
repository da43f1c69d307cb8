/*
 * Checks the app's update flow against a version record published through the backend's admin
 * call. `Updater.check` decides whether `Updater.available` holds an offer. The full run goes from
 * the offer on screen through the download and a PackageInstaller session. `InstallResult`
 * broadcasts then move `Updater.state`.
 */
package com.lorriro.isp.customer

import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : Harness() {
    /**
     * Publishes a version record whose code is sent as text, with a fixed display name and notes.
     */
    private fun offer(code: Int) = backend.admin("version", JSONObject().put("code", "$code").put("name", "২.৭").put("notes", "দ্রুত স্পিড টেস্ট"))

    @Test fun onlyANewerVersionIsOffered() {
        signIn(); Api.init(ctx)
        // Code 26 must not be offered; 27 is offered, and publishing 26 again clears the offer.
        offer(26); runBlocking { Updater.check(ctx, false) }
        assertNull(Updater.available)
        offer(27); runBlocking { Updater.check(ctx, false) }
        assertEquals(27, Updater.available!!.code)
        offer(26); runBlocking { Updater.check(ctx, false) }
        assertNull(Updater.available)
    }

    @Test fun anOfferDownloadsAndInstallsAndTheInstallersAnswerMovesTheState() {
        offer(27)
        // Robolectric then reports that this app may install packages.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        signIn(); launch()
        waitFor("নতুন ভার্সন ২.৭ এসেছে")
        // The update may already be under way on its own, so the tap is only needed while the
        // state is still empty.
        if (Updater.state == "") tap("আপডেট → ✅")
        ui.waitUntil(15_000) { Updater.state == "installing" }
        val apk = File(File(ctx.getExternalFilesDir(null), "updates"), "update-27.apk")
        assertTrue(apk.length() > 0)
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)
        // Delivers the installer's status as the system would, in an Intent carrying EXTRA_STATUS.
        fun answer(status: Int) = InstallResult().onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
        answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals("done", Updater.state)
        answer(PackageInstaller.STATUS_FAILURE)
        // A failed session falls back to the system installer on the downloaded file.
        assertEquals("ready", Updater.state)
        // The fallback is seen as a started activity whose action is ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(ctx as android.app.Application).nextStartedActivity.action)
    }
}
