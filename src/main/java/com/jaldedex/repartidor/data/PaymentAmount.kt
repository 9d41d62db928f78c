package com.jaldedex.repartidor.data

import java.math.BigDecimal

object PaymentAmount {
    /** Acepta hasta dos decimales; rechaza notación científica, signos, espacios internos y ceros. */
    fun normalize(input: String, due: Double): String? {
        val normalized = input.trim().replace(',', '.')
        if (!normalized.matches(Regex("[0-9]+(?:\\.[0-9]{1,2})?"))) return null
        val amount = normalized.toBigDecimalOrNull() ?: return null
        // Example: "12,5" with due 20 gives "12.50". setScale(2) never rounds, because the regex
        // allows at most two decimals.
        if (amount <= BigDecimal.ZERO || amount > BigDecimal.valueOf(due)) return null
        return amount.setScale(2).toPlainString()
    }
}
