/*
 * The absolute BBC link starts a browser intent. The relative quiz link opens in the app: the
 * list's subtitle disappears and the page title shows.
 */
package com.lorriro.isp.customer

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FunTest : Harness() {
    @Test fun outsideLinkGoesToTheBrowserAndOurPageOpensInApp() {
        signIn(); launch("fun")
        tap("বিবিসি বাংলা")
        assertEquals("https://www.bbc.com/bengali", shadowOf(ctx as Application).nextStartedActivity.dataString)

        tap("আজকের কুইজ")
        gone("৫টি প্রশ্ন")
        waitFor("আজকের কুইজ")
    }
}
