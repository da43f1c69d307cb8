/*
 * Unit-tests the network rules without the UI, under plain Robolectric: channel numbers from
 * frequencies, the rating of nearby access points against the phone's own, router ping sampling,
 * address order by last octet, and the timed transfer-rate helper. Nearby rating runs on
 * connection info and scan results set on the shadow WifiManager. Sampling pings loopback, which
 * answers, and a name under .invalid, which cannot resolve.
 */
package com.lorriro.isp.customer

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun channelsAndNearbyLevels() {
        // Worked values: 2412 and 2437 give channels 1 and 6, 2472 gives 13, 2484 gives 14, 5180
        // and 5745 give 36 and 149, 5955 in the 6 GHz band gives 1, and 900, outside every band,
        // gives 0.
        assertEquals(listOf(1, 6, 13, 14, 36, 149, 1, 0), listOf(2412, 2437, 2472, 2484, 5180, 5745, 5955, 900).map { Diagnose.chan(it) })
        setWifi(ctx, -50, freq = 2437)   // my AP on channel 6
        fun ap(ssid: String, bssid: String, freq: Int, level: Int) = ScanResult().apply { SSID = ssid; BSSID = bssid; frequency = freq; this.level = level }
        shadowOf(ctx.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ap("Rahim-Home", "aa:bb:cc:00:00:01", 2437, -50),   // mine
            ap("Same", "02:00:00:00:00:01", 2437, -60),          // same channel, strong
            ap("Beside", "02:00:00:00:00:02", 2427, -75),        // channel 4 overlaps, middling
            ap("Far", "02:00:00:00:00:03", 2462, -45)))          // channel 11 does not overlap
        val j = Diagnose.rateNearby(ctx)
        val levels = (0 until j.getJSONArray("nearby").length()).map { j.getJSONArray("nearby").getJSONObject(it) }
            .associate { it.getString("ssid") to it.getString("level") }
        assertEquals(mapOf("Rahim-Home" to "self", "Same" to "red", "Beside" to "orange", "Far" to "green"), levels)
        assertEquals(1, j.getInt("crowd_red")); assertEquals(1, j.getInt("crowd_orange")); assertEquals(1, j.getInt("same_channel"))
        assertEquals(1, j.getInt("best_channel"))   // channel 1 carries only the middling neighbour
    }

    @Test fun sampleRouterLossJitterAndWiredFlag() = runBlocking {
        val up = sampleRouter("127.0.0.1", mutableStateOf(10.0))
        // Loss is a percentage: 0 when every ping answers and 100 when none does, as the
        // unreachable case checks.
        assertEquals(0, up.loss); assertTrue(up.avg!! < 13 && up.jitter!! >= 0); assertEquals(true, up.wired)
        assertNull(sampleRouter("127.0.0.1", mutableStateOf(null)).wired)   // no router time, no flag
        val down = sampleRouter("nohost.invalid", mutableStateOf(10.0))      // never answers; pings nothing
        assertEquals(100, down.loss); assertNull(down.avg); assertNull(down.jitter); assertNull(down.wired)
    }

    @Test fun lastOctetOrder() {
        assertEquals(listOf("10.0.0.3", "10.0.0.20", "10.0.0.100"),
            listOf("10.0.0.100", "10.0.0.3", "10.0.0.20").sortedWith(LastOctetComparator()))
    }

    @Test fun timedRateSkipsWarmupAndStopsOnApiError() = runBlocking {
        // 10 MB at once inside the warm-up, then 12,500 bytes every 100 ms = 1 Mbps.
        val burst = AtomicBoolean(true); var lives = 0
        // The block adds to a shared counter until stop() turns true. The 10 MB burst falls inside
        // the warm-up and must not count. That leaves 12,500 bytes per 100 ms, which is 125,000
        // bytes or 1,000,000 bits a second, about 1 Mbps. The hook that increments lives must fire
        // at least once.
        val rate = timed(1, 2.0, 0.5, Long.MAX_VALUE, {}, { lives++ }) { total, stop ->
            if (burst.getAndSet(false)) total.addAndGet(10_000_000)
            while (!stop()) { total.addAndGet(12_500); Thread.sleep(100) }
        }
        assertTrue("rate $rate", rate in 0.7..1.2); assertTrue(lives > 0)
        // An ApiException thrown inside the block comes out of timed with its code unchanged.
        val e = runCatching { timed(2, 5.0, 0.5, Long.MAX_VALUE, {}, {}) { _, _ -> throw ApiException(429, "later") } }.exceptionOrNull()
        assertEquals(429, (e as ApiException).code)
    }
}
