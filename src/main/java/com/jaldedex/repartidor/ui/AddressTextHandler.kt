/*
 * Caps the address text at its first 250 characters, so a 300-character paste keeps 250, and
 * passes it to setLocationEditorAddress on the held state.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

private class AddressTextHandler(
    private val address: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        address.setLocationEditorAddress(it.take(250))
    }
}
