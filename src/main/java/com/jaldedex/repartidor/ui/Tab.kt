/*
 * Enumerates four tabs, each pairing a Spanish title with a Material icon for display.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Place
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Tab(
    val title: String,
    val icon: ImageVector
) {
    Route("Ruta", Icons.Default.Place),
    /**
     * Uses the auto-mirrored List icon, which flips in right-to-left layouts.
     */
    Dispatch("Recojo", Icons.AutoMirrored.Filled.List),
    Finance("Liquidación", Icons.Default.CheckCircle),
    Profile("Perfil", Icons.Default.AccountCircle)
}
