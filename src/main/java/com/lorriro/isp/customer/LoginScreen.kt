/*
 * The sign-in screen. On first composition it asks the backend (login/detect) whether the line the
 * phone is on belongs to an account; when it does, the user-id field is filled in and a card says
 * so. Signing in posts the id and password to login, keeps the returned token through Api and
 * hands over to onLoggedIn. Any refusal (an empty field, a wrong password, no network) shows the
 * backend's message and leaves the user on this screen.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The id the backend recognised from the line; the card shows while the field still holds it.
    var detected by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // A failed look-up just leaves the field for the user to fill.
        val j = runCatching { Api.get("login/detect") }.getOrNull()
        val u = j?.takeUnless { it.isNull("user") }?.optString("user").orEmpty()
        // Only fills an untouched field, so nothing the user already typed is overwritten.
        if (u.isNotEmpty() && user.isEmpty()) { user = u; detected = u }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(32.dp))
        IconTile(Ic.wifi, size = 76)
        Text("স্বাগতম", color = C.ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Text("আপনার ইন্টারনেট অ্যাকাউন্টের আইডি ও পাসওয়ার্ড দিয়ে ঢুকুন", color = C.muted, fontSize = 14.sp,
            textAlign = TextAlign.Center)

        if (detected != null && user == detected) Card(container = C.okSoft, border = C.okSoft, content = ComposableSingletonsScreens.idFoundNote)

        OutlinedTextField(user, { user = it.trim().take(64); err = null }, Modifier.fillMaxWidth(),
            label = ComposableSingletonsScreens.userIdLabel, singleLine = true,
            shape = RoundedCornerShape(12.dp))
        OutlinedTextField(password, { password = it.take(64); err = null }, Modifier.fillMaxWidth(),
            label = ComposableSingletonsScreens.passwordLabel, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(12.dp))

        err?.let { Text(it, Modifier.fillMaxWidth(), color = C.bad, fontSize = 14.sp) }

        PrimaryButton(if (busy) "লগইন হচ্ছে…" else "লগইন", enabled = !busy) {
            busy = true; err = null
            scope.launch {
                try {
                    val r = Api.post("login", mapOf("user" to user, "password" to password))
                    Api.token = r.optString("token").ifEmpty { throw ApiException(0, "সার্ভারের উত্তর বোঝা যায়নি") }
                    onLoggedIn()
                } catch (e: ApiException) {
                    err = e.message
                } finally {
                    busy = false
                }
            }
        }
        Text("আইডি বা পাসওয়ার্ড মনে না থাকলে অফিসে যোগাযোগ করুন।", color = C.muted, fontSize = 12.5.sp,
            textAlign = TextAlign.Center)
    }
}
