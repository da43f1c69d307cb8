/*
 * Bengali numerals and dates for display: bn swaps ASCII digits for Bengali ones (a Double is
 * first rounded to one decimal), and bnDate turns an ISO date or time into "১৮ ডিসেম্বর ২০২৬".
 */
package com.lorriro.isp.customer

import java.util.Locale

private const val DIGITS = "০১২৩৪৫৬৭৮৯"
private val MONTHS = listOf("জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল", "মে", "জুন", "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর")

fun bn(x: Any?): String {
    val s = if (x is Double || x is Float) "%.1f".format(Locale.US, (x as Number).toDouble()).removeSuffix(".0") else x.toString()
    return s.map { if (it in '0'..'9') DIGITS[it - '0'] else it }.joinToString("")
}

@JvmName("bnOf")
fun Any?.bn(): String = bn(this)

/** short drops the year; text that is not a date comes back as it is. */
fun bnDate(iso: String, short: Boolean = false): String {
    val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(iso) ?: return iso
    val (y, mo, d) = m.destructured
    val month = MONTHS.getOrNull(mo.toInt() - 1) ?: return iso
    return if (short) "${bn(d.toInt())} $month" else "${bn(d.toInt())} $month ${bn(y)}"
}
