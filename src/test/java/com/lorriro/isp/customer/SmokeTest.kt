package com.lorriro.isp.customer

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

class SmokeTest : Harness() {
    @Test fun signedIn() {
        signIn(); launch()
        ui.waitForIdle()
        println(ui.onRoot(useUnmergedTree = true).printToString())
        waitFor("আমার টিকিট")
    }
}
