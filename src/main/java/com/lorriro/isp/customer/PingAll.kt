/*
 * Pings all targets concurrently and collects their JSON results.
 */
package com.lorriro.isp.customer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

private suspend fun pingAll(scope: CoroutineScope, targets: List<Triple<String,String,Int>>): List<JSONObject> {
    // awaitAll keeps the input order and fails if any ping fails.
    return targets.map { (name,host,port) ->
        scope.async { pingTarget(host,port,name) }
    }.awaitAll()
}
