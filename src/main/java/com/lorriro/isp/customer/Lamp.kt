/*
 * Pairs a text label with a display color.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.graphics.Color

class Lamp(val label: String, val color: Color)
