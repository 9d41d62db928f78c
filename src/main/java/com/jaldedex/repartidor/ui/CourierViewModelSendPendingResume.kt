/*
 * Resume entry that just delegates to sendPending with no arguments.
 */
package com.jaldedex.repartidor.ui

internal suspend fun CourierViewModel.sendPendingResume() = sendPending()
