/*
 * Reads the session token; refresh treats a null result as signed out.
 */
package com.jaldedex.repartidor.ui

suspend fun CourierViewModel.loadToken() = sessions.token()
