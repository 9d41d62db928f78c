/*
 * Lets Kotlin's Grouping operations, such as eachCount, aggregate order units keyed by name; each
 * operation iterates the source afresh.
 */
package com.jaldedex.repartidor.ui

import com.jaldedex.repartidor.data.OrderUnit

class OrderUnitGrouping(private val units: kotlin.collections.Iterable<OrderUnit>) : kotlin.collections.Grouping<OrderUnit, kotlin.String> {
    override fun sourceIterator(): kotlin.collections.Iterator<OrderUnit> {
        return units.iterator();
    }
    
    override fun keyOf(element: OrderUnit): kotlin.String {
        return element.name;
    }
}
