/*
 * Tests the line status screen against lines set with backend.setLine. It covers a weak-laser
 * fault with its dBm and self-help steps, which go away once the line is fixed and rechecked. It
 * also covers the fix and quick-ticket buttons that leave the screen, recovery after the backend
 * was down, and roundSize formatting.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Backend

class StatusTest : Harness() {
    private fun tickets() = backend.call("GET", "tickets", token = backend.tokenFor("rahim01")).second.getJSONArray("items")

    @Test fun faultyLineShowsItsStepsAndCheckNowRereads() {
        backend.setLine("rahim01", online = true, why = "laser", dbm = -27.5)
        signIn(); launch("status")
        waitFor("লেজার সিগন্যাল দুর্বল"); waitFor("-২৭.৫ dBm"); waitFor("আপনি নিজে যা করে দেখতে পারেন")
        waitFor("ইন্টারনেট ব্যবহার")

        backend.setLine("rahim01", online = true, why = null)
        tap("এখনই চেক করুন")
        waitFor("এইমাত্র চেক করা হলো"); waitFor("সব ঠিক আছে")
        gone("আপনি নিজে যা করে দেখতে পারেন")
    }

    @Test fun fixAndQuickTicketLeaveForTheirScreens() {
        backend.setLine("rahim01", online = false, why = "los")
        signIn(); launch("status")
        tap("ধাপে ধাপে ঠিক করুন"); gone("লাইনের অবস্থা")
        onActivity { it.onBackPressedDispatcher.onBackPressed() }

        tap("অফিসকে জানান")
        // Reaching two tickets means one was added to the one the backend already held, and the
        // new ticket is first in the list.
        ui.waitUntil(10_000) { tickets().length() == 2 }
        assertEquals("ফাইবার লাইনে সিগন্যাল নেই (LOS)", tickets().getJSONObject(0).getString("subject"))
        gone("লাইনের অবস্থা")
    }

    @Test fun backendErrorShowsItsMessageAndRetryReloads() {
        backend.stop()
        signIn(); launch("status")
        waitFor("ইন্টারনেট সংযোগ পাওয়া যাচ্ছে না")
        // The restarted Backend's base becomes the API base, and sign-in is repeated against it
        // before the retry.
        backend = Backend().start()
        System.setProperty("isp.api.base", backend.base); signIn()
        ui.onNodeWithText("আবার চেষ্টা করুন").performClick() // the message itself ends in these words too
        waitFor("সব ঠিক আছে")
    }

    @Test fun roundSizeShortensSizes() {
        // Worked cases: 1.25 TB becomes 1250 GB, 2.04 GB drops to 2, 3.46 MB keeps one decimal as
        // 3.5, and 12.6GB without a space rounds to 13. A dash and a malformed number come back
        // unchanged.
        assertEquals("1250 GB", roundSize("1.25 TB"))
        assertEquals("2 GB", roundSize("2.04 GB"))
        assertEquals("3.5 MB", roundSize("3.46 MB"))
        assertEquals("13 GB", roundSize("12.6GB"))
        assertEquals("—", roundSize("—"))
        assertEquals("1.2.3 GB", roundSize("1.2.3 GB"))
    }
}
