package com.lorriro.isp.customer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Sample every found device in parallel.
internal suspend fun CoroutineScope.sampleAll(found: List<String>, routerMs: MutableState<Double?>): List<Dev> =
	found.map { ip -> async(Dispatchers.IO) { sampleRouter(ip, routerMs) } }.awaitAll()
