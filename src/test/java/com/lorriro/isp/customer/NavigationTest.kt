/*
 * Tests how MainActivity turns the open extra into its back stack, both on a fresh launch and
 * through onNewIntent. stack() reads the private stack field by reflection, so it breaks if that
 * field is renamed or holds anything other than Screen values. The cases show several rules. Each
 * value gives one tab, or the home tab with a screen on top. A relative page: path becomes a Web
 * screen, while a full address elsewhere adds nothing. A signed-out user gets Login whatever the
 * extra.
 */
package com.lorriro.isp.customer

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** MainActivity's back stack, read as the screens it draws from. */
fun Harness.stack(): List<Screen> = onActivity { a ->
    val f = MainActivity::class.java.getDeclaredField("stack").apply { isAccessible = true }
    (f.get(a) as List<*>).map { it as Screen }
}

class NavigationTest : Harness() {
    private fun open(v: String) = Intent().putExtra("open", v)
    private fun newIntent(a: MainActivity, i: Intent) = InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i)

    @Test fun eachDeepLinkOpensItsScreen() {
        signIn()
        val cases = listOf(
            "bill" to listOf(Screen.Tabs(1)), "status" to listOf(Screen.Tabs(2)), "fun" to listOf(Screen.Tabs(3)),
            "support" to listOf(Screen.Tabs(4)), "ticket" to listOf(Screen.Tabs(4)), "update" to listOf(Screen.Tabs(0)),
            "remote" to listOf(Screen.Tabs(0), Screen.Remote), "feed" to listOf(Screen.Tabs(0), Screen.Feed),
            "page:/offers" to listOf(Screen.Tabs(0), Screen.Web("https://portal.example/offers", "অফার")),
            "page:https://elsewhere.example/x" to listOf(Screen.Tabs(0)))
        for ((v, want) in cases) {
            // Each case gets its own scenario, which is closed at the end of the loop, so no stack
            // carries over into the next case.
            launch(v, "অফার"); ui.waitForIdle()
            // Passing v as the message names the failing case.
            assertEquals(v, want, stack())
            when (v) {
                "support" -> waitFor("নতুন টিকিট খুলুন")
                "remote" -> waitFor("রিমোট সাপোর্ট")
                "page:/offers" -> waitFor("অফার")
            }
            scenario!!.close()
        }
    }

    @Test fun signedOutSeesLoginWhateverTheExtra() {
        launch("bill")
        waitFor("ইউজার আইডি (PPPoE)")
        onActivity { newIntent(it, open("support")) }
        assertEquals(listOf(Screen.Login), stack())
    }

    @Test fun tabsBackAndNewIntent() {
        signIn(); launch("fun")
        ui.onNode(hasText("বিল") and isSelectable()).performClick(); ui.waitForIdle()
        assertEquals(listOf(Screen.Tabs(1)), stack())
        onActivity { it.go(Screen.Settings) }
        onActivity { newIntent(it, open("feed")) }             // earlier navigation is dropped
        assertEquals(listOf(Screen.Tabs(0), Screen.Feed), stack())
        onActivity { newIntent(it, open("fun")) }; ui.waitForIdle()
        assertEquals(listOf(Screen.Tabs(3)), stack())
        onActivity { it.onBackPressedDispatcher.onBackPressed() }; ui.waitForIdle()
        assertEquals(listOf(Screen.Tabs(0)), stack())            // a lone tab goes home first
        assertFalse(onActivity { it.isFinishing })
        // A second back, with the home tab alone on the stack, finishes the activity instead of
        // popping.
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertTrue(onActivity { it.isFinishing })
    }
}
