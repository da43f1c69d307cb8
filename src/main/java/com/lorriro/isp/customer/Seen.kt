/*
 * The newest feed "at" the user has seen, kept in the session prefs; the bell is marked while the
 * feed holds anything newer.
 */
package com.lorriro.isp.customer

import android.content.Context

object Seen {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
    fun get(ctx: Context): String = prefs(ctx).getString("feed_seen", "") ?: ""
    fun set(ctx: Context, at: String) { prefs(ctx).edit().putString("feed_seen", at).apply() }
}
