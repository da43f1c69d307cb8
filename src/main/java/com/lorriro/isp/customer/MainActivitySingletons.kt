/*
 * Holds two label lambdas with a RowScope receiver, so they can only be placed as row content.
 */
package com.lorriro.isp.customer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object MainActivitySingletons {
    /**
     * Updater.state is read each time this composes: "ready" shows the install label, and any
     * other value shows the update label.
     */
    val updateLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            if (Updater.state == "ready") "ইনস্টল" else "আপডেট করুন",
            fontSize = 13.sp
        )
    }
    val restartLabel: @Composable (RowScope.() -> Unit) = {
        Text("রিস্টার্ট করে চালু করুন", color = C.brand)
    }

}
