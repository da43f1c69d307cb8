/*
 * Holds the app's line icons as fields of object Ic. Each field is built once, when Ic is first
 * used, by passing a name and one or more SVG path strings to icon. Several strings for one icon
 * are separate strokes of the same drawing.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.graphics.vector.ImageVector

// Line icons built from SVG path data.
object Ic {
    val home = icon("home", "M3 11 12 4l9 7v9h-6v-6h-6v6H3z")
    /**
     * The second string holds three text lines in one path, each started by its own M.
     */
    val bill = icon("bill", "M7 3h10a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z", "M9 8h6M9 12h6M9 16h3")
    val pulse = icon("pulse", "M3 12H7L10 5L14 19L17 12H21")
    val play = icon("play", "M4 5h16a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1z", "M8 21h8", "M10 8.5v5l4-2.5z")
    /**
     * "M12 17h.01" is a near-zero-length segment that is drawn as the dot of the question mark.
     */
    val help = icon("help", "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z", "M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-.7.3-1 .8-1 1.5V14", "M12 17h.01")
    val bell = icon("bell", "M6 16V11a6 6 0 0 1 12 0v5l1.5 2h-15z", "M10 20a2 2 0 0 0 4 0")
    val back = icon("back", "M15 5 L8 12 L15 19")
    val next = icon("next", "M9 5l7 7-7 7")
    val check = icon("check", "M5 12l5 5 9-10")
    val phone = icon("phone", "M5 4h4l2 5-2.5 1.5a11 11 0 0 0 5 5L15 13l5 2v4a2 2 0 0 1-2 2A16 16 0 0 1 3 6a2 2 0 0 1 2-2")
    val plus = icon("plus", "M12 5v14M5 12h14")
    /**
     * The last path is the same near-zero dot trick, used for the signal point below the arcs.
     */
    val wifi = icon("wifi", "M5 12.5a10 10 0 0 1 14 0", "M8.5 16a5 5 0 0 1 7 0", "M12 19.5h.01")
    val download = icon("download", "M12 4v11M7 10l5 5 5-5M5 20h14")
    val server = icon("server", "M4 4h16a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1z", "M4 14h16a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1v-4a1 1 0 0 1 1-1z", "M7 7h.01M7 17h.01")
    val refresh = icon("refresh", "M20 11a8 8 0 1 0-2.3 5.7", "M20 4v7h-7")
}
