/*
 * Each call returns a new Compose boolean state initialized to false.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ConfirmedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false);
    }
}
