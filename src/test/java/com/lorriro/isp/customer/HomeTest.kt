/*
 * Tests the signed-in home screen through Compose semantics. One test opens each of six entries in
 * turn and goes back, expecting the tickets heading to leave and then return. The other expects
 * the bell's new-notice mark to clear once the feed has been opened, and to come back after a feed
 * item is added and refresh is pressed.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Test

class HomeTest : Harness() {
    /**
     * Returns a Boolean instead of asserting, so waitUntil can poll it and assertFalse can check
     * that the mark is gone.
     */
    private fun hasDot() = ui.onAllNodesWithContentDescription("নতুন নোটিফিকেশন").fetchSemanticsNodes().isNotEmpty()
    private fun back() { onActivity { it.onBackPressedDispatcher.onBackPressed() }; ui.waitForIdle() }

    @Test fun homeShowsTicketsAndOpensEachWay() {
        signIn(); launch()
        waitFor("স্লো — সন্ধ্যায় গতি কমে যায়")
        for (way in listOf("রিমোট সাপোর্ট", "সমস্যা চেক", "স্পিড টেস্ট", "রাউটারের ডিভাইস", "WiFi মিটার", "সেটিং")) {
            tap(way); gone("আমার টিকিট")
            back(); waitFor("আমার টিকিট")
        }
    }

    @Test fun bellMarksNewNoticesUntilTheFeedIsOpenedAndRefreshRereads() {
        signIn(); launch()
        ui.waitUntil(10_000) { hasDot() }
        ui.onNodeWithContentDescription("নোটিফিকেশন").performClick()
        waitFor("বিল তৈরি হয়েছে")
        back()
        // The greeting and the mark are applied together once both reads are back.
        waitFor("হ্যালো, রহিম উদ্দিন")
        assertFalse(hasDot())

        backend.addFeed("rahim01", "নতুন অফার", "এই মাসে দ্বিগুণ স্পিড")
        ui.onNodeWithContentDescription("নতুন করে দেখুন").performClick()
        ui.waitUntil(10_000) { hasDot() }
    }
}
