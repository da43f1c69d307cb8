/*
 * Runs a speed measurement: threads workers each loop one transfer through jobLoop until the
 * time is up or payload bytes have moved, while every quarter second the elapsed seconds and the
 * live rate go to the callers. The rate counts only what moved after the warm-up; an ApiException
 * from any worker ends the run and is thrown.
 */
package com.lorriro.isp.customer

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Megabits per second for bytes moved in secs. */
internal fun mbpsOf(bytes: Long, secs: Double): Double = if (secs <= 0) 0.0 else bytes * 8 / 1e6 / secs

internal suspend fun timed(
    threads: Int, seconds: Double, warmup: Double, payload: Long,
    onSecs: (Int) -> Unit, onLive: (Double) -> Unit,
    one: (AtomicLong, () -> Boolean) -> Unit
): Double = coroutineScope {
    val total = AtomicLong()
    val fatal = Ref.ObjectRef<ApiException?>()
    val ended = AtomicBoolean(false)
    val t0 = System.nanoTime()
    fun secs() = (System.nanoTime() - t0) / 1e9
    val stop = { ended.get() || fatal.element != null || secs() >= seconds || total.get() >= payload }
    val jobs = List(threads) { launch(Dispatchers.IO) { jobLoop(stop, one, total, fatal) } }
    var warmBytes = 0L; var warmAt = 0.0
    while (!stop()) {
        delay(250)
        val s = secs()
        if (warmAt == 0.0 && s >= warmup) { warmBytes = total.get(); warmAt = s }
        onSecs(s.toInt())
        if (warmAt > 0 && s > warmAt) onLive(mbpsOf(total.get() - warmBytes, s - warmAt))
    }
    val endBytes = total.get(); val endAt = secs()
    ended.set(true)
    jobs.joinAll()
    fatal.element?.let { throw it }
    mbpsOf(endBytes - warmBytes, endAt - warmAt)
}
