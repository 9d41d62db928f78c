/*
 * Holds the courier screen's state as one read-only value, so each update builds a new instance.
 */
package com.jaldedex.repartidor.ui

import com.jaldedex.repartidor.data.CourierProfile
import com.jaldedex.repartidor.data.RouteSheet
import java.time.LocalDate
import java.time.ZoneId

data class CourierState(
    val restoring: Boolean = true,
    val signedIn: Boolean = false,
    val busy: Boolean = false,
    val profile: CourierProfile? = null,
    val error: String? = null,
    val sheet: RouteSheet? = null,
    val pendingOperation: Boolean = false,
    val deliveryDate: String = LocalDate.now(ZoneId.of("America/Lima")).toString(),
    val latestRouteId: Long? = null,
    val pendingLogout: Boolean = false
)
