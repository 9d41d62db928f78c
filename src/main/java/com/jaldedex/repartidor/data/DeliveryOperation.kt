/*
 * Builds the JSON request for a deliver, reject or location action on a route order, checking the
 * input first with require, so bad input throws IllegalArgumentException. Every request carries
 * the order id, its version and a new request key. Then each action adds its own fields.
 */
package com.jaldedex.repartidor.data

import java.util.UUID

import org.json.JSONObject

object DeliveryOperation {
    fun create(
        order: RouteOrder,
        action: String,
        value: String,
        address: String = "",
        latitude: String = "",
        longitude: String = "",
        reference: String = "",
        phone: String? = null,
    ): JSONObject {
        // Any other action fails here, before any field is checked.
        require(action in listOf("deliver", "reject", "location"))
        val trimmed = value.trim()
        // A deliver needs a receiver name of 1 to 100 trimmed characters. Reject and location both
        // need a reason of 5 to 300, so "Lluv" (4) fails.
        when (action) {
            "deliver" -> require(order.canComplete && trimmed.length in 1..100) { "Indica quién recibió el pedido." }
            else -> require(trimmed.length in 5..300) { "Escribe un motivo de 5 a 300 caracteres." }
        }
        // The reason length is checked first, so a short reason is reported even when the order
        // can't be completed.
        if (action == "reject") {
            require(order.canComplete) { "El pedido no permite registrar otro rechazo." }
        }
        // Cada llamada genera una clave de solicitud nueva.
        val operation = JSONObject()
            .put("order_id", order.id)
            .put("version", order.version)
            .put("request_key", UUID.randomUUID().toString().replace("-", ""))
            .put("action", action)
        // A deliver always sends confirmed=true.
        when (action) {
            "deliver" -> operation.put("received_by", trimmed).put("confirmed", true)
            else -> operation.put("reason", trimmed)
        }
        if (action == "location") {
            val latitudeValue = latitude.toDoubleOrNull()
            val longitudeValue = longitude.toDoubleOrNull()
            // "NaN" and "Infinity" parse as doubles, so the isFinite checks are what reject them.
            // The address is trimmed but the reference is only length-checked.
            require(order.canEditLocation &&
                address.trim().length in 1..250 &&
                reference.length <= 200 &&
                latitudeValue != null &&
                longitudeValue != null &&
                latitudeValue.isFinite() &&
                longitudeValue.isFinite() &&
                latitudeValue in -90.0..90.0 &&
                longitudeValue in -180.0..180.0
            ) { "Revisa la dirección y las coordenadas GPS." }
            operation.put(
                "location",
                JSONObject()
                    .put("address", address.trim())
                    .put("reference", reference)
                    .put("lat", latitudeValue)
                    .put("lng", longitudeValue),
            )
            // phone == null: no se envía el celular. Si viene, se valida y se
            // envía sin espacios, paréntesis ni guiones.
            if (phone != null) {
                // For example, "+51 (987) 654-321" becomes "+51987654321", which passes with its
                // optional 51 prefix.
                val digits = phone.replace(Regex("[\\s()-]"), "")
                require(digits.matches(Regex("(?:\\+?51)?9[0-9]{8}"))) {
                    "Escribe un celular peruano de 9 dígitos que empiece con 9."
                }
                operation.put("phone", digits)
            }
        }
        return operation
    }
}
