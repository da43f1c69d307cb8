/*
 * Tests how the app reacts to the backend's config: a maintenance notice with a helpline call, a
 * minimum version that blocks even the login screen, a hidden tab, and the menu actions run
 * through runMenu. config() posts min_version, the helpline and the given remote object through
 * the admin endpoint, so each test sets it before launching. started() takes the next activity
 * intent the shadow activity recorded.
 */
package com.lorriro.isp.customer

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RemoteCfgTest : Harness() {
    private fun config(remote: String, min: Int = 1) =
        backend.admin("config", JSONObject("""{"min_version":$min,"helpline":"09610000000","remote":$remote}"""))
    private fun started(): Intent? = onActivity { shadowOf(it).nextStartedActivity }
    /**
     * Drains the recorded intents, so the next started() sees only the one the test triggers.
     */
    private fun skipStarted() { while (started() != null) Unit }     // e.g. the notification permission ask

    @Test fun maintenanceShowsItsNoticeAndHelpline() {
        config("""{"maintenance":{"on":true,"title":"সার্ভারের কাজ চলছে","text":"রাত ২টা পর্যন্ত"}}""")
        signIn(); launch()
        waitFor("সার্ভারের কাজ চলছে"); waitFor("রাত ২টা পর্যন্ত")
        skipStarted()
        tap("হেল্পলাইনে কল করুন")
        assertEquals("tel:09610000000", started()?.data.toString())
    }

    @Test fun needUpdateCoversEvenLoginButMaintenanceDoesNot() {
        config("""{"maintenance":{"on":true,"title":"সার্ভারের কাজ চলছে"}}""")
        launch(); waitFor("ইউজার আইডি (PPPoE)")
        // The second config is set before a fresh launch, so the update screen is what that launch
        // shows, login included.
        scenario!!.close()
        config("{}", min = 27)
        launch(); waitFor("অ্যাপটা আপডেট করতে হবে")
    }

    @Test fun hiddenFunTabGoes() {
        config("""{"hide":["fun"]}""")
        signIn(); launch()
        waitFor("সাপোর্ট")
        gone("বিনোদন")
    }

    @Test fun menuRoutes() {
        signIn(); launch(); waitFor("হোম"); skipStarted()
        fun run(action: String, url: String) =
            onActivity { runMenu(it, JSONObject().put("action", action).put("url", url).put("title", "অফার")) }
        run("screen", "feed")
        assertEquals(listOf(Screen.Tabs(0), Screen.Feed), stack())
        run("page", "/offers")
        assertEquals(Screen.Web("https://portal.example/offers", "অফার"), stack().last())
        run("page", "https://elsewhere.example/x")                 // not ours: nothing opens
        assertEquals(3, stack().size)
        run("tab", "9")                                              // the stack resets to one tab
        // The out-of-range 9 ends up as tab 4.
        assertEquals(listOf(Screen.Tabs(4)), stack())
        run("call", "16000")
        assertEquals(Intent.ACTION_DIAL to "tel:16000", started()!!.let { it.action to it.data.toString() })
        run("link", "https://example.org/x")
        assertEquals(Intent.ACTION_VIEW to "https://example.org/x", started()!!.let { it.action to it.data.toString() })
        // A plain http link opens nothing; only the https one started a view intent.
        run("link", "http://example.org/x")
        assertNull(started())
    }
}
