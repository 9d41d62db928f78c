/*
 * Returns the string list from sessions.pendingLogouts() unchanged, suspending while it runs.
 */
package com.jaldedex.repartidor.ui

internal suspend fun CourierViewModel.revokePendingList(): List<String> = sessions.pendingLogouts()
