/*
 * Tests rules that run on the plain JVM: dispatch product tallies, server endpoint checks and ids,
 * route titles and choice, the expected collection, refresh timing and the in-memory media cache.
 * testOrder is shared with the other test classes in this package.
 */
package com.jaldedex.repartidor.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every order gets id 7, empty customer fields, no coordinates and zero money. Only status, state,
 * version, items and lines can vary.
 */
internal fun testOrder(
    status: String = "out_for_delivery",
    state: String = "pending",
    version: Int = 3,
    items: List<OrderUnit> = emptyList(),
    lines: List<DeliveryLine> = emptyList(),
) = RouteOrder(
    id = 7, version = version, name = "Ana", phone = "", address = "", reference = "", latitude = null, longitude = null,
    state = state, status = status, rejection = "", total = 0.0, due = 0.0, items = items, deliveryLines = lines,
)

class PlainRulesTest {
    private fun p(name: String, quantity: Int, cents: Long?) = DispatchProduct(name, quantity, cents)
    // The line's key is the same as its name, and it counts as a combo exactly when components are
    // given.
    private fun line(name: String, quantity: Int, cents: Long, returned: Int = 0, vararg parts: DeliveryComponent) =
        DeliveryLine(name, name, quantity, cents, returned, parts.isNotEmpty(), components = parts.toList())

    // An order without delivery lines contributes one entry per item. Entries are merged by name
    // and price: two Lomo items at 12.50 plus one Lomo line of 1300 cents give Lomo 3 units for
    // 1250 + 1250 + 1300 = 3800. A combo item has no price (null) and stays separate from the
    // Chicha sold at 1.15.
    @Test fun ordersWithoutLinesGiveOneEntryPerItemMergedWithLines() {
        val items = listOf(
            OrderUnit("Lomo", "", "", 12.5), OrderUnit("Lomo", "", "", 12.5),
            OrderUnit("Chicha", "", "Menú", 3.0, inCombo = true), OrderUnit("Chicha", "", "", 1.15),
        )
        val orders = listOf(testOrder(items = items), testOrder(lines = listOf(line("Lomo", 1, 1300))))
        assertEquals(listOf(p("Chicha", 1, null), p("Chicha", 1, 115), p("Lomo", 3, 3800)), dispatchProducts(orders))
    }

    // Rejected orders count in full: Té 200 and Sopa 2 units for 900. Delivered orders count only
    // their returned units, priced pro rata. Pan 3 units for 1000 with 2 returned gives 2 × 1000 /
    // 3 = 666.67, rounded to 667. Sal with nothing returned and the delivered Té items add
    // nothing.
    @Test fun returnsOnlyCountsRejectedOrdersWholeAndProratedReturnsOfOthers() {
        val items = listOf(OrderUnit("Té", "", "", 2.0))
        val orders = listOf(
            testOrder(state = "delivered", lines = listOf(line("Pan", 3, 1000, 2), line("Sal", 2, 100))),
            testOrder(state = "delivered", items = items),
            testOrder(state = "rejected", items = items),
            testOrder(state = "rejected", lines = listOf(line("Sopa", 2, 900))),
        )
        assertEquals(listOf(p("Pan", 2, 667), p("Sopa", 2, 900), p("Té", 1, 200)), dispatchProducts(orders, returnsOnly = true))
    }

    // The combo line of 2 splits into components multiplied by the line quantity: Papa 2 × 2 = 4
    // and Agua 1 × 2 = 2, both unpriced. It also adds a "Combo · Familiar" price row with quantity
    // 0 and 3000, placed last and kept apart from an ordinary line with the same name. Vacío has
    // quantity 0 and is dropped. A combo line with no components is listed under its name, Box.
    @Test fun combosSplitIntoUnpricedComponentsAndAPriceRowSortedLast() {
        val combo = line("Familiar", 2, 3000, 1, DeliveryComponent("Papa", 2), DeliveryComponent("Agua", 1))
        val lines = listOf(
            combo, line("Papa", 1, 500), line("Combo · Familiar", 1, 100), line("Vacío", 0, 0, 1),
            DeliveryLine("B", "Box", 1, 800, combo = true),
        )
        val orders = listOf(testOrder(lines = lines))
        assertEquals(
            listOf(p("Agua", 2, null), p("Box", 1, 800), p("Combo · Familiar", 1, 100), p("Papa", 4, null), p("Papa", 1, 500), p("Combo · Familiar", 0, 3000)),
            dispatchProducts(orders),
        )
        // One of the two combos is returned, so the components halve (Agua 1, Papa 2) and the
        // price row becomes 3000 / 2 = 1500. Papa's priced line had no return and is left out.
        assertEquals(listOf(p("Agua", 1, null), p("Papa", 2, null), p("Combo · Familiar", 0, 1500)), dispatchProducts(orders, true))
    }

    // The endpoint is trimmed, and the scheme and host are lowercased. The default port 443 is
    // dropped while 8443 is kept, and a trailing slash is added. Refused: http in release, a
    // missing scheme, spaces, user info, a query, a fragment, a port above 65535, a file name, dot
    // segments, percent escapes and empty path segments.
    @Test fun releaseEndpointsNeedHttpsAndComeOutCanonical() {
        assertEquals("https://example.com/app/", ServerEndpoint.normalize(" HTTPS://Example.COM:443/app/ ", false))
        assertEquals("https://example.com:8443/", ServerEndpoint.normalize("https://example.com:8443", false))
        listOf(
            "http://example.com", "http://localhost", "example.com", "https://exa mple.com", "https://u:p@example.com",
            "https://example.com/?a=1", "https://example.com/#x", "https://example.com:70000", "https://example.com/app/index.php",
            "https://example.com/a/../b", "https://example.com/a%20b", "https://example.com//a",
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { ServerEndpoint.normalize(it, false) } }
    }

    @Test fun debugAllowsHttpOnlyForLocalHosts() {
        assertEquals("http://localhost:8080/app/", ServerEndpoint.normalize("http://localhost:8080/app", true))
        assertEquals("http://10.0.2.2/", ServerEndpoint.normalize("http://10.0.2.2:80", true))
        assertThrows(IllegalArgumentException::class.java) { ServerEndpoint.normalize("http://example.com", true) }
    }

    @Test fun endpointIdIsTheSha256Hex() {
        // The id is the lowercase hex SHA-256 of the string exactly as given.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ServerEndpoint.id("abc"))
        assertNotEquals(ServerEndpoint.id("https://a.pe/"), ServerEndpoint.id("https://b.pe/"))
    }

    @Test fun routeChoiceAndTitle() {
        // A name starting with "ruta" and a number, in any case and with or without a space, is
        // cut to "Ruta N". Other names are only trimmed, and a blank name becomes "Ruta #" plus
        // the id, 9 here.
        fun title(name: String) = CourierRoute(9, name, "").displayTitle
        assertEquals(
            listOf("Ruta 3", "Ruta 12", "Centro", "Mi ruta 3", "Ruta #9"),
            listOf(title("Ruta 3 - Centro"), title(" ruta12 norte"), title("  Centro "), title("Mi ruta 3"), title("  ")),
        )
        // The fourth argument is the turn. With turn 1, the first route of that turn (id 1) wins
        // over route 3. A turn with no route gives null. With null, route 2 is chosen here.
        val routes = listOf(CourierRoute(1, "A", "", 1), CourierRoute(2, "B", "", 2), CourierRoute(3, "C", "", 1))
        assertEquals(routes[0], preferredRoute(routes, 1))
        assertNull(preferredRoute(routes, 4))
        assertEquals(routes[1], preferredRoute(routes, null))
    }

    @Test fun expectedIsNetMinusWhatOthersTookNeverNegative() {
        // Expected is net minus office, other_collectors and previous_routes: 100 − 30 − 20 − 10 =
        // 40. Missing keys count as 0, and a negative result such as 100 − 110 is raised to 0.
        assertEquals(40L, routeExpected(mapOf("net" to 100L, "office" to 30L, "other_collectors" to 20L, "previous_routes" to 10L)))
        assertEquals(100L, routeExpected(mapOf("net" to 100L)))
        assertEquals(0L, routeExpected(mapOf("net" to 100L, "previous_routes" to 110L)))
        assertEquals(0L, routeExpected(emptyMap()))
    }

    @Test fun refreshIsNeededUntilASuccessAndAgainOnceStale() {
        // With an interval of 1000 ms, a refresh is needed before any success. After a success at
        // 5000 it is fresh until 5999 and stale again from 6000.
        val policy = RefreshPolicy(1_000)
        assertTrue(policy.needsRefresh(5_000))
        policy.succeeded(5_000)
        assertFalse(policy.needsRefresh(5_999))
        assertTrue(policy.needsRefresh(6_000))
    }

    @Test fun cacheEvictsLeastRecentlyUsedWithinItsBudget() {
        // The budget is 10 units. Reading a makes b the least recently used, so adding c (4 + 4 +
        // 4 = 12) evicts b.
        val cache = MediaMemoryCache<String>(10)
        cache.put("a", "A", 4, 0)
        cache.put("b", "B", 4, 0)
        cache.get("a", 0)
        cache.put("c", "C", 4, 0)
        assertEquals(listOf("A", null, "C"), listOf("a", "b", "c").map { cache.get(it, 0) })
        // Replacing a with size 6 gives 6 + 4 = 10, which still fits, so c is kept.
        cache.put("a", "A2", 6, 0) // a replaced key is not counted twice
        assertEquals("C", cache.get("c", 0))
        cache.put("c", "big", 11, 0) // oversized: not stored, old value dropped, others kept
        assertEquals(listOf("A2", null), listOf("a", "c").map { cache.get(it, 0) })
    }

    // The 100 ms lifetime runs from put: the entry is still returned at 1099 and gone at 1100.
    @Test fun cacheEntriesExpireByAgeNotByLastRead() {
        val cache = MediaMemoryCache<String>(10, lifetimeMs = 100)
        cache.put("a", "A", 4, 1_000)
        assertEquals("A", cache.get("a", 1_099))
        assertNull(cache.get("a", 1_100))
    }
}
