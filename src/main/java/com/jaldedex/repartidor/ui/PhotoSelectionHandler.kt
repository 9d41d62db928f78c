/*
 * Passes a chosen photo Uri to model.photo, together with the order fixed at construction.
 */
package com.jaldedex.repartidor.ui

import android.net.Uri

import com.jaldedex.repartidor.data.RouteOrder

private class PhotoSelectionHandler(
    private val model: CourierViewModel,
    private val order: RouteOrder
) : (Uri) -> Unit {
    override fun invoke(it: Uri) {
        model.photo(order, it)
    }
}
