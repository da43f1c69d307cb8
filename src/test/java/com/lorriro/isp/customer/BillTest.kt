/*
 * Follows rahim01's seeded bill 5001, with 1050 due and a bKash payment last month, through the
 * bill screen. Paying opens the pay page as a VIEW intent.
 */
package com.lorriro.isp.customer

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BillTest : Harness() {
    @Test fun billShowsAndPayOpensThePageThenRereadsOnReturn() {
        signIn(); launch("bill")
        waitFor("৳১০৫০"); waitFor("২০ Mbps"); waitFor("bKash")
        tap("বিল দিন")
        val started = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("${backend.base}pay/page?bill=5001", started.dataString)
        assertTrue(ctx.getSharedPreferences("session", Context.MODE_PRIVATE).getLong("pay_at", 0) > 0)

        // Paid outside while the browser was in front; coming back shows it.
        backend.pay("rahim01", 1050)
        // Dropping to STARTED and back to RESUMED imitates returning from the browser; the screen
        // must refetch the bill to see it paid.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("এই মাসের বিল পরিশোধ করা হয়েছে")
        gone("বিল দিন")
    }
}
