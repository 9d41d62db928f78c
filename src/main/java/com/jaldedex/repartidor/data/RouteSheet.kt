/*
 * Turns the server's route JSON into a RouteSheet. The "route" object supplies the id, the title
 * and the turn label. Each "orders" entry becomes a RouteOrder, built from its customer, location,
 * items and optional delivery lines; the delivery lines go through parseDeliveryLine. The optional
 * "settlement" and "received_returns" sections are added when present. Required keys are read with
 * get* calls, which throw JSONException when missing. Optional keys use opt* calls with defaults,
 * so they never fail when absent.
 */
package com.jaldedex.repartidor.data

import java.math.BigDecimal
import org.json.JSONObject

data class RouteSheet(
    val id: Long,
    val title: String,
    val orders: List<RouteOrder>,
    // Etiqueta de la hoja para el repartidor.
    val turnLabel: String = title,
    // Liquidación por medio, en centavos, o null.
    val settlement: Map<String, Long>? = null,
    // Devoluciones recibidas.
    val receivedReturns: List<DispatchProduct> = emptyList(),
) {
    companion object {
        /**
         * Everything is parsed in one pass. Any missing required field aborts the whole sheet
         * instead of skipping a single order.
         */
        fun parse(json: JSONObject): RouteSheet {
            val route = json.getJSONObject("route")
            val array = json.getJSONArray("orders")
            val orders = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val customer = item.getJSONObject("customer")
                val location = item.getJSONObject("location")
                val unitsArray = item.getJSONArray("items")
                // optJSONArray yields null when the key is absent, and orEmpty below then turns
                // that into an empty delivery line list.
                val linesArray = item.optJSONArray("delivery_lines")
                // optDouble returns NaN for a missing lat or lng, so the isFinite and range checks
                // make missing or out-of-range coordinates null. Subtotal and chargeTotal fall
                // back to the order total. hasPhoto and photoVersion are false and 0 when "photo"
                // is absent.
                RouteOrder(
                    id = item.getLong("id"),
                    version = item.getInt("version"),
                    name = customer.getString("name"),
                    phone = customer.optString("phone"),
                    address = location.optString("address"),
                    reference = location.optString("reference"),
                    latitude = location.optDouble("lat").takeIf { it.isFinite() && it in -90.0..90.0 },
                    longitude = location.optDouble("lng").takeIf { it.isFinite() && it in -180.0..180.0 },
                    state = item.getString("app_state"),
                    status = item.getString("status"),
                    rejection = if (item.isNull("rejection_reason")) {
                        ""
                    } else {
                        // isNull is true both when the key is absent and when it holds JSON null,
                        // so either case gives an empty reason.
                        item.optString("rejection_reason")
                    },
                    total = item.getDouble("total"),
                    due = item.getDouble("amount_due"),
                    items = (0 until unitsArray.length()).map { unitIndex ->
                        val unit = unitsArray.getJSONObject(unitIndex)
                        // A missing unit_price counts as 0.0 and a missing dish_id becomes 0.
                        // inCombo is true only for a positive combo_id.
                        OrderUnit(
                            name = unit.getString("name"),
                            note = unit.optString("note"),
                            combo = if (unit.isNull("combo_name")) {
                                ""
                            } else {
                                // Absent or JSON-null combo names become an empty string, as with
                                // the rejection reason.
                                unit.optString("combo_name")
                            },
                            price = unit.optDouble("unit_price", 0.0),
                            dishId = unit.optLong("dish_id"),
                            inCombo = unit.optLong("combo_id") > 0,
                        )
                    },
                    subtotal = item.optDouble("subtotal", item.getDouble("total")),
                    discount = item.optDouble("discount", 0.0),
                    delivery = item.optDouble("delivery", 0.0),
                    hasPhoto = item.optJSONObject("photo")?.optBoolean("has_photo") ?: false,
                    photoVersion = item.optJSONObject("photo")?.optInt("version") ?: 0,
                    deliveryLines = linesArray?.let { lines ->
                        (0 until lines.length()).map { lineIndex -> parseDeliveryLine(lines.getJSONObject(lineIndex)) }
                    }.orEmpty(),
                    returnTotal = item.optDouble("return_total", 0.0),
                    chargeTotal = item.optDouble("charge_total", item.getDouble("total")),
                    partialReason = item.optString("partial_reason"),
                    partialDelivery = item.optBoolean("partial_delivery"),
                    officePaid = item.optDouble("office_paid", 0.0),
                )
            }
            // Sin turn_label se usa el nombre de la ruta.
            val turnLabel = route.optString("turn_label", route.getString("name"))
            val settlementJson = json.optJSONObject("settlement")
            // Each settlement value is read as a decimal string and shifted two places into cents,
            // so "12.50" becomes 1250. longValueExact throws ArithmeticException if a fraction
            // survives, as with "1.005", or if the value overflows a Long.
            val settlement = settlementJson?.let { obj ->
                buildMap {
                    obj.keys().forEach { key ->
                        put(key, BigDecimal(obj.getString(key)).movePointRight(2).longValueExact())
                    }
                }
            }
            val returnsArray = json.optJSONArray("received_returns")
            val receivedReturns = returnsArray?.let { arr ->
                (0 until arr.length()).map { i ->
                    val entry = arr.getJSONObject(i)
                    // Cents stay null when the key is absent or null; otherwise getLong must
                    // succeed.
                    DispatchProduct(entry.getString("name"), entry.getInt("quantity"), if (entry.isNull("cents")) null else entry.getLong("cents"))
                }
            }.orEmpty()
            // The sheet id and title come from the route object, not from the top-level JSON.
            return RouteSheet(route.getLong("id"), route.getString("name"), orders, turnLabel, settlement, receivedReturns)
        }
    }
}
