/*
 * Shows the content in a full-screen dialog as a sheet anchored to the bottom edge, whose height
 * is capped and which stays put under drags.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Bottom sheet that doesn't follow drags, so maps and scrolling inside it keep their gestures.
 * Closes on back or a tap outside.
 */
@Composable
fun FixedBottomSheet(dismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog's Box fill the whole screen instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The sheet grows with its content up to 720.dp; taller content must scroll inside, as
            // PartialDialog's column does.
            Surface(Modifier.fillMaxWidth().heightIn(max = 720.dp), shape = MaterialTheme.shapes.extraLarge) {
                // Only top padding is added here; side and bottom padding are left to the caller's
                // content.
                Column(Modifier.padding(top = 16.dp), content = content)
            }
        }
    }
}
