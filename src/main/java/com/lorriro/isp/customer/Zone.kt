/*
 * Holds a zone's word, its sub text and three colours.
 */
package com.lorriro.isp.customer

import androidx.compose.ui.graphics.Color

data class Zone(val word: String, val sub: String, val color: Color, val soft: Color, val ink: Color)
