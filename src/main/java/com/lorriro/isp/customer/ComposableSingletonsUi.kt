/*
 * Keeps reusable composable lambdas as values in a singleton object, so every caller that passes
 * one as slot content shares a single instance.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Members are internal, so only code in this module can reach these shared lambdas.
 */
object ComposableSingletonsUi {

    // Empty composable content
    internal val emptyContent: @Composable () -> Unit = {}

    // Back icon in the ink colour
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Ic.back,
            contentDescription = "পেছনে",
            tint = C.ink
        )
    }

    // "Try again" label for an OutlinedButton
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "আবার চেষ্টা করুন",
            color = C.brand
        )
    }

}
