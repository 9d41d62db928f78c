/*
 * Caps reference input at 200 characters before storing it in the editor state.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.runtime.MutableState

private class ReferenceTextHandler(
    private val reference: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        reference.setLocationEditorReference(it.take(200))
    }
}
