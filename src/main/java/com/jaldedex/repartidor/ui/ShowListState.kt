/*
 * Function object that returns a fresh Compose boolean state, false, per call.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowListState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false);
    }
}
