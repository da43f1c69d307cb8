/*
 * Defines a fixed set of line icons as Compose ImageVectors, each built once on first access to
 * the object by turning SVG path strings into black, 2-unit, round-ended strokes on a 24 by 24
 * grid. Every icon except bell goes through the private buildIcon helper. Bell reuses the vector
 * from Ic instead of drawing its own.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

object XIc {
    /**
     * Each extra argument becomes its own stroked path, so the slash and the arcs are drawn as
     * separate strokes, in argument order.
     */
    val wifiOff = buildIcon(
        "wifioff",
        "M3 3l18 18",
        "M8.5 16a5 5 0 0 1 7 0",
        "M5 12.5a10 10 0 0 1 4-2.4",
        "M14 10.3a10 10 0 0 1 5 2.2",
        "M12 19.5h.01",
    )

    /**
     * One string may hold several subpaths: "M9 3v5M15 3v5" draws two vertical lines from y 3 to y
     * 8 as a single path.
     */
    val plug = buildIcon("plug", "M9 3v5M15 3v5", "M6 8h12v3a6 6 0 0 1-12 0z", "M12 17v4")

    val cut = buildIcon("cut", "M3 12h6", "M15 12h6", "M10 8l4 8")

    val router = buildIcon(
        "router",
        "M4 14h16a1 1 0 0 1 1 1v4a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1v-4a1 1 0 0 1 1-1z",
        "M7 17h.01M11 17h.01",
        "M16 14V9",
        "M13 6a4 4 0 0 1 6 0",
    )

    val tools = buildIcon(
        "tools",
        "M14.7 6.3a4 4 0 0 0-5.4 5.4L4 17l3 3 5.3-5.3a4 4 0 0 0 5.4-5.4l-2.5 2.5-2.5-.5-.5-2.5z",
    )

    val chat = buildIcon("chat", "M4 5h16v11H8l-4 4z")

    val taka = buildIcon("taka", "M8 4c2 0 3 1 3 3v9a3 3 0 0 0 6 0", "M6 9h8")

    val devices = buildIcon("devices", "M3 5h13v9H3z", "M1 18h17", "M19 8h3v11h-3z")

    val gauge = buildIcon("gauge", "M4 17a8 8 0 1 1 16 0", "M12 17l4-5")

    val steps = buildIcon("steps", "M4 6h2M4 12h2M4 18h2", "M9 6h11M9 12h11M9 18h11")

    val bell: ImageVector = Ic.bell

    val megaphone = buildIcon(
        "megaphone",
        "M3 10v4h4l6 4V6L7 10z",
        "M16 9a4 4 0 0 1 0 6",
        "M19 6a8 8 0 0 1 0 12",
    )

    val close = buildIcon("close", "M6 6l12 12M18 6L6 18")

    private fun buildIcon(name: String, vararg paths: String) = icon(name, *paths)
}

// Builds a 24dp outline icon, one black round-capped stroke per SVG path string.
fun icon(name: String, vararg paths: String): ImageVector {
    // The viewport matches the 24dp default size, so one path unit draws as one dp at default
    // size.
    val builder = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
    // The colour is fixed to black and no fill is set, so only outlines are drawn.
    paths.forEach { path ->
        builder.addPath(
            pathData = addPathNodes(path),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return builder.build()
}
