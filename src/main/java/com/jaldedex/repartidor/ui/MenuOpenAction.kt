/*
 * A no-argument callback that sets the given menu state to true.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

private class MenuOpenAction(
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = true;
    }
}
