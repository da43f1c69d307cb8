package com.lorriro.isp.customer

import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Calls one repeatedly with the shared counter until stop() is true; an ApiException is stored in
 * fatal and ends the loop, and other exceptions wait 200 ms before a retry unless stopping.
 */
internal suspend fun jobLoop(
    stop: () -> Boolean,
    one: (AtomicLong, () -> Boolean) -> Unit,
    total: AtomicLong,
    fatal: Ref.ObjectRef<ApiException?>
) {
    while (!stop()) {
        try { one(total, stop) }
        catch (e: ApiException) { fatal.element = e; break }
        catch (e: Exception) { if (!stop()) delay(200) }
    }
}
