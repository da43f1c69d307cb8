/*
 * Shows a top bar, a progress bar while a page loads, and a WebView filling the rest of the
 * screen. The WebView is built once in the AndroidView factory, after WebPages.login has set the
 * session cookie. Its clients write load progress and back-history state into remembered Compose
 * state, which drives the progress bar and the BackHandler. Links that WebPages.ours rejects go to
 * act.open instead of loading in place, and the view is destroyed when the AndroidView is
 * released.
 */
package com.lorriro.isp.customer

import android.annotation.SuppressLint
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** A full-screen WebView under a top bar, with a load progress bar. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebScreen(act: MainActivity, url: String, title: String) {
    // Holds the latest percentage from onProgressChanged; both 0 and 100 hide the bar.
    var progress by remember { mutableIntStateOf(0) }
    // Stays null until the factory runs, so a back press before then does nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // While false the BackHandler is disabled, so system back falls through to the next handler
    // instead of the WebView.
    var canBack by remember { mutableStateOf(false) }

    BackHandler(canBack) { webView?.goBack() }

    Column(Modifier.fillMaxSize()) {
        // An empty title falls back to a fixed label.
        TopBar(title.ifEmpty { "পাতা" }, act::back)
        // Only shown mid-load: 42 draws the bar at 0.42, while 0 before loading and 100 when done
        // hide it.
        if (progress in 1..99) {
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth(), color = C.brand)
        }
        Box(Modifier.fillMaxSize()) {
            AndroidView(
                factory = { ctx ->
                    // Set the session cookie before the first page loads.
                    WebPages.login()
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webChromeClient = object : WebChromeClient() {
                            override fun onProgressChanged(v: WebView, newProgress: Int) {
                                progress = newProgress
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            // Our own https pages stay in this WebView; every other URL is
                            // handed to the activity to open.
                            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                                // Returning false lets the WebView load the URL itself; returning
                                // true cancels that load once the activity has it.
                                if (WebPages.ours(r.url)) return false
                                act.open(r.url.toString())
                                return true
                            }
                            override fun doUpdateVisitedHistory(v: WebView, u: String?, isReload: Boolean) {
                                // Runs after each history change, so canBack tracks whether goBack
                                // has an entry to return to.
                                canBack = v.canGoBack()
                            }
                        }
                        // The clients are attached before this call, so the first load already
                        // reports progress.
                        loadUrl(url)
                        webView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.destroy() },
            )
        }
    }
}
