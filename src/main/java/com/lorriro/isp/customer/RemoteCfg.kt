/*
 * Holds the server's remote config as Compose-observable state. It warm-starts from a copy cached
 * in the session prefs and replaces that copy whenever a fetch succeeds. load should run before
 * refresh. The query methods read the remote sub-object and fall back to hiding nothing, no notice
 * and an empty menu when it is absent.
 */
package com.lorriro.isp.customer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/* Remote config fetched from the server: hidden features, maintenance notice,
   minimum version, helpline and menu entries. Cached in the session prefs. */
object RemoteCfg {
    /**
     * Because this is Compose state, screens that call the query methods recompose when refresh
     * swaps in a new config.
     */
    var cfg: JSONObject? by mutableStateOf(null)

    private fun sessionPrefs(ctx: Context) = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    // Warm-start from the cached copy before any network call.
    fun load(ctx: Context) {
        // Only fills an empty cfg, so a fetched copy is never overwritten; an unparsable cached
        // copy yields null.
        if (cfg == null) cfg = runCatching {
            sessionPrefs(ctx).getString("remote_cfg", null)?.let { JSONObject(it) }
        }.getOrNull()
    }

    suspend fun refresh(ctx: Context) {
        // A failed request or a non-object reply returns early and leaves cfg, prefs and override
        // untouched.
        val fresh = runCatching { Api.get("config") }.getOrNull() ?: return
        cfg = fresh
        sessionPrefs(ctx).edit().putString("remote_cfg", fresh.toString()).apply()
        // Only an https API base from the config overrides the default one.
        val remote = fresh.optJSONObject("remote")
        Api.setOverride(remote?.optString("api_base")?.takeIf { it.startsWith("https://") && it != "null" })
    }

    private val remote get() = cfg?.optJSONObject("remote")

    fun hidden(f: String): Boolean = remote?.optJSONArray("hide")
        ?.let { arr -> (0 until arr.length()).any { arr.optString(it) == f } } ?: false

    val maintenance: JSONObject? get() {
        val m = remote?.optJSONObject("maintenance") ?: return null
        return if (m.optBoolean("on")) m else null
    }

    val needUpdate: Boolean get() {
        val min = cfg?.optInt("min_version", 1) ?: 1
        // A missing config or missing key counts as 1, so the result is false.
        return min > BuildConfig.VERSION_CODE
    }

    val helpline: String? get() {
        val h = cfg?.optString("helpline")
        return if (!h.isNullOrEmpty() && h != "null") h else null
    }

    val menu: List<JSONObject> get() {
        val arr = remote?.optJSONArray("menu") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }
}

/*
 * Renders the screens and menu that a remote configuration controls: a maintenance screen whose
 * texts come from a JSON object, a forced-update screen, and a menu built from JSON items. Each
 * composable reads RemoteCfg or Updater state while it composes, and hands every user action back
 * to MainActivity. runMenu turns a menu item's action and url into navigation, a tab switch, a
 * call or an external link. Both state screens offer a recheck button, so the user can leave them
 * once the remote state changes.
 */
// ── Maintenance state screen ──────────────────────────────────────────
@Composable
fun MaintenanceScreen(act: MainActivity, m: JSONObject) {
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconTile(XIc.tools, S.areaSoft, S.area, size = 76)
        Spacer(Modifier.height(18.dp))
        // optString yields an empty string for a missing key, so ifEmpty supplies the Bengali
        // fallback for both a missing and a blank title; the body text below works the same way.
        Text2(m.optString("title").ifEmpty { "কিছুক্ষণের জন্য অ্যাপ বন্ধ" }, 22, FontWeight.ExtraBold, C.ink)
        Spacer(Modifier.height(8.dp))
        Text2(m.optString("text").ifEmpty { "আমরা কাজ করছি — একটু পরে আবার খুলুন।" }, 15, FontWeight.Normal, C.muted)
        Spacer(Modifier.height(22.dp))
        // The helpline is copied into a local value so the click lambda captures a checked
        // non-null value, and the call button appears only when one is configured.
        val hl = RemoteCfg.helpline
        if (hl != null) {
            PrimaryButton("হেল্পলাইনে কল করুন", onClick = { act.call(hl) })
            Spacer(Modifier.height(10.dp))
        }
        SecondaryButton("আবার দেখুন", onClick = { act.recheckRemote() })
    }
}

// ── Force-update state screen ──
@Composable
fun NeedUpdateScreen(act: MainActivity) {
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconTile(Ic.download, size = 76)
        Spacer(Modifier.height(18.dp))
        Text2("অ্যাপটা আপডেট করতে হবে", 22, FontWeight.ExtraBold, C.ink)
        Spacer(Modifier.height(8.dp))
        Text2("এই ভার্সনে কিছু কাজ আর চলবে না। আপডেট করলে আপনার লগইন ও সেটিং থাকবে।", 15, FontWeight.Normal, C.muted)
        Spacer(Modifier.height(22.dp))
        // The label is chosen when the screen composes, and only the exact state "downloading"
        // switches it to the progress text.
        val label = if (Updater.state == "downloading") "নামানো হচ্ছে…" else "আপডেট করুন"
        // The build flag BuildConfig.SELF_UPDATE picks between the in-app update and a market URI
        // for this package.
        PrimaryButton(label, onClick = {
            if (BuildConfig.SELF_UPDATE) act.startSelfUpdate()
            else act.open("market://details?id=com.lorriro.isp.customer")
        })
        Spacer(Modifier.height(10.dp))
        SecondaryButton("আবার দেখুন", onClick = { act.recheckRemote() })
    }
}

// ── Remote-configured menu ────────
@Composable
fun RemoteMenu(act: MainActivity) {
    val items = RemoteCfg.menu
    // With no items the whole card is skipped, its header included.
    if (items.isEmpty()) return
    Card {
        Text2("আরও", 15, FontWeight.ExtraBold, C.ink, TextAlign.Start)
        for (it in items) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { runMenu(act, it) }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon follows the menu action; unknown actions get the server glyph.
                when (it.optString("action")) {
                    "screen" -> IconTile(Ic.next, size = 38)
                    "tab" -> IconTile(Ic.next, size = 38)
                    "call" -> IconTile(Ic.phone, size = 38)
                    "page" -> IconTile(Ic.play, size = 38)
                    else -> IconTile(Ic.server, size = 38)
                }
                // Weight 1f lets the title take all the width left between the icon tile and the
                // trailing arrow.
                Text(it.optString("title"), Modifier.weight(1f).padding(start = 12.dp), fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                Icon(Ic.next, null, tint = Color(0xFF94A3B8))
            }
        }
    }
}

// Menu actions: screens map to existing routes; pages resolve only through
// WebPages; any other https url is opened externally.
fun runMenu(act: MainActivity, m: JSONObject) {
    // The url field means something different for each action: a route key, a page slug, a tab
    // index, a number to call, or an external link.
    val url = m.optString("url")
    when (m.optString("action")) {
        "screen" -> when (url) {
            "fix" -> act.go(Screen.Fix(null)); "feed" -> act.go(Screen.Feed)
            "speed" -> act.go(Screen.Speed); "meter" -> act.go(Screen.Meter)
            "check" -> act.go(Screen.Check); "devices" -> act.go(Screen.Devices)
            "remote" -> act.go(Screen.Remote)
        }
        "page" -> {
            // Unknown slugs resolve to null and are ignored.
            WebPages.resolve(url)?.let { resolved ->
                act.go(Screen.Web(resolved, m.optString("title")))
            }
        }
        "tab" -> url.toIntOrNull()?.let { act.tab(it.coerceIn(0, 4)) }
        "call" -> act.call(url)
        else -> if (url.startsWith("https://")) act.open(url) // https only
    }
}

/**
 * Text2 always fills the width and centres text by default, with line height 1.5 times the font
 * size, so size 22 gives 33sp.
 */
@Composable
private fun Text2(text: String, size: Int, weight: FontWeight, color: Color, align: TextAlign = TextAlign.Center) =
    Text(text, fontSize = size.sp, fontWeight = weight, color = color, textAlign = align, lineHeight = (size * 1.5).sp, modifier = Modifier.fillMaxWidth())
