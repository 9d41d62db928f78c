/*
 * A state counts as idle whenever busy is false, whatever its other fields hold.
 */
package com.jaldedex.repartidor.ui

internal fun CourierState.isIdle(): Boolean = !busy
