/*
 * Checks the feed's ordering, its empty state and the seen mark. Backend lists notices by id and
 * has no admin call to empty or back-date them, so the tests edit its private list by reflection
 * before launch.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Backend

class FeedTest : Harness() {
    /** The stand-in's stored notices; it has no admin call to empty the feed or back-date one. */
    @Suppress("UNCHECKED_CAST")
    private fun stored() = Backend::class.java.getDeclaredField("feed").apply { isAccessible = true }.get(backend) as MutableList<JSONObject>
    private fun top(title: String) = ui.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top

    @Test fun noticesShowNewestFirstByTime() {
        // Highest id but oldest time, so the stand-in lists it first.
        stored() += JSONObject().put("id", 99).put("user", JSONObject.NULL).put("title", "পুরনো খবর").put("body", "আগের কথা")
            .put("at", LocalDateTime.now().minusDays(3).withNano(0).toString()).put("open", JSONObject.NULL)
        signIn(); launch("feed")
        waitFor("পুরনো খবর"); waitFor("এই মাসের বিল ৳১০৫০")
        assertTrue(top("বিল তৈরি হয়েছে") < top("স্বাগতম!"))
        assertTrue(top("স্বাগতম!") < top("পুরনো খবর"))
    }

    @Test fun emptyFeedSaysNothingYet() {
        stored().clear()
        signIn(); launch("feed")
        waitFor("এখনো কিছু নেই")
    }

    @Test fun seenMarkKeepsTheLargestAt() {
        val at = listOf("2026-12-18T09:00:00", "2026-12-19T08:00:00", "2026-12-01T23:59:59")
        updateFeedSeen(at.map { JSONObject().put("at", it) }, ctx)
        assertEquals("2026-12-19T08:00:00", Seen.get(ctx))
        updateFeedSeen(emptyList(), ctx)
        assertEquals("2026-12-19T08:00:00", Seen.get(ctx))
    }
}
