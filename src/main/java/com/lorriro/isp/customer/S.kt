/*
 * Status colour triads (a base, a soft background and an ink for text) plus a border tone, written
 * as opaque ARGB hex where the leading FF is full alpha.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.graphics.Color

/* Shared status colours. */
object S {
    val ok = Color(0xFF059669); val okSoft = Color(0xFFD1FAE5); val okInk = Color(0xFF047857)
    val warn = Color(0xFFD97706); val warnSoft = Color(0xFFFEF3C7); val warnInk = Color(0xFF92400E)
    val bad = Color(0xFFE11D48); val badSoft = Color(0xFFFFE4E6); val badInk = Color(0xFFBE123C)
    val area = Color(0xFF2563EB); val areaSoft = Color(0xFFDBEAFE); val areaInk = Color(0xFF1D4ED8)
    val border = Color(0xFFECE7FB)
}
