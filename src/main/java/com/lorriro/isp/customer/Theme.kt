/*
 * The app's colours (C: brand purple, page ground, ink and muted text, lines, and the status
 * triads that S defines) and AppTheme, a light Material 3 theme built from them.
 */
package com.lorriro.isp.customer

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object C {
    val brand = Color(0xFF5B21B6); val brandSoft = Color(0xFFEDE9FE)
    val ground = Color(0xFFF7F5FC); val ink = Color(0xFF0F172A); val muted = Color(0xFF64748B)
    val line = Color(0xFFE2E8F0)
    val ok = S.ok; val okSoft = S.okSoft; val okInk = S.okInk
    val warnSoft = S.warnSoft; val warnInk = S.warnInk
    val bad = S.bad; val badSoft = S.badSoft
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = C.brand, secondary = C.brand, background = C.ground, surface = Color.White, onSurface = C.ink),
        content = content
    )
}
