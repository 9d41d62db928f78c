/*
 * Refuses to log out while an operation is pending, flagging pendingLogout instead. Otherwise it
 * clears media and drafts, ends the stored session on IO, and shows a busy logged-out state until
 * revokePending returns.
 */
package com.jaldedex.repartidor.ui

import com.jaldedex.repartidor.data.CourierMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CourierViewModel.logoutFlow() {
	try {
		val pending = withContext(Dispatchers.IO) { sessions.pendingOperation() != null }
		if (pending) {
			mutable.value = state.value.copy(pendingLogout = true, error = "Confirma el envío pendiente antes de cerrar sesión.", busy = false)
			return
		}
		CourierMedia.clearCache()
		paymentDrafts.clearAll()
		withContext(Dispatchers.IO) {
			// The pending operation is read again, so one queued after the check above still has
			// its media discarded.
			sessions.pendingOperation()?.let(::discardMedia)
			sessions.token()?.let(sessions::startLogout)
			sessions.delete()
		}
		mutable.value = CourierState(false, busy = true)
		revokePending()
		mutable.value = CourierState(false)
	} catch (error: Exception) { fail(error) }
}
