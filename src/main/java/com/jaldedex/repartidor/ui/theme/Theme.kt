/*
 * Applies Material 3 with a light color scheme that sets only primary, secondary and
 * secondaryContainer and keeps the defaults for every other role.
 */
package com.jaldedex.repartidor.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun JaldeDexRepartidorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF263020), secondary = Color(0xFF4F6300), secondaryContainer = Color(0xFFB6E600)),
        content = content,
    )
}
