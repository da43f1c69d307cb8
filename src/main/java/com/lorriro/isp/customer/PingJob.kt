/*
 * Hands one target's timed ping, with both parsing patterns, to runPing.
 */
package com.lorriro.isp.customer

private suspend fun pingJob(t: Tgt, seconds: Int, seqRe: Regex, sumRe: Regex) {
    runPing(seconds, seqRe, sumRe, t)
}
