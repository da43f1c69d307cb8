/*
 * A guided fix for a home fibre line, one yes/no question at a time. Each step is a Q with an XIc
 * icon and, where the router's lights matter, the Lamps to look for drawn as coloured dots; the
 * restart step shows CheckSingletons.cardSteps and asks ExtrasSingletons.restartPrompt. Every
 * answer leads to another step or to an End: a good End's button goes back, a bad End's button
 * swaps this screen for a new ticket with the End's kind and title. The answers given so far are
 * listed above the current question. `why` (the line status: los, laser, pppoe, router) starts
 * the flow at the step for that fault; null starts at the power light.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One question of the flow; yes and no name the next step or an End in FIX_ENDS. */
private class FixStep(val icon: ImageVector, val q: Q, val yes: String, val no: String, val lamps: List<Lamp> = emptyList())

private val FIX_STEPS = mapOf(
    "power" to FixStep(XIc.router,
        Q("রাউটারের POWER বাতি জ্বলছে?", "রাউটারের সামনের বাতিগুলোর মধ্যে POWER (বা PWR) লেখা বাতিটা দেখুন।",
            "POWER বাতি জ্বলছে", "POWER বাতি নিভে আছে", "হ্যাঁ, জ্বলছে", "না, নিভে আছে"),
        yes = "los", no = "plug", lamps = listOf(Lamp("POWER", S.ok))),
    "plug" to FixStep(XIc.plug,
        Q("অ্যাডাপ্টার ঠিকমতো লাগিয়ে সুইচ চালু করুন। এখন বাতি জ্বলছে?", "সকেটে অন্য কিছু লাগিয়ে দেখুন বিদ্যুৎ আছে কিনা।",
            "অ্যাডাপ্টার লাগানোর পর বাতি জ্বলেছে", "অ্যাডাপ্টার লাগিয়েও বাতি জ্বলছে না", "হ্যাঁ, এখন জ্বলছে", "না, এখনো নিভে"),
        yes = "los", no = "dead_router"),
    "los" to FixStep(XIc.cut,
        Q("LOS বাতি লাল হয়ে জ্বলছে বা জ্বলে-নিভে করছে?", "LOS লাল মানে ফাইবার তারে আলো আসছে না। PON বাতি সবুজ থাকার কথা।",
            "LOS বাতি লাল", "LOS বাতি লাল নয়", "হ্যাঁ, LOS লাল", "না, LOS লাল নয়"),
        yes = "cut", no = "restart", lamps = listOf(Lamp("PON", S.ok), Lamp("LOS", S.bad))),
    "laser" to FixStep(XIc.cut,
        Q("সরু হলুদ ফাইবার তারটা কোথাও ভাঁজ, চাপা বা টানটান হয়ে আছে?", "দরজা-জানালার ফাঁক আর রাউটারের পেছনটা দেখুন। ভাঁজ থাকলে আলতো করে সোজা করে দিন।",
            "ফাইবার তারের ভাঁজ সোজা করা হয়েছে", "ফাইবার তারে কোনো ভাঁজ নেই", "হ্যাঁ, ভাঁজ ছিল", "না, তার ঠিক আছে"),
        yes = "restart", no = "weak"),
    "restart" to FixStep(XIc.steps,
        Q("এখন চালু করুন। ২ মিনিট পর নেট এসেছে?", "রাউটার বন্ধ করে ৩০ সেকেন্ড অপেক্ষা করুন, তারপর চালু করুন।",
            "রিস্টার্টের পর নেট এসেছে", "রিস্টার্টের পরও নেট আসেনি", "হ্যাঁ, নেট এসেছে", "না, এখনো নেই"),
        yes = "fixed", no = "wifi"),
    "wifi" to FixStep(XIc.wifiOff,
        Q("শুধু WiFi-তে নেট নেই, তারে লাগানো কম্পিউটারে বা মোবাইল ডাটায় ঠিক চলছে?", "ফোনের WiFi বন্ধ করে আবার চালু করে দেখুন।",
            "শুধু WiFi-তে সমস্যা", "কোথাও নেট নেই", "হ্যাঁ, শুধু WiFi", "না, কোথাও নেই"),
        yes = "wifi_bad", no = "no_net"),
)

private val FIX_ENDS = mapOf(
    "fixed" to End("নেট ফিরে এসেছে", "সমস্যা মিটে গেছে। আবার হলে এই ধাপগুলো আবার করে দেখুন।", "ঠিক আছে, ফিরে যান", bad = false),
    "dead_router" to End("রাউটারে বিদ্যুৎ আসছে না", "অ্যাডাপ্টার বা রাউটার নষ্ট হতে পারে। টিকিট খুললে আমাদের লোক দেখে যাবে।", "টিকিট খুলুন", "router"),
    "cut" to End("ফাইবার তার কাটা বা ছিঁড়ে গেছে", "LOS লাল মানে আপনার বাসা পর্যন্ত লাইনে আলো পৌঁছাচ্ছে না। আমাদের লাইনম্যান তার ঠিক করবেন।", "লাইনম্যান পাঠাতে টিকিট খুলুন", "wire"),
    "weak" to End("লাইনের সিগন্যাল দুর্বল", "ফাইবারের আলো কম আসছে — তার বা সংযোগ বদলাতে হতে পারে।", "লাইন দেখাতে টিকিট খুলুন", "wire"),
    "wifi_bad" to End("রাউটারের WiFi-তে সমস্যা", "লাইন ঠিক আছে, কিন্তু WiFi ঠিকমতো চলছে না। আমরা রাউটারের সেটিং দেখে দেব।", "রাউটারের জন্য টিকিট খুলুন", "router"),
    "no_net" to End("নেট আসছে না", "নিজে যা করার ছিল সব করা হয়েছে। এবার আমাদের দেখতে হবে।", "টিকিট খুলুন", "no_net"),
)

/** Where a line status starts the flow. */
private fun startOf(why: String?) = when (why) {
    "los" -> "los"
    "laser" -> "laser"
    "pppoe" -> "restart"
    else -> "power"
}

@Composable
fun FixScreen(act: MainActivity, why: String?) {
    // The keys of the steps answered so far with their answers; the current step follows from them.
    var answers by remember(why) { mutableStateOf(listOf<Pair<String, Boolean>>()) }
    val here = answers.lastOrNull()?.let { (k, yes) -> FIX_STEPS.getValue(k).let { if (yes) it.yes else it.no } } ?: startOf(why)

    Column(Modifier.fillMaxSize()) {
        TopBar("নিজে ঠিক করুন", onBack = { act.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            if (answers.isNotEmpty()) Card {
                answers.forEach { (k, yes) ->
                    val q = FIX_STEPS.getValue(k).q
                    Text("✓ " + if (yes) q.yes else q.no, color = C.muted, fontSize = 13.5.sp)
                }
            }

            val step = FIX_STEPS[here]
            val end = FIX_ENDS[here]
            if (step != null) {
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconTile(step.icon)
                        Text("ধাপ ${bn(answers.size + 1)}", Modifier.padding(start = 12.dp), color = C.brand, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    if (step.lamps.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        step.lamps.forEach { l ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(14.dp).background(l.color, CircleShape))
                                Text(l.label, Modifier.padding(start = 6.dp), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    if (here == "restart") {
                        Card(container = C.warnSoft, border = Color(0xFFFDE68A), content = CheckSingletons.cardSteps)
                        Text(step.q.sub, color = C.muted, fontSize = 13.5.sp)
                        ExtrasSingletons.restartPrompt()
                    } else {
                        Text(step.q.q, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
                        Text(step.q.sub, color = C.muted, fontSize = 13.5.sp, lineHeight = 21.sp)
                    }
                }
                PrimaryButton(step.q.yesL) { answers = answers + (here to true) }
                SecondaryButton(step.q.noL) { answers = answers + (here to false) }
            } else if (end != null) {
                Card(container = if (end.bad) C.badSoft else C.okSoft, border = if (end.bad) Color(0xFFFECDD3) else Color(0xFFA7F3D0)) {
                    Text(end.title, color = if (end.bad) S.badInk else C.okInk, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    Text(end.text, color = C.ink, fontSize = 14.sp, lineHeight = 22.sp)
                }
                PrimaryButton(end.act) {
                    if (end.bad) act.replace(Screen.NewTicket(kind = end.kind, headline = end.title)) else act.back()
                }
                SecondaryButton("আবার শুরু থেকে") { answers = emptyList() }
            }
        }
    }
}
