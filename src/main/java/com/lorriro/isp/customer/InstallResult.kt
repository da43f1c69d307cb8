/*
 * Handles the broadcast that carries a PackageInstaller session's outcome. Success sets the
 * Updater state to "done". A pending-user-action status launches the installer's confirmation
 * intent, and posts a notification if starting it throws. Any other status marks the update as
 * failed and calls Updater.legacyInstall with the cached APK, if that file exists.
 */
package com.lorriro.isp.customer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

/** Receives the PackageInstaller result. */
class InstallResult : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // A missing status reads as -999 and so falls into the failure branch.
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Updater.setState("done")
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs user confirmation: launch its intent,
            // or post a notification if that fails.
            val intent: Intent? = if (Build.VERSION.SDK_INT >= 33)
                // API 33 and later use the typed overload, and older releases use the deprecated
                // one.
                i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_INTENT)
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's Context is not an
                // Activity.
                val launched = runCatching { c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
                if (!launched) {
                    PushService.show(c, "আপডেট তৈরি", "ইনস্টল করতে চাপুন।", "update")
                }
            }
        } else {
            Updater.setState("failed")
            // Install failed: fall back to the legacy installer with the cached APK.
            val info = Updater.available
            // If Updater.available is null the name becomes "update-null.apk", which normally does
            // not exist, so no retry happens.
            val apk = File(File(c.getExternalFilesDir(null), "updates"), "update-${info?.code}.apk")
            if (apk.exists()) Updater.legacyInstall(c, apk)
        }
    }
}
