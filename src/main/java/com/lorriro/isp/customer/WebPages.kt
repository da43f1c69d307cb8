/*
 * Keeps in-app browsing on a single backend host. resolve turns relative paths into absolute URLs
 * on that host, passes through https URLs whose host matches, and returns null for anything else.
 * ours applies the same scheme and host check to link clicks. login copies the Api session token
 * into the WebView cookie store so pages open signed in, and it must run before a page loads.
 * logout empties that cookie store.
 */
package com.lorriro.isp.customer

import android.net.Uri
import android.webkit.CookieManager

/**
 * Opens backend web pages in-app: paths beginning with `/` are resolved against the backend
 * origin and loaded in a WebView pre-authenticated with the app's session cookie.
 */
object WebPages {

    /** Backend origin. */
    private val site: Uri get() = Uri.parse("https://portal.example/")

    /** Absolute URL to load, or null if it isn't ours (so the caller can hand it to the phone). */
    fun resolve(u: String): String? = when {
        // Gate on the backend host, not just https://, so no arbitrary https origin is loaded.
        u.startsWith("/") -> "${"https://portal.example/".trimEnd('/')}$u"
        // Only the host is compared: an https URL on any other host falls to null.
        u.startsWith("https://") && Uri.parse(u).host == site.host -> u
        else -> null
    }

    /** Is this URL an https URL on our backend? Only those load in the WebView. */
    fun ours(u: Uri): Boolean = u.scheme == "https" && u.host == site.host

    /**
     * Bridge the app session into the WebView: set the capp_token cookie on the backend domain
     * so its pages are already logged in.
     */
    fun login() {
        // Without a token no cookie is written, and existing cookies are left untouched.
        val token = Api.token ?: return
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // HttpOnly hides the token from page scripts, Secure limits it to https, and
            // SameSite=Strict keeps it off cross-site requests.
            setCookie("https://portal.example/", "capp_token=$token; Path=/; Secure; HttpOnly; SameSite=Strict")
            flush()
        }
    }

    /** Drop all cookies on sign-out. */
    fun logout() {
        // Any exception is discarded so sign-out still proceeds; the null callback means
        // completion is not reported.
        runCatching {
            CookieManager.getInstance().apply {
                removeAllCookies(null)
                flush()
            }
        }
    }
}
