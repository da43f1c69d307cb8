/*
 * Drives the fix-it guide through two paths. press scrolls a node into view before clicking, so
 * steps off screen can be tapped. A confirmed red LOS light must file a wire ticket. A restart
 * that brings the net back must close the guide and return home.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test

/** Scrolls to a button or text and taps it. */
fun Harness.press(text: String) { waitFor(text).performScrollTo().performClick(); ui.waitForIdle() }

class FixTest : Harness() {
    @Test fun losRedEndsInWireTicket() {
        signIn(); launch()
        onActivity { it.go(Screen.Fix("los")) }
        waitFor("LOS বাতি লাল হয়ে জ্বলছে")
        press("হ্যাঁ, LOS লাল")
        waitFor("✓ LOS বাতি লাল")
        press("লাইনম্যান পাঠাতে টিকিট খুলুন")
        waitFor("নতুন টিকিট"); waitFor("সাথে যাবে"); waitFor("ফাইবার তার কাটা বা ছিঁড়ে গেছে")
        // The kind came preselected, so the ticket goes without picking one.
        press("টিকিট পাঠান")
        val token = backend.tokenFor("rahim01")
        // Two means the seeded ticket plus this one; newest comes first, so index 0 holds the new
        // ticket's kind.
        ui.waitUntil(10_000) { backend.call("GET", "tickets", token = token).second.getJSONArray("items").length() == 2 }
        assertEquals("wire", backend.call("GET", "tickets", token = token).second.getJSONArray("items").getJSONObject(0).getString("kind"))
    }

    @Test fun restartThatWorksGoesBack() {
        signIn(); launch()
        onActivity { it.go(Screen.Fix(null)) }
        press("হ্যাঁ, জ্বলছে")
        press("না, LOS লাল নয়")
        waitFor("আপনি নিজে যা করে দেখতে পারেন"); waitFor("২ মিনিট পর নেট এসেছে?")
        press("হ্যাঁ, নেট এসেছে")
        waitFor("নেট ফিরে এসেছে")
        press("ঠিক আছে, ফিরে যান")
        gone("নিজে ঠিক করুন"); waitFor("হোম")
    }
}
