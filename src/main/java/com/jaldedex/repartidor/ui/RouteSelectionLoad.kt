/*
 * Reads the saved route selection from sessions; refresh calls it on IO.
 */
package com.jaldedex.repartidor.ui

suspend fun CourierViewModel.loadSavedSelection() = sessions.routeSelection()
