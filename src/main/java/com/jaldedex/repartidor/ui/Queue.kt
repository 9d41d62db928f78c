/*
 * Queues a courier operation: once the state turns idle it marks an operation pending, imports any
 * attached images and records their names in the payload, stores the payload for the delivery date
 * on the IO dispatcher, then sends pending work.
 */
package com.jaldedex.repartidor.ui

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.jaldedex.repartidor.data.CourierMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun CourierViewModel.queue(image: Uri?, payload: JSONObject, images: Map<String, Uri>) {
    viewModelScope.launch {
        state.first { it.isIdle() }
        // Nothing is queued when signed out or while another operation is still pending.
        if (!state.value.signedIn || state.value.pendingOperation) return@launch
        mutable.value = state.value.copy(pendingOperation = true, error = null)
        try {
            image?.let { payload.put("_image", CourierMedia.importImage(getApplication(), it).name) }
            if (images.isNotEmpty()) {
                val refs = JSONObject().also { payload.put("_images", it) }
                images.forEach { (kind, uri) -> refs.put(kind, CourierMedia.importImage(getApplication(), uri).name) }
            }
            withContext(Dispatchers.IO) { sessions.enqueueOperation(state.value.deliveryDate, payload) }
            mutable.value = state.value.copy(pendingOperation = true)
            sendPending()
        } catch (error: Exception) {
            // Recovery runs only if the pending flag has already been cleared when the error is
            // caught.
            if (!state.value.pendingOperation) withContext(Dispatchers.IO) { sessions.recoverPendingOperation(payload) }
            fail(error)
        }
    }
}
