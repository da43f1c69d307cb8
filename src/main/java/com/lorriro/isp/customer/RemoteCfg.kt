/*
 * Holds the server's remote config as Compose-observable state. It warm-starts from a copy cached
 * in the session prefs and replaces that copy whenever a fetch succeeds. load should run before
 * refresh. The query methods read the remote sub-object and fall back to hiding nothing, no notice
 * and an empty menu when it is absent.
 */
package com.lorriro.isp.customer

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/* Remote config fetched from the server: hidden features, maintenance notice,
   minimum version, helpline and menu entries. Cached in the session prefs. */
object RemoteCfg {
    /**
     * Because this is Compose state, screens that call the query methods recompose when refresh
     * swaps in a new config.
     */
    var cfg: org.json.JSONObject? by mutableStateOf(null)

    private fun sessionPrefs(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    // Warm-start from the cached copy before any network call.
    fun load(ctx: Context) {
        // Only fills an empty cfg, so a fetched copy is never overwritten; an unparsable cached
        // copy yields null.
        if (cfg == null) cfg = runCatching {
            sessionPrefs(ctx).getString("remote_cfg", null)?.let { org.json.JSONObject(it) }
        }.getOrNull()
    }

    suspend fun refresh(ctx: Context) {
        // A failed request or a non-object reply returns early and leaves cfg, prefs and override
        // untouched.
        val fresh = runCatching { Api.get("config") as org.json.JSONObject }.getOrNull() ?: return
        cfg = fresh
        sessionPrefs(ctx).edit().putString("remote_cfg", fresh.toString()).apply()
        // Only an https API base from the config overrides the default one.
        val tv = fresh.optJSONObject("remote")
        Api.setOverride(tv?.optString("api_base")?.takeIf { it.startsWith("https://") && it != "null" })
    }

    private val remote get() = cfg?.optJSONObject("remote")

    fun hidden(f: String): Boolean = remote?.optJSONArray("hide")
        ?.let { arr -> (0 until arr.length()).any { arr.optString(it) == f } } ?: false

    fun getMaintenance(): org.json.JSONObject? {
        val m = remote?.optJSONObject("maintenance") ?: return null
        return if (m.optBoolean("on")) m else null
    }

    fun getNeedUpdate(): Boolean {
        val min = cfg?.optInt("min_version", 1) ?: 1
        // A missing config or missing key counts as 1, so the result is false.
        return min > 26
    }

    fun getHelpline(): String? {
        val h = cfg?.optString("helpline")
        return if (!h.isNullOrEmpty() && h != "null") h else null
    }

    fun getMenu(): List<org.json.JSONObject> {
        val arr = remote?.optJSONArray("menu") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }
}
