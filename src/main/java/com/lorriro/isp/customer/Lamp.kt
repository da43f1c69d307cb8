/*
 * Pairs a text label with a display color, for use within this file only.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.graphics.Color

private class Lamp(val label: String, val color: Color)
