package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedRouteIdState : () -> MutableState<kotlin.Long?> {
    override fun invoke(): MutableState<kotlin.Long?> {
        // The type argument types the state as Long?, so an id can later replace the initial null.
        return mutableStateOf<kotlin.Long?>(null);
    }
}
