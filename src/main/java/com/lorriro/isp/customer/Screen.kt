/*
 * Navigation destinations as a sealed hierarchy, so a when over a Screen must cover every case;
 * argument-free screens are singletons, and the rest are data classes that compare by value.
 */
package com.lorriro.isp.customer

/* ─── NAVIGATION ─── */
sealed class Screen {
    object Login : Screen()
    data class Tabs(val tab: Int = 0) : Screen()
    data class Web(val url: String, val title: String) : Screen()
    object Check : Screen()
    data class Fix(val why: String?) : Screen()
    data class NewTicket(val reportId: Int = 0, val headline: String = "", val kind: String? = null) : Screen()
    data class Ticket(val id: Int) : Screen()
    object Speed : Screen()
    object Devices : Screen()
    object Settings : Screen()
    object Meter : Screen()
    object Feed : Screen()
    object Remote : Screen()
}
