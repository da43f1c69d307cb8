/*
 * Tests the login screen: the prefilled user id, the messages for a wrong password and for an
 * empty id, and signing out from settings. Each test checks the activity's back stack through
 * stack() and checks Api.token. A success leaves one home tab and a token the backend answers 200
 * to. A failure or a sign-out leaves only Screen.Login and no token.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : Harness() {
    /**
     * Matches by substring and also requires a set-text action, so a label finds only its editable
     * field and no other text containing those words.
     */
    private fun field(label: String) = ui.onNode(hasText(label, substring = true) and hasSetTextAction())
    private fun pressLogin() { ui.onNode(hasText("লগইন") and hasClickAction()).performClick(); ui.waitForIdle() }

    @Test fun signInWithTheDetectedIdOpensHome() {
        launch()
        waitFor("আইডি নিজে থেকে পাওয়া গেছে")
        field("ইউজার আইডি").assert(hasText("rahim01"))
        field("পাসওয়ার্ড").performTextInput("1234")
        pressLogin()
        waitFor("বিনোদন"); waitFor("সাপোর্ট")
        assertEquals(listOf(Screen.Tabs(0)), stack())
        // the token kept is one the backend accepts
        assertEquals(200, backend.call("GET", "me", token = Api.token).first)
    }

    @Test fun wrongPasswordOrEmptyIdShowsTheMessageAndStays() {
        launch()
        waitFor("আইডি নিজে থেকে পাওয়া গেছে")
        field("পাসওয়ার্ড").performTextInput("9999")
        pressLogin()
        waitFor("ইউজার আইডি বা পাসওয়ার্ড ভুল")
        // Clearing the id hides the detected-id card, and it makes the next press fail for an
        // empty id rather than for a wrong password.
        field("ইউজার আইডি").performTextClearance()
        gone("আইডি নিজে থেকে পাওয়া গেছে")          // the card is about the filled-in id only
        pressLogin()
        waitFor("ইউজার আইডি ও পাসওয়ার্ড দুটোই দিন")
        ui.onAllNodesWithText("বিনোদন").assertCountEquals(0)
        assertNull(Api.token)
        assertEquals(listOf(Screen.Login), stack())
    }

    @Test fun signOutFromSettingsShowsLogin() {
        signIn(); launch()
        onActivity { it.go(Screen.Settings) }
        waitFor("রহিম উদ্দিন")                       // the account from `me`
        waitFor("২.৬ (২৬)")
        tap("লগআউট")
        waitFor("ইউজার আইডি (PPPoE)")
        assertNull(Api.token)
        assertEquals(listOf(Screen.Login), stack())
    }
}
