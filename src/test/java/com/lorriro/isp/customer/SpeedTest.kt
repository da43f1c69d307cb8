package com.lorriro.isp.customer

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test

class SpeedTest : Harness() {
    @Test fun measuresThenRefusesASecondTest() {
        signIn(); launch()
        onActivity { it.go(Screen.Speed) }
        press("টেস্ট শুরু করুন")
        waitFor("আবার টেস্ট করুন", 60_000)
        // ping, download and upload all got a figure
        assertEquals(0, ui.onAllNodesWithText("—").fetchSemanticsNodes().size)
        waitFor("মোবাইল ডাটায়")   // Robolectric's default network is cellular
        press("আবার টেস্ট করুন")
        waitFor("একটু আগেই টেস্ট হয়েছে", 30_000)
    }
}
