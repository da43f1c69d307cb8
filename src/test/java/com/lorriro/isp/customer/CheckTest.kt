/*
 * Runs the shortest line check and follows its failure into a ticket. The report must reach
 * Backend with 60 planned probes, and the ticket sent afterwards must carry that report's id.
 */
package com.lorriro.isp.customer

import org.junit.Assert.assertEquals
import org.junit.Test

class CheckTest : Harness() {
    @Test fun reportReachesTheTicket() {
        grantLocation(ctx); signIn(); launch()
        onActivity { it.go(Screen.Check) }
        press("চেক শুরু করুন")                       // one minute, the shortest choice
        waitFor("ঠিক হয়নি — টিকিট খুলুন", 120_000)
        val reports = backend.call("GET", "admin/reports").second.getJSONArray("items")
        assertEquals(1, reports.length())
        val report = reports.getJSONObject(0)
        assertEquals("rahim01", report.getString("user"))
        assertEquals(60, report.getJSONObject("report").getJSONObject("probes").getInt("total_planned"))
        press("ঠিক হয়নি — টিকিট খুলুন")
        waitFor("সমস্যা চেকের রিপোর্ট সাথে যাবে")
        press("টিকিট পাঠান")
        val token = backend.tokenFor("rahim01")
        // Two means the seeded resolved ticket plus the new one; tickets list newest first, so
        // index 0 is the new one.
        ui.waitUntil(10_000) { backend.call("GET", "tickets", token = token).second.getJSONArray("items").length() == 2 }
        val id = backend.call("GET", "tickets", token = token).second.getJSONArray("items").getJSONObject(0).getInt("id")
        assertEquals(report.getInt("id"), backend.call("GET", "tickets/$id", token = token).second.getInt("report_id"))
    }
}
