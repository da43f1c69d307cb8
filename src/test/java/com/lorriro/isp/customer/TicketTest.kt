/*
 * Drives the customer app's ticket screens with Compose UI test nodes found by their Bengali text,
 * on top of the Harness sign-in, launch and backend helpers. The four private helpers wrap node
 * lookup. `button` finds a clickable node. `press` and `star` click and then wait for the UI to
 * settle. `type` enters text into an editable field found by part of its label. Each test follows
 * one path: opening a ticket and finding it again on Support and Home, how the form builds the
 * details text, an unknown kind refused by the server, and rating a resolved ticket once.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Test

class TicketTest : Harness() {
    /**
     * hasText matches the whole text by default, and hasClickAction leaves out any plain label
     * that shows the same words.
     */
    private fun button(text: String) = ui.onNode(hasText(text) and hasClickAction())
    /**
     * Scrolls before clicking because the node may lie outside the visible part of a scrolling
     * screen.
     */
    private fun press(text: String) { button(text).performScrollTo().performClick(); ui.waitForIdle() }
    private fun type(label: String, s: String) =
        ui.onNode(hasText(label, substring = true) and hasSetTextAction()).performScrollTo().performTextInput(s)
    /**
     * Counts empty stars from 0, so star(3) clicks the fourth one, which the rating test checks as
     * "★★★★☆".
     */
    private fun star(i: Int) { ui.onAllNodesWithText("☆")[i].performScrollTo().performClick(); ui.waitForIdle() }

    @Test fun newTicketShowsAndIsListedOnSupport() {
        signIn(); launch("support")
        tap("নতুন টিকিট খুলুন")
        waitFor("রাউটার/WiFi")
        button("টিকিট পাঠান").assertIsNotEnabled()                 // no kind yet
        tap("রাউটার/WiFi")
        button("টিকিট পাঠান").assertIsEnabled()
        type("বিস্তারিত", "আলো জ্বলছে না")
        press("টিকিট পাঠান")
        // The subject shown joins the kind label and the details text with a dash, and the number
        // is shown in Bengali digits.
        waitFor("টিকিট #১০২"); waitFor("রাউটার/WiFi — আলো জ্বলছে না")
        ui.onAllNodesWithText("রেটিং পাঠান").assertCountEquals(0)   // open: nothing to rate yet
        onActivity { it.back() }
        tap("রাউটার/WiFi — আলো জ্বলছে না")                         // listed on Support, opens again
        waitFor("টিকিট #১০২")
        onActivity { it.tab(0) }
        waitFor("রাউটার/WiFi — আলো জ্বলছে না")                      // and on Home's MyTicketsCard
    }

    @Test fun theFormJoinsItsFieldsIntoOneTextAndKeepsOnlyPhoneDigits() {
        signIn(); launch("support")
        waitFor("নতুন টিকিট খুলুন")
        // Opens the form with a headline and a kind already set, so no kind is tapped here.
        onActivity { it.go(Screen.NewTicket(headline = "নেট ধীর", kind = "slow")) }
        waitFor("সাথে যাবে")
        // The spaces around this text must not reach the saved details.
        type("বিস্তারিত", " রাতে খুব ধীর ")
        type("কবে থেকে", "গতকাল")
        // Only the digits are expected to be kept: "017-1234 5678x" becomes 01712345678.
        type("যোগাযোগ নম্বর", "017-1234 5678x")
        press("টিকিট পাঠান")
        waitFor("টিকিট #১০২")
        // Reads the stored ticket straight from the backend as rahim01; `.second` is the JSON body
        // of the reply.
        val t = backend.call("GET", "tickets/102", token = backend.tokenFor("rahim01")).second
        // Expected order is headline, trimmed details, then the "since" and "contact" lines, each
        // on its own line.
        org.junit.Assert.assertEquals("নেট ধীর\nরাতে খুব ধীর\nকবে থেকে: গতকাল\nযোগাযোগ: 01712345678", t.getString("details"))
        org.junit.Assert.assertTrue(t.isNull("report_id"))
    }

    @Test fun unknownKindIsRefusedWithItsMessage() {
        signIn(); launch("support")
        waitFor("নতুন টিকিট খুলুন")
        // The test expects the refusal message, so the unknown kind must reach the server rather
        // than be stopped in the form.
        onActivity { it.go(Screen.NewTicket(kind = "tv")) }
        waitFor("রাউটার/WiFi")
        press("টিকিট পাঠান")
        waitFor("এই ধরনের সমস্যা চেনা যায়নি")
    }

    @Test fun resolvedTicketTakesOneRating() {
        signIn(); launch("ticket")
        tap("স্লো — সন্ধ্যায় গতি কমে যায়")
        waitFor("লাইন ঠিক করা হয়েছে")                              // the office's reply
        // Gives four stars.
        star(3)
        type("আরও কিছু বলতে চান", "ভালো কাজ")
        press("রেটিং পাঠান")
        waitFor("ধন্যবাদ! আপনার মতামত পাঠানো হয়েছে"); waitFor("★★★★☆")
        // After a successful rating, the send button is no longer on screen.
        gone("রেটিং পাঠান")
        onActivity { it.back() }
        tap("স্লো — সন্ধ্যায় গতি কমে যায়")                          // the stored rating, no form
        waitFor("ভালো কাজ"); waitFor("★★★★☆")
        ui.onAllNodesWithText("রেটিং পাঠান").assertCountEquals(0)
    }

    @Test fun aSecondRatingIsRefused() {
        signIn(); launch()
        onActivity { it.go(Screen.Ticket(101)) }
        waitFor("কেমন সমাধান পেলেন?")
        // rated meanwhile from another phone
        backend.call("POST", "tickets/101/rate", JSONObject().put("stars", "5"), backend.tokenFor("rahim01"))
        star(4)
        press("রেটিং পাঠান")
        waitFor("এই টিকিটে আগেই রেটিং দেওয়া হয়েছে")
        // The refusal must leave the form usable, with its send button still enabled.
        button("রেটিং পাঠান").assertIsEnabled()
    }
}
