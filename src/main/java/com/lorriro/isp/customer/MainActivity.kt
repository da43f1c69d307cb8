/*
 * Runs the whole customer app in one activity, drawing Compose screens from a back stack of Screen
 * values and showing only the top entry. onCreate seeds the stack from sign-in state and the
 * launch intent's "open" extra, and onNewIntent rebuilds it the same way for later launches.
 * Screens receive this activity and move between pages through go, replace, back, tab, loggedIn
 * and loggedOut, which all change the shared stack and so trigger recomposition. While the
 * activity is resumed, a coroutine polls for pending remote sessions, and onPause cancels it.
 * Updates go through Updater when BuildConfig.SELF_UPDATE is set, and through Play flexible in-app
 * updates otherwise.
 */
package com.lorriro.isp.customer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The navigation back stack, where Root renders only the last entry. Because it is a snapshot
     * state list, every add, remove or set recomposes the UI.
     */
    private val stack = mutableStateListOf<Screen>()
    /**
     * Becomes true once a Play flexible update has finished downloading, which makes Root show
     * UpdateBar wired to finishUpdate.
     */
    private var updateReady by mutableStateOf(false)
    /**
     * Kept so that onPause and a repeated watchRemote call can cancel the running poll loop.
     */
    private var watchJob: Job? = null

    /**
     * Registered at construction because result launchers must exist before the activity starts.
     * The result is ignored, so a denial simply leaves notifications off.
     */
    private val askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val updater by lazy { AppUpdateManagerFactory.create(this) }
    // Flips updateReady when a flexible download completes; registered as a flow starts, released at destroy.
    private val installListener = InstallStateUpdatedListener { st -> if (st.installStatus() == InstallStatus.DOWNLOADED) updateReady = true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Api.init(this)
        RemoteCfg.load(this)
        RemoteCfg.cfg?.optJSONObject("remote")?.optString("api_base")?.takeIf { it.startsWith("https://") }?.let { Api.setOverride(it) }
        PushService.channels(this)

        // A signed-out user always starts at Login, whatever the intent says. A signed-in user
        // gets the tab from tabFor, for example open=bill gives Tabs(1).
        stack.add(if (Api.token == null) Screen.Login else Screen.Tabs(tabFor(intent)))
        // Remote and Feed are pushed on top of the tab, so pressing back returns to that tab.
        if (Api.token != null && intent?.getStringExtra("open") == "remote") stack.add(Screen.Remote)
        if (Api.token != null && intent?.getStringExtra("open") == "feed") stack.add(Screen.Feed)
        openPage(intent)
        setContent { AppTheme { Root() } }
        // Covers a token that was already stored; a fresh sign-in reaches afterLogin through
        // loggedIn instead.
        if (Api.token != null) afterLogin()
        // The app's own Updater runs only for signed-in users, while the Play update check runs
        // even when signed out.
        if (BuildConfig.SELF_UPDATE) {
            if (Api.token != null) lifecycleScope.launch { Updater.check(this@MainActivity); Updater.auto(this@MainActivity) }
        } else checkUpdate()
    }

    override fun onResume() {
        super.onResume()
        AppEvents.foreground = true
        lifecycleScope.launch {
            // Config is refreshed on every resume, so the maintenance and needUpdate flags read by
            // Root can change while the app stays open.
            RemoteCfg.refresh(this@MainActivity)
            if (BuildConfig.SELF_UPDATE && Api.token != null) {
                Updater.check(this@MainActivity, false)
                Updater.auto(this@MainActivity)
            }
        }
        if (Api.token != null) watchRemote()
        // Diagnostic snapshot off the main thread; any failure is ignored.
        if (Api.token != null) lifecycleScope.launch(Dispatchers.IO) { runCatching { Diagnose.snapshot(this@MainActivity) } }
    }

    override fun onPause() {
        AppEvents.foreground = false
        // Stops the polling loop so no requests are made while paused; onResume starts a fresh
        // one.
        watchJob?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        if (!BuildConfig.SELF_UPDATE) updater.unregisterListener(installListener)
        super.onDestroy()
    }

    // While in the foreground, poll every 15 s for a pending remote session.
    private fun watchRemote() {
        // Cancelling the old job first guarantees that only one polling loop is alive.
        watchJob?.cancel()
        watchJob = lifecycleScope.launch {
            while (true) {
                // While a session is running, or Remote or Login is on top, the request is skipped
                // but the loop still sleeps and repeats.
                if (Api.token != null && !RemoteState.running && stack.lastOrNull() !is Screen.Remote && stack.lastOrNull() !is Screen.Login) {
                    // Any failure turns into null, so a failed poll just waits for the next
                    // 15-second cycle.
                    val p = runCatching { Api.get("remote/pending").optJSONObject("session") }.getOrNull()
                    // The top of the stack is checked again because it may have changed during the
                    // request, which prevents a duplicate Remote screen.
                    if (p != null && p.optString("state") == "pending" && stack.lastOrNull() !is Screen.Remote)
                        stack.add(Screen.Remote)
                }
                delay(15_000)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When signed out, the intent is ignored and the Login stack stays as it is.
        if (Api.token == null) return
        // The stack is replaced rather than appended to, so earlier navigation is discarded.
        stack.clear()
        stack.add(Screen.Tabs(tabFor(intent)))
        if (intent.getStringExtra("open") == "remote") stack.add(Screen.Remote)
        if (intent.getStringExtra("open") == "feed") stack.add(Screen.Feed)
        openPage(intent)
        // open=update only reruns the update check, because tabFor maps "update" to home, so
        // Tabs(0) is shown.
        if (intent.getStringExtra("open") == "update") lifecycleScope.launch { Updater.check(this@MainActivity, false) }
    }

    /**
     * A missing extra, an unknown value or a null intent gives tab 0. Both "support" and "ticket"
     * select tab 4.
     */
    private fun tabFor(i: Intent?) = when (i?.getStringExtra("open")) {
        "bill" -> 1; "status" -> 2; "fun" -> 3; "support", "ticket" -> 4; else -> 0
    }

    fun go(s: Screen) {
        stack.add(s)
    }

    // "page:<path>" opens the page WebPages resolves for that path, only when signed in.
    private fun openPage(i: Intent?) {
        val p = i?.getStringExtra("open") ?: return
        if (Api.token == null || !p.startsWith("page:")) return
        // When resolve returns null, nothing is pushed. A missing title becomes an empty string,
        // so "page:x" with no title opens Web(resolve("x"), "").
        WebPages.resolve(p.removePrefix("page:"))?.let { stack.add(Screen.Web(it, i.getStringExtra("title").orEmpty())) }
    }

    fun recheckRemote() { lifecycleScope.launch { RemoteCfg.refresh(this@MainActivity) } }

    // Check for an update, then start the self-update.
    fun startSelfUpdate() { lifecycleScope.launch { Updater.check(this@MainActivity, false); Updater.start(this@MainActivity) } }

    /**
     * Swaps out the top screen so that back does not return to it; on an empty stack it pushes
     * instead.
     */
    fun replace(s: Screen) { if (stack.isNotEmpty()) stack[stack.lastIndex] = s else stack.add(s) }
    /**
     * With only one screen left, back finishes the activity instead of emptying the stack.
     */
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) else finish() }
    fun loggedIn() { stack.clear(); stack.add(Screen.Tabs()); afterLogin() }
    /**
     * Clears the web session and the token before resetting the stack, so no signed-in screen
     * stays reachable.
     */
    fun loggedOut() { WebPages.logout(); Api.token = null; stack.clear(); stack.add(Screen.Login) }

    // Remember when the payment page was opened, then open it.
    fun pay(url: String) { getSharedPreferences("session", MODE_PRIVATE).edit().putLong("pay_at", System.currentTimeMillis()).apply(); open(url) }
    /**
     * runCatching swallows launch failures, such as no app handling the link, so the call silently
     * does nothing.
     */
    fun open(url: String) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    /**
     * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
     */
    fun call(number: String) { runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) } }

    private fun afterLogin() {
        // if a remote session is already pending when the user signs in, surface the remote screen
        lifecycleScope.launch {
            // Failures become null, so a pending session missed here is picked up later by
            // watchRemote or AppEvents.remoteAsk.
            val p = runCatching { Api.get("remote/pending").optJSONObject("session") }.getOrNull()
            if (p != null && p.optString("state") == "pending" && stack.lastOrNull() !is Screen.Remote) stack.add(Screen.Remote)
        }
        // notifications on 13+
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        // Errors from the device post are swallowed, so the registration is retried only on a
        // later afterLogin.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            lifecycleScope.launch { runCatching { Api.post("me/device", mapOf("fcm_token" to token, "model" to Api.model, "app_version" to BuildConfig.VERSION_CODE.toString())) } }
        }
    }

    private fun checkUpdate() {
        // Only flexible updates are started. If nothing new is offered but a download already
        // finished earlier, the update bar shows at once.
        updater.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                updater.registerListener(installListener)
                updater.startUpdateFlowForResult(info, this, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), 7001)
            } else if (info.installStatus() == InstallStatus.DOWNLOADED) updateReady = true
        }
    }
    fun finishUpdate() { updater.completeUpdate() }

    @Composable private fun Root() {
        // Falls back to Login when the stack is empty.
        val s = stack.lastOrNull() ?: Screen.Login
        // A remote-session request raises the remote screen.
        LaunchedEffect(AppEvents.remoteAsk) {
            if (AppEvents.remoteAsk > 0 && Api.token != null && stack.lastOrNull() !is Screen.Remote && !RemoteState.running)
                stack.add(Screen.Remote)
        }
        // From a lone Tabs(3), back first goes to Tabs(0). Only a single Tabs(0) leaves back to
        // the system.
        BackHandler(enabled = stack.size > 1 || (s is Screen.Tabs && s.tab != 0)) {
            if (s is Screen.Tabs && s.tab != 0 && stack.size == 1) stack[0] = Screen.Tabs(0) else back()
        }
        Box(
            Modifier.fillMaxSize().background(C.ground).statusBarsPadding().navigationBarsPadding()
        ) {
            val maintenance = RemoteCfg.maintenance
            // Branch order sets priority: maintenance covers every screen except Login, and
            // needUpdate covers everything else, Login included.
            when {
                maintenance != null && s !is Screen.Login -> MaintenanceScreen(this@MainActivity, maintenance)
                RemoteCfg.needUpdate -> NeedUpdateScreen(this@MainActivity)
                s == Screen.Login -> LoginScreen(::loggedIn)
                s is Screen.Tabs -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                    if (updateReady) UpdateBar(::finishUpdate)
                    // optional update offer, when one is available
                    Updater.available?.let { o -> UpdateOffer(o) { Updater.start(this@MainActivity) } }
                    Box(Modifier.weight(1f)) {
                        when (s.tab) {
                            0 -> HomeScreen(this@MainActivity)
                            1 -> BillScreen(this@MainActivity)
                            2 -> StatusScreen(this@MainActivity)
                            3 -> FunScreen(this@MainActivity)
                            else -> SupportScreen(this@MainActivity)
                        }
                    }
                    // Switching tabs replaces the top entry, so tabs never pile up on the stack.
                    BottomTabs(s.tab) { t -> stack[stack.lastIndex] = Screen.Tabs(t) }
                }
                s is Screen.Ticket -> TicketScreen(this@MainActivity, s.id)
                s == Screen.Settings -> SettingsScreen(this@MainActivity)
                s == Screen.Check -> CheckScreen(this@MainActivity)
                s == Screen.Remote -> RemoteScreen(this@MainActivity)
                s is Screen.NewTicket -> NewTicketScreen(this@MainActivity, s)
                s == Screen.Meter -> MeterScreen(this@MainActivity)
                s == Screen.Devices -> DevicesScreen(this@MainActivity)
                s == Screen.Feed -> FeedScreen(this@MainActivity)
                s == Screen.Speed -> SpeedScreen(this@MainActivity)
                s is Screen.Web -> WebScreen(this@MainActivity, s.url, s.title)
                s is Screen.Fix -> FixScreen(this@MainActivity, s.why)
            }
        }
    }

    /**
     * Resets the stack to a single Tabs entry, dropping any screens that were pushed on top.
     */
    fun tab(i: Int) { stack.clear(); stack.add(Screen.Tabs(i)) }
}

/*
 * Builds three private pieces of the customer screen's chrome: an update offer banner, a restart
 * bar and the bottom tab bar. The banner re-reads the shared string Updater.state each time it
 * recomposes and hands taps to the caller through onUpdate. The restart bar hands taps to the
 * caller through onRestart. The tab bar holds no state of its own: the caller owns the selected
 * index, passes it in as sel and receives new picks through onPick. RemoteCfg flags can drop two
 * of the tabs.
 */
/* ───────── Background auto-update offer ───────── */
@Composable private fun UpdateOffer(info: Updater.Info, onUpdate: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(C.brandSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the button leaves, so the button keeps
        // its natural size at the right edge.
        Column(Modifier.weight(1f)) {
            Text("নতুন ভার্সন ${bn(info.name)} এসেছে", color = Color(0xFF3B0764),
                fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The subtitle is picked by matching Updater.state against fixed strings. Any other
            // value falls through to the release notes, or to a fixed line when the notes are
            // empty. maxLines = 2 cuts off long notes.
            Text(
                when (Updater.state) {
                    "downloading" -> "নামানো হচ্ছে… শেষ হলে নিজে ইনস্টল হবে"
                    "installing" -> "ইনস্টল হচ্ছে… অ্যাপ একবার বন্ধ হয়ে নতুনটা খুলবে"
                    "failed" -> "নামানো যায়নি — আবার চেষ্টা করুন"
                    "permission" -> "একবারই: \"Allow from this source / এই উৎস থেকে অনুমতি দিন\" চালু করে ফিরে আসুন — এরপর আপডেট নিজে হবে"
                    "ready" -> "ইনস্টলের পাতায় \"Update\" চাপুন"
                    else -> info.notes.ifEmpty { "আপনার লগইন ও সেটিং থাকবে" }
                },
                color = C.brand, fontSize = 12.sp, maxLines = 2
            )
        }
        // The button is disabled only while downloading, so after failed, permission or ready the
        // user can tap again.
        Button(
            onClick = onUpdate,
            enabled = Updater.state != "downloading",
            colors = ButtonDefaults.buttonColors(containerColor = C.brand),
        ) { Text("আপডেট → ✅") }
    }
}

/* ───────── Update-ready restart bar ───────── */
@Composable private fun UpdateBar(onRestart: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(C.brandSoft).height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) pushes the restart button to the end. The leading spaces give the text a
        // small inset because the row has no padding.
        Text("  নতুন ভার্সন নামানো হয়েছে", modifier = Modifier.weight(1f), color = Color(0xFF3B0764), fontSize = 14.sp)
        TextButton(onClick = onRestart) { Text("🔄 রিস্টার্ট") }
    }
}

/* ───────── Bottom tabs ───────── */
@Composable private fun BottomTabs(sel: Int, onPick: (Int) -> Unit) {
    // A tab's position in this list is the index sent to onPick and compared with sel. The checks
    // below refer to positions 3 and 4.
    val items = listOf(
        "হোম" to Ic.home,
        "বিল" to Ic.bill,
        "স্ট্যাটাস" to Ic.pulse,
        "বিনোদন" to Ic.play,   // (hidden by entertainment control — same index)
        "সাপোর্ট" to Ic.help     // (can be hidden remotely — same index)
    )
    NavigationBar(
        containerColor = Color.White,
        tonalElevation = 0.dp
    ) {
        // Skipped tabs leave a gap in the numbering rather than renumbering the rest. With "fun"
        // hidden, the last tab still reports 4, not 3.
        items.forEachIndexed { i, (label, icon) ->
            if (i == 3 && RemoteCfg.hidden("fun")) return@forEachIndexed
                    // If sel names a hidden tab, no item is drawn as selected.
                    if (i == 4 && RemoteCfg.hidden("tickets")) return@forEachIndexed
            NavigationBarItem(
                selected = sel == i,
                onClick = { onPick(i) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label, fontSize = 11.5.sp) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = C.brand,
                    selectedTextColor = C.brand,
                    indicatorColor = C.brandSoft,
                    unselectedIconColor = C.muted,
                    unselectedTextColor = C.muted
                )
            )
        }
    }
}
