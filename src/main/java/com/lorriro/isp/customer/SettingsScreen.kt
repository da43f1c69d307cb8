/*
 * Settings: the signed-in account as the backend's "me" returns it, the app's version and its
 * update action, the helpline call when the remote config names one, and sign-out. Where the app
 * updates itself (BuildConfig.SELF_UPDATE) the button starts Updater and shows its progress;
 * otherwise Play's flexible update is finished (restarted into) from here. Sign-out goes through
 * MainActivity.loggedOut, which clears the token and the web cookies and shows Login.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsScreen(act: MainActivity) {
    Column(Modifier.fillMaxSize()) {
        TopBar("সেটিংস", { act.back() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            Loaded(act, "me") { me, _ ->
                Card {
                    Text("আমার অ্যাকাউন্ট", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    Field("নাম", me.optString("name"))
                    Field("ইউজার আইডি", me.optString("user"))
                    Field("মোবাইল", bn(me.optString("phone")))
                    Field("প্যাকেজ", me.optString("package"))
                    Field("ঠিকানা", me.optString("address"))
                }
            }

            Card {
                Text("অ্যাপ", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                Field("ভার্সন", "${bn(BuildConfig.VERSION_NAME)} (${bn(BuildConfig.VERSION_CODE)})")
                if (BuildConfig.SELF_UPDATE) {
                    Updater.available?.let { Text("নতুন ভার্সন ${bn(it.name)} এসেছে", color = C.brand, fontSize = 13.5.sp) }
                    when (Updater.state) {
                        "downloading" -> "নামানো হচ্ছে… শেষ হলে নিজে ইনস্টল হবে"
                        "installing" -> "ইনস্টল হচ্ছে…"
                        "failed" -> "নামানো যায়নি — আবার চেষ্টা করুন"
                        "permission" -> "\"এই উৎস থেকে অনুমতি দিন\" চালু করে ফিরে আসুন"
                        "ready" -> "ইনস্টলের পাতায় \"Update\" চাপুন"
                        else -> null
                    }?.let { Text(it, color = C.muted, fontSize = 13.sp) }
                    Button({ act.startSelfUpdate() }, enabled = Updater.state != "downloading" && Updater.state != "installing",
                        colors = ButtonDefaults.buttonColors(containerColor = C.brand),
                        content = MainActivitySingletons.updateLabel)
                } else {
                    OutlinedButton({ act.finishUpdate() }, content = MainActivitySingletons.restartLabel)
                }
            }

            RemoteCfg.helpline?.let { hl ->
                Card {
                    Text("হেল্পলাইন", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    Text(bn(hl), color = C.muted, fontSize = 14.sp)
                    SecondaryButton("হেল্পলাইনে কল করুন") { act.call(hl) }
                }
            }

            SecondaryButton("লগআউট") { act.loggedOut() }
        }
    }
}

/** One label and value on a line, the label muted in a fixed column. */
@Composable
private fun Field(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.width(96.dp), color = C.muted, fontSize = 13.5.sp)
        Text(value.takeUnless { it.isEmpty() || it == "null" } ?: "—", Modifier.weight(1f), color = C.ink, fontSize = 14.sp)
    }
}
