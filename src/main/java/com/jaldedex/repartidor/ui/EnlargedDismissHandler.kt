/*
 * Closes the enlarged avatar by setting its flag to false through setOrderAvatarEnlarged.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

private class EnlargedDismissHandler(
    private val enlarged: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        enlarged.setOrderAvatarEnlarged(false)
    }
}
