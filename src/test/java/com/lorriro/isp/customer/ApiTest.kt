/*
 * Checks Api against the in-process Backend. Refused replies and a stopped server become
 * ApiException codes and messages. An http api_base is ignored and an https one is taken. A config
 * cached in the session prefs applies at launch.
 */
package com.lorriro.isp.customer

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.onAllNodesWithText

class ApiTest : Harness() {
    /**
     * Returns what f threw. If f succeeds or throws another type, the cast fails, so the test
     * fails too.
     */
    private fun fails(f: suspend () -> Unit): ApiException =
        runCatching { runBlocking { f() } }.exceptionOrNull() as ApiException

    @Test fun refusedRepliesBecomeApiExceptionsWithTheirMessage() {
        Api.init(ctx)
        // No token is stored yet, so Backend's authed check answers 401 with its sign-in message.
        val e = fails { Api.get("tickets") }
        assertEquals(401, e.code); assertEquals("আবার লগইন করুন", e.message)
        signIn()
        assertEquals("এই ধরনের সমস্যা চেনা যায়নি", fails { Api.post("tickets", mapOf("kind" to "zzz")) }.message)
        assertTrue(runBlocking { Api.get("tickets") }.has("items"))
        backend.stop()
        // A stopped server gives no HTTP status, and the client reports code 0.
        assertEquals(0, fails { Api.get("tickets") }.code)
    }

    @Test fun onlyAnHttpsApiBaseFromTheConfigOverridesTheBackend() {
        Api.init(ctx)
        backend.admin("config", org.json.JSONObject().put("remote", org.json.JSONObject().put("api_base", "http://elsewhere.example/")))
        runBlocking { RemoteCfg.refresh(ctx) }
        // The http address was not taken, so the base stays where the harness pointed it.
        assertEquals(backend.base, Api.base)
        backend.admin("config", org.json.JSONObject().put("remote", org.json.JSONObject().put("api_base", "https://api.elsewhere.example/v3")))
        runBlocking { RemoteCfg.refresh(ctx) }
        // The base gains a trailing slash, while the cached JSON below keeps the address as sent.
        assertEquals("https://api.elsewhere.example/v3/", Api.base)
        assertEquals("https://api.elsewhere.example/v3", ctx.getSharedPreferences("session", 0).getString("remote_cfg", "")!!.let { org.json.JSONObject(it).getJSONObject("remote").getString("api_base") })
    }

    @Test fun theCachedConfigAppliesAtStartWhileTheBackendIsUnreachable() {
        ctx.getSharedPreferences("session", 0).edit().putString("remote_cfg", """{"remote":{"hide":["fun"]}}""").commit()
        // The backend is down before launch, so only the cached config can hide the fun entry.
        signIn(); backend.stop(); launch()
        waitFor("সাপোর্ট")
        assertTrue(ui.onAllNodesWithText("বিনোদন").fetchSemanticsNodes().isEmpty())
    }
}
