/*
 * Resends pending work, passing any exception to fail instead of crashing.
 */
package com.jaldedex.repartidor.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun CourierViewModel.retryOperation() {
    viewModelScope.launch { try { sendPending() } catch (error: Exception) { fail(error) } }
}
