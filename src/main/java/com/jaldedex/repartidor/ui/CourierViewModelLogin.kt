/*
 * Revokes pending work, logs in with the trimmed email, saves the session on the IO dispatcher,
 * then resets route selection and loads the profile; every failure ends in fail.
 */
package com.jaldedex.repartidor.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CourierViewModel.loginFlow(email: String, password: String) {
	try {
		revokePending()
		val next = api.login(email.trim(), password)
		try {
			withContext(Dispatchers.IO) { sessions.save(next) }
		} catch (error: Exception) {
			// A failed save logs the new session out again; errors from that logout are swallowed
			// so the save error is the one rethrown.
			runCatching { api.logout(next) }
			throw error
		}
		mutable.value = CourierState(true, true, true)
		selectionRestored = true
		selectedRouteId = null
		loadProfile(next)
	} catch (error: Exception) {
		fail(error)
	}
}
