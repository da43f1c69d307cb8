package com.lorriro.isp.customer

import org.junit.Test

class DevicesTest : Harness() {
    @Test fun loopbackRouterListsItsHosts() {
        onWifi(ctx, gw = "127.0.0.1")
        signIn(); launch()
        onActivity { it.go(Screen.Devices) }
        waitFor("টি ডিভাইস সাড়া দিয়েছে", 180_000)
        waitFor("127.0.0.2"); waitFor("127.0.0.3"); waitFor("গড়"); waitFor("ড্রপ ০%")
    }

    @Test fun noRouterWithoutNetwork() {
        signIn(); launch()
        onActivity { it.go(Screen.Devices) }
        waitFor("ফোন এখন রাউটারের কোনো নেটওয়ার্কে নেই")
    }
}
