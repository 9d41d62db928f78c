/*
 * Splits a payment over four fixed methods and skips blank or zero fields. Each amount is
 * normalized by PaymentAmount.normalize against the due balance, and the sum must stay within that
 * balance.
 */
package com.jaldedex.repartidor.data

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object MixedPayment {
    /** Arma las partes del pago solo con los métodos llenos: un "0" significa "este método no se usó". */
    @Throws(JSONException::class)
    fun parts(amounts: Map<String, String>, references: Map<String, String>, due: Double): JSONArray {
        var total = BigDecimal.ZERO
        return JSONArray().also { payments ->
            listOf("yape", "transfer", "cash", "office").forEach { method ->
                val raw = amounts[method].orEmpty().trim()
                if (raw.isEmpty()) return@forEach
                val value = raw.replace(',', '.').toBigDecimalOrNull()
                // "0" and "0,00" are skipped here. They are not passed to normalize, which would
                // reject them.
                if (value != null && value.compareTo(BigDecimal.ZERO) == 0) return@forEach
                val amount = PaymentAmount.normalize(raw, due)
                    ?: throw IllegalArgumentException("Revisa el importe de cada método; no debe superar el saldo.")
                // Cash and office never carry a reference.
                val reference = if (method in listOf("cash", "office")) "" else references[method].orEmpty().trim()
                require(reference.length <= 100)
                total = total.add(BigDecimal(amount))
                payments.put(JSONObject().put("method", method).put("amount", amount).put("reference", reference))
            }
            // Each part passed on its own, so only the sum is checked here. With due 50, yape 30
            // plus cash 30 fails. All blank also fails.
            require(total > BigDecimal.ZERO && total <= BigDecimal.valueOf(due)) {
                "El total debe ser mayor a cero y no superar el saldo pendiente."
            }
        }
    }
}
