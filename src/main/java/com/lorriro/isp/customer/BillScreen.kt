/*
 * The bill tab: this month's bill from `bill` (amount, paid, due, due date, package, status) and
 * the payments made, with the "বিল দিন" button that opens the payment page the backend names
 * (pay_url) through MainActivity.pay; when nothing is due a paid note shows instead. pay() marks
 * pay_at in the session prefs, and when the app comes back to the front with that mark set the
 * mark is cleared and the bill is fetched again, so a payment made outside shows at once.
 */
package com.lorriro.isp.customer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

@Composable
fun BillScreen(act: MainActivity) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        TopBar("বিল")
        Loaded(act, "bill") { b, reload ->
            // Back from the payment page: fetch the bill again once.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                val prefs = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
                if (prefs.contains("pay_at")) { prefs.edit().remove("pay_at").apply(); reload() }
            }
            val due = b.optInt("due")
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Card {
                    // "2026-12" becomes "ডিসেম্বর ২০২৬" by way of its first day.
                    Text("${bnDate(b.optString("month") + "-01").substringAfter(' ')} মাসের বিল", color = C.muted, fontSize = 14.sp)
                    Text("৳${bn(b.optInt("amount"))}", color = C.ink, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
                    val (word, bg, fg) = if (due > 0) Triple("বাকি আছে", S.warnSoft, S.warnInk) else Triple("পরিশোধ হয়েছে", S.okSoft, S.okInk)
                    Text(word, Modifier.background(bg, RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 4.dp), color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Kv2("পরিশোধ করেছেন", "৳${bn(b.optInt("paid"))}")
                    Kv2("বাকি", "৳${bn(due)}")
                    Kv2("শেষ তারিখ", bnDate(b.optString("due_date")))
                    Kv2("প্যাকেজ", b.optString("package"))
                }

                if (!b.isNull("pay_url") && b.optString("pay_url").isNotEmpty()) {
                    val url = b.optString("pay_url")
                    Button({ act.pay(url) }, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = C.brand), content = ComposableSingletonsScreens.payBillLabel)
                } else Card(container = S.okSoft, border = Color(0xFFA7F3D0)) {
                    Text("এই মাসের বিল পরিশোধ করা হয়েছে — ধন্যবাদ!", color = S.okInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }

                Card {
                    Text("পরিশোধের ইতিহাস", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    val pays = b.optJSONArray("payments")
                    if (pays == null || pays.length() == 0) Text("এখনো কোনো পরিশোধ নেই।", color = C.muted, fontSize = 13.sp)
                    else for (i in 0 until pays.length()) {
                        val p = pays.getJSONObject(i)
                        Kv2("${bnDate(p.optString("at"))} · ${p.optString("method")}", "৳${bn(p.optInt("amount"))}")
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
