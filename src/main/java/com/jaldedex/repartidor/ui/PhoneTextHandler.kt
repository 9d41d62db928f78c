/*
 * Caps phone input at 25 characters before storing it in the editor state.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

private class PhoneTextHandler(
    private val phone: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        phone.setLocationEditorPhone(it.take(25))
    }
}
