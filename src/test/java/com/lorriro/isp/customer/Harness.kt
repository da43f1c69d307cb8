package com.lorriro.isp.customer

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Backend
import stubs.Host

/** Starts the stand-in backend, points the app at it and launches MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class Harness {
    // Effects resume on the test scheduler (advanced on the main thread), not on whichever Api
    // thread finished the call: with the default unconfined dispatcher a screen could recompose
    // off the main thread while the main thread lays out, which failed tests now and then.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val ui = createEmptyComposeRule(kotlinx.coroutines.test.StandardTestDispatcher())
    lateinit var backend: Backend
    var scenario: ActivityScenario<MainActivity>? = null
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun startBackend() {
        Host.startProviders(ctx)
        backend = Backend().start()
        System.setProperty("isp.api.base", backend.base)
        // App-wide objects outlive a test in the same sandbox: start each test from a fresh app's state.
        Api.setOverride(null); RemoteCfg.cfg = null; Updater.setState("")
        AppEvents.remoteAsk = 0; AppEvents.foreground = false; RemoteState.running = false; RemoteState.status = ""
    }

    @After fun stopBackend() { scenario?.close(); backend.stop() }

    /** Puts a token for user in the session prefs, as a past sign-in would have. */
    fun signIn(user: String = "rahim01") {
        ctx.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", backend.tokenFor(user)).commit()
    }

    fun launch(open: String? = null, title: String? = null): ActivityScenario<MainActivity> {
        val i = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        open?.let { i.putExtra("open", it) }; title?.let { i.putExtra("title", it) }
        return ActivityScenario.launch<MainActivity>(i).also { scenario = it }
    }

    fun waitFor(text: String, ms: Long = 10_000): SemanticsNodeInteraction {
        ui.waitUntil(ms) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return ui.onAllNodesWithText(text, substring = true)[0]
    }

    fun gone(text: String, ms: Long = 10_000) =
        ui.waitUntil(ms) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    fun tap(text: String) { waitFor(text).performClick(); ui.waitForIdle() }

    fun <T> onActivity(f: (MainActivity) -> T): T { var r: T? = null; scenario!!.onActivity { r = f(it) }; @Suppress("UNCHECKED_CAST") return r as T }
}
