/*
 * Tests the remote support flow end to end: the backend's ask, the customer's answer on screen,
 * and RemoteAgentService started with the accepted session's agent token and relay URL. It also
 * checks the session state the backend records. Robolectric does not run started services, so
 * runService takes the next started intent and drives the start command. It reuses a controller
 * when the same instance must receive a later stop. onWifi registers network 77 as WiFi with a
 * default route through wlan0, and validated decides whether that network counts as having
 * internet. NetworkDns is installed as a shadow for every test here. RouterHost and Relay run
 * locally and are stopped in finally blocks.
 */
package com.lorriro.isp.customer

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.NetworkDns
import stubs.Relay
import stubs.RouterHost

@Config(shadows = [NetworkDns::class])
class RemoteTest : Harness() {
    private val app get() = ctx as Application

    /** The phone on the home WiFi whose router is the stand-in at gateway. */
    private fun onWifi(gateway: String, validated: Boolean = true) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val net = ShadowNetwork.newInstance(77)
        shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            // Leaving out the validated capability is how the WiFi without internet is set up for
            // the cellular-request test.
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI); if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply {
            interfaceName = "wlan0"; addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), "wlan0"))
        })
    }

    /** What Android does with startForegroundService / startService: runs the service with that intent. */
    private fun runService(controller: ServiceController<RemoteAgentService>? = null): ServiceController<RemoteAgentService> {
        val i = shadowOf(app).nextStartedService
        // With no controller passed, a new service is built from the intent. withIntent swaps in
        // the latest intent, so a reused controller also sees the newest start.
        val c = controller ?: Robolectric.buildService(RemoteAgentService::class.java, i).create()
        c.withIntent(i).startCommand(0, 1)
        return c
    }

    /** The customer accepts a fresh ask and the agent starts with what the backend hands back. */
    private fun startAgent(): Pair<String, ServiceController<RemoteAgentService>> {
        val sid = backend.askRemote("rahim01")
        signIn()
        val token = backend.call("POST", "remote/$sid/accept", token = backend.tokenFor("rahim01")).second
        // The expiry is set a minute ahead so the session is still live for the rest of the test.
        RemoteAgentService.start(ctx, sid, token.getString("agent_token"), token.getString("relay_url"), System.currentTimeMillis() + 60_000)
        return sid to runService()
    }

    private fun until(ms: Long = 10_000, f: () -> Boolean) = ui.waitUntil(ms) { f() }

    @Test fun acceptRunsTheAgentThroughTheRelayToTheRouterUntilStopped() {
        val router = RouterHost().start()
        val relay = Relay(backend).start()
        try {
            onWifi(router.gateway)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val sid = backend.askRemote("rahim01", staff = "তানভীর")
            signIn(); launch()
            waitFor("তানভীর চাইছেন")
            tap("অনুমতি দিন")
            // Tapping accept only requests the start, so the test waits until the service intent
            // has been recorded.
            until { shadowOf(app).peekNextStartedService() != null }
            val agent = runService()
            assertEquals(router.gateway, relay.awaitHello(15_000)!!.getString("gateway"))
            waitFor("সংযোগ চালু আছে")
            val page = relay.request(80, "GET", "/")
            assertEquals(200, page.getInt("status")); assertTrue(Relay.bodyText(page).contains("Home Router"))
            // A request to port 22 comes back as an err message, while the request to port 80
            // reached the router's page.
            assertEquals("err", relay.request(22, "GET", "/").getString("type"))
            tap("এখনই বন্ধ করুন")
            // The stop tap starts the same service again, so the existing controller takes that
            // intent.
            runService(agent)
            until { backend.sessionState(sid) == "stopped" }
            assertFalse(RemoteState.running)
            until { relay.stopped }
        } finally { relay.stop(); router.stop() }
    }

    @Test fun denyEndsTheAskAndAnAnswerTooLateShowsTheBackendsMessage() {
        val sid = backend.askRemote("rahim01")
        signIn(); launch()
        tap("না, দেব না")
        until { backend.sessionState(sid) == "denied" }
        gone("না, দেব না")
        val late = backend.askRemote("rahim01", staff = "রুবেল")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onActivity { it.go(Screen.Remote) }
        waitFor("রুবেল চাইছেন")
        // The ask is denied on the backend while the screen still offers it, so accepting fails
        // and shows the backend's message.
        backend.call("POST", "remote/$late/deny", token = backend.tokenFor("rahim01"))
        tap("অনুমতি দিন")
        waitFor("অনুরোধের সময় শেষ হয়ে গেছে")
    }

    @Test fun relayEndsOrReconnectsTheSessionByHowItCloses() {
        val relay = Relay(backend).start()
        try {
            onWifi("192.168.77.1")
            startAgent()
            relay.awaitHello(15_000)
            // Close code 1001 leads to reconnecting, while the later 4000 ends the session with
            // status ended.
            relay.closeWith(1001)
            until { RemoteState.status == "reconnecting" }
            // The first retry waits 2 s, then connects again.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            // count = 2 waits for a second hello, which shows that the agent really connected
            // again.
            assertTrue(relay.awaitHello(15_000, count = 2) != null)
            relay.closeWith(4000)
            until { !RemoteState.running }
            assertEquals("ended", RemoteState.status)
        } finally { relay.stop() }
    }

    @Test fun aWifiWithoutInternetHoldsOneCellularRequestAcrossReconnects() {
        onWifi("192.168.77.1", validated = false)
        val agent = startAgent().second
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        assertEquals(2, cm.networkCallbacks.size) // netWatch and the cellular request
        // A network appears before the cellular one is granted: netWatch connects again.
        val watch = RemoteAgentService::class.java.getDeclaredField("netWatch").apply { isAccessible = true }.get(agent.get()) as ConnectivityManager.NetworkCallback
        watch.onAvailable(ShadowNetwork.newInstance(78))
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        // There are still two callbacks after the reconnect: the cellular request is kept and not
        // filed a second time.
        assertEquals(2, cm.networkCallbacks.size)
    }

    @Test fun aSessionTheSystemDestroysIsReportedStopped() {
        val (sid, agent) = startAgent()
        // Destroying the service without any stop request still gets the session reported as
        // stopped to the backend.
        agent.destroy()
        until { backend.sessionState(sid) == "stopped" }
    }

    @Test fun onlyPrivateGatewaysCount() {
        val isPrivate = RemoteAgentService::class.java.getDeclaredMethod("isPrivate", String::class.java).apply { isAccessible = true }
        val svc = RemoteAgentService()
        // The true cases span 10/8, 172.16/12, 192.168/16 and 100.64/10. The false cases sit just
        // past those edges, plus a public address, an IPv6 link-local address and an address with
        // three parts.
        listOf("10.0.0.1", "172.16.0.1", "172.31.255.1", "192.168.1.1", "100.64.0.1", "100.127.0.1").forEach { assertTrue(it, isPrivate.invoke(svc, it) as Boolean) }
        listOf("172.32.0.1", "8.8.8.8", "100.128.0.1", "192.169.0.1", "fe80::1", "10.0.0").forEach { assertFalse(it, isPrivate.invoke(svc, it) as Boolean) }
    }
}
