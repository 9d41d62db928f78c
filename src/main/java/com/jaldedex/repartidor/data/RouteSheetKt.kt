/*
 * Builds one DeliveryLine from an entry in an order's delivery_lines for RouteSheet.parse. key,
 * name, quantity and cents are required. returned, combo and notes default to 0, false and empty,
 * and a missing components array gives an empty list.
 */
@file:JvmName("RouteSheetKt")

package com.jaldedex.repartidor.data

import org.json.JSONObject

internal fun parseDeliveryLine(line: JSONObject): DeliveryLine = DeliveryLine(
    key = line.getString("key"),
    name = line.getString("name"),
    quantity = line.getInt("quantity"),
    cents = line.getLong("cents"),
    returned = line.optInt("returned"),
    combo = line.optBoolean("combo"),
    notes = line.optString("notes"),
    components = line.optJSONArray("components")?.let { comps ->
        (0 until comps.length()).map { idx ->
            val component = comps.getJSONObject(idx)
            DeliveryComponent(component.getString("name"), component.getInt("quantity"))
        }
    }.orEmpty(),
)
