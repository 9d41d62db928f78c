/*
 * Turns a map entry into a count-first label: key "Pan" with value 3 gives "3 × Pan".
 */
package com.jaldedex.repartidor.ui

internal object OrderCountLabel : (kotlin.collections.Map.Entry<kotlin.String, kotlin.Int>) -> kotlin.CharSequence {
    override fun invoke(entry: kotlin.collections.Map.Entry<kotlin.String, kotlin.Int>): kotlin.CharSequence {
        return entry.value.toString() + " × " + entry.key;
    }
}
