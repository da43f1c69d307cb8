/*
 * Tracks one target's probe count and received times; loss is derived rather than stored.
 */
package com.lorriro.isp.customer

import java.util.Collections

/** একটি লক্ষ্য: পাঠানো probe-এর সংখ্যা, পাওয়া সময়গুলো আর তা থেকে হারানো probe-এর হিসাব */
class Tgt(val name:String, val role:String, val host:String, val dev:Boolean=false) {
    @Volatile var sent=0
    val times: MutableList<Double> = Collections.synchronizedList(mutableListOf<Double>())
    @Volatile var method="icmp"
    /**
     * Sent 5 with 3 times gives 2, and the result is never negative.
     */
    val lost: Int get() = (sent - times.size).coerceAtLeast(0)
}
