package com.lorriro.isp.customer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

// Reverse DNS + ping average + jitter + loss for one device, plus a flag comparing it with the router's latency.
internal suspend fun sampleRouter(ip: String, routerMs: MutableState<Double?>): Dev {
	// The name lookup is capped at 1500 ms, and a timeout yields null.
	val name = withTimeoutOrNull(1500) { reverseDnsName(ip) }
	val samples = mutableListOf<Double>()
	// Eight pings are spaced 150 ms apart, and lost replies are simply not recorded.
	repeat(8) { pingOnce(ip)?.let(samples::add); delay(150) }
	// An empty list averages to NaN, so no replies gives null.
	val avg = samples.average().takeIf { samples.isNotEmpty() }
	val jit = samples
		.zipWithNext { a, b -> abs(a - b) }
		.average()
		.takeIf { samples.size > 1 }
	val upMs = routerMs.value
	// For example, with the router at 10 ms the device is flagged when avg ≤ 13 and jitter ≤ 9.
	val contention = if (avg == null || upMs == null) null
		else avg <= upMs + 3 && (jit ?: 0.0) <= upMs * 0.6 + 3
	// Loss uses integer percent, so 6 replies gives 2*100/8 = 25.
	return Dev(ip, name, avg, jit, (8 - samples.size) * 100 / 8, contention)
}
