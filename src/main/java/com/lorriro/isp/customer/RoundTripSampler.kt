/*
 * Collects up to four gateway ping times, one after another.
 */
package com.lorriro.isp.customer

// Take 4 quick round-trip samples to the gateway.
internal suspend fun sampleRoundTrips(gw: String) = buildList {
	// Lost pings are skipped, so the list may hold 0–4 entries.
	repeat(4) { pingOnce(gw)?.let { add(it) } }
}
