/*
 * The backend's JSON client. get and post send the path relative to the API base, with the
 * bearer token kept in the "session" prefs, and return the reply's JSON object; any failure,
 * a refused reply or no network alike, is thrown as ApiException with a message fit to show.
 * The base is the provider's address unless the system property isp.api.base names another one
 * (the stand-in backend on this machine) or the remote config overrides it through setOverride.
 */
package com.lorriro.isp.customer

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiException(val code: Int, override val message: String) : Exception(message)

object Api {
    private var prefs: SharedPreferences? = null
    private var override: String? = null
    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

    val base: String get() = override ?: System.getProperty("isp.api.base") ?: "https://app.example/v2/api/app/v1/"

    fun init(ctx: Context) { prefs = ctx.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE) }

    var token: String?
        get() = prefs?.getString("token", null)
        set(v) { prefs?.edit()?.apply { if (v == null) remove("token") else putString("token", v) }?.apply() }

    val model: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    // A null clears the override, so the default base applies again.
    fun setOverride(u: String?) { override = u?.let { if (it.endsWith("/")) it else "$it/" } }

    suspend fun get(path: String): JSONObject = call(Request.Builder().url(base + path).get())

    suspend fun post(path: String, body: Map<String, String?> = emptyMap()): JSONObject =
        call(Request.Builder().url(base + path).post(JSONObject(body).toString().toRequestBody("application/json".toMediaType())))

    private suspend fun call(b: Request.Builder): JSONObject = withContext(Dispatchers.IO) {
        token?.let { b.header("Authorization", "Bearer $it") }
        try {
            http.newCall(b.build()).execute().use { r ->
                val j = runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrNull()
                if (!r.isSuccessful) throw ApiException(r.code, j?.optString("msg")?.ifEmpty { null } ?: "সার্ভারে সমস্যা হয়েছে (${bn(r.code)})")
                j ?: throw ApiException(r.code, "সার্ভারের উত্তর বোঝা যায়নি")
            }
        } catch (e: IOException) {
            throw ApiException(0, "ইন্টারনেট সংযোগ পাওয়া যাচ্ছে না — আবার চেষ্টা করুন")
        }
    }
}
