/*
 * Sets Robolectric's shadow connectivity and WiFi managers so the meter screen sees a connected
 * WiFi network, then checks what the screen shows. onWifi marks the active network as WiFi, routes
 * it through a gateway and fills in the connection info through setWifi. setWifi can be called
 * again while the screen is open to change the signal strength. grantLocation grants both location
 * permissions; the second test leaves it out to reach the permission prompt.
 */
package com.lorriro.isp.customer

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiManager
import java.net.InetAddress
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/** Puts the phone on WiFi (shadows) with its default route through gw, a loopback address. */
fun onWifi(ctx: Context, gw: String = "127.0.0.1", rssi: Int = -55) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    // A RouteInfo built from only an address is a default route through that gateway, so the
    // screen's router pings go to loopback and get answered.
    shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addRoute(RouteInfo(InetAddress.getByName(gw))) })
    setWifi(ctx, rssi)
}

fun setWifi(ctx: Context, rssi: Int, freq: Int = 5180) {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).apply { setSSID("Rahim-Home"); setBSSID("aa:bb:cc:00:00:01"); setRssi(rssi); setFrequency(freq); setLinkSpeed(433) }
    shadowOf(ctx.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}

fun grantLocation(ctx: Context) =
    shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

class MeterTest : Harness() {
    @Test fun onWifiShowsZoneAndRouterPingEverySecond() {
        grantLocation(ctx); onWifi(ctx, rssi = -55)
        signIn(); launch()
        onActivity { it.go(Screen.Meter) }
        waitFor("সিগন্যাল জোরালো"); waitFor("Rahim-Home"); waitFor("৪৩৩ Mbps")
        waitFor(" ms")   // the router's ping time, measured on loopback
        setWifi(ctx, -80)
        waitFor("দুর্বল"); gone("সিগন্যাল জোরালো")
    }

    @Test fun offWifiAndNoLocation() {
        signIn(); launch()
        onActivity { it.go(Screen.Meter) }
        waitFor("ফোন এখন WiFi-তে নেই")
        waitFor("লোকেশনের অনুমতি চায়"); waitFor("অনুমতি দিন")
    }
}
