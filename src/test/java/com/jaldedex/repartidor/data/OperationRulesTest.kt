/*
 * Checks the rules that DeliveryOperation.create, PaymentAmount.normalize and MixedPayment.parts
 * apply to courier input. Refusals are expected as IllegalArgumentException, while the accepted
 * cases are read back from the JSON they produce. op and loc fix every argument except the one a
 * test varies. Orders come from testOrder in PlainRulesTest: id 7, version 3, status
 * out_for_delivery, state pending.
 */
package com.jaldedex.repartidor.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric provides the Android org.json classes that the operations are built from and read
 * back with.
 */
@RunWith(RobolectricTestRunner::class)
class OperationRulesTest {
    /**
     * Passes only when block throws IllegalArgumentException. Any other exception, or no
     * exception, fails the test.
     */
    private fun refused(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    private fun op(order: RouteOrder = testOrder(), action: String = "deliver", value: String = "Cliente ausente") =
        DeliveryOperation.create(order, action, value, "Av. Sol 1", "-12.05", "-77.04")

    private fun loc(address: String = " Av. Sol 1 ", lat: String = "-12.05", lng: String = "-77.04", ref: String = "", phone: String? = null) =
        DeliveryOperation.create(testOrder(), "location", "Mal ubicado", address, lat, lng, ref, phone)

    /**
     * The payload copies the order's id and version. deliver puts the trimmed value in received_by
     * with confirmed true and no reason. reject puts it in reason, with no received_by and no
     * location.
     */
    @Test fun sendsEachActionsFieldsWithAFreshRequestKey() {
        refused { op(action = "pay") }
        val deliver = op(value = "  Ana  ")
        assertEquals(
            listOf(7L, 3, "deliver", "Ana", true, false),
            with(deliver) { listOf(getLong("order_id"), getInt("version"), getString("action"), getString("received_by"), getBoolean("confirmed"), has("reason")) },
        )
        // The request key is 32 lowercase hex characters, and two calls give different keys.
        assertTrue(deliver.getString("request_key").matches(Regex("[0-9a-f]{32}")))
        assertNotEquals(deliver.getString("request_key"), op().getString("request_key"))
        val reject = op(action = "reject", value = " Cliente ausente ")
        assertEquals(listOf("Cliente ausente", false, false), listOf(reject.getString("reason"), reject.has("received_by"), reject.has("location")))
    }

    /**
     * Lengths are measured after trimming. deliver takes 1 to 100 characters, while reject and
     * location take 5 to 300. For example, " abcd " trims to 4 characters and is refused.
     */
    @Test fun textLengthsCountAfterTrimming() {
        op(value = " A ")
        op(value = " " + "a".repeat(100) + " ")
        refused { op(value = "   ") }
        refused { op(value = "a".repeat(101)) }
        for (action in listOf("reject", "location")) {
            op(action = action, value = " abcde ")
            op(action = action, value = "a".repeat(300))
            refused { op(action = action, value = " abcd ") }
            refused { op(action = action, value = "a".repeat(301)) }
        }
    }

    /**
     * The order must be in state pending with status out_for_delivery. A rejected state or a ready
     * status is refused.
     */
    @Test fun deliverAndRejectNeedAPendingOrderOutForDelivery() {
        for (action in listOf("deliver", "reject")) {
            op(action = action)
            refused { op(testOrder(state = "rejected"), action) }
            refused { op(testOrder(status = "ready"), action) }
        }
    }

    /**
     * Location can be edited while the status is received, preparing, ready or out_for_delivery,
     * and is refused once it is delivered.
     */
    @Test fun locationIsEditableOnlyBeforeDelivery() {
        listOf("received", "preparing", "ready", "out_for_delivery").forEach { op(testOrder(status = it), "location") }
        refused { op(testOrder(status = "delivered"), "location") }
    }

    @Test fun locationNeedsAnAddressAShortReferenceAndCoordinatesInRange() {
        // The address is trimmed, but the reference is stored as given, spaces included. lat and
        // lng come back as numbers (-12.05), not strings.
        val sent = loc(ref = " Portón ").getJSONObject("location")
        assertEquals(listOf("Av. Sol 1", " Portón ", -12.05, -77.04), with(sent) { listOf(get("address"), get("reference"), get("lat"), get("lng")) })
        loc(address = "a".repeat(250), ref = "r".repeat(200), lat = "90", lng = "-180")
        loc(lat = "-90", lng = "180")
        listOf("   ", "a".repeat(251)).forEach { refused { loc(address = it) } }
        // A 200-character reference is accepted, but one leading space plus 200 characters is
        // refused. So the reference limit counts the untrimmed length.
        refused { loc(ref = " " + "r".repeat(200)) }
        // Latitude must lie between -90 and 90 inclusive, and longitude between -180 and 180. NaN,
        // Infinity and a comma decimal are refused.
        listOf("90.01", "-90.01", "NaN", "Infinity", "12,5").forEach { refused { loc(lat = it) } }
        listOf("180.01", "-180.01").forEach { refused { loc(lng = it) } }
    }

    @Test fun phoneIsOptionalAndMustBeAPeruvianMobile() {
        assertFalse(loc().has("phone"))
        // Spaces, brackets and dashes are stripped, and a kept "+" stays in front. The phone must
        // be 9 digits starting with 9, optionally preceded by 51 or +51. Dots, a wrong first
        // digit, 8 or 10 digits, +52 and an empty string are refused.
        assertEquals("+51987654321", loc(phone = "(+51) 987-654-321").getString("phone"))
        listOf("987654321", "51987654321").forEach { assertEquals(it, loc(phone = it).getString("phone")) }
        listOf("887654321", "98765432", "9876543210", "+52987654321", "987.654.321", "").forEach { refused { loc(phone = it) } }
    }

    @Test fun amountsTakeCommasAndAtMostTwoDecimalsWithinTheBalance() {
        // A comma becomes a dot and the amount is padded to two decimals, so " 12,5 " becomes
        // "12.50". An amount equal to the balance, such as "20" against 20.0, is allowed. Unlike
        // create, bad input returns null instead of throwing.
        assertEquals("12.50", PaymentAmount.normalize(" 12,5 ", 20.0))
        assertEquals("20.00", PaymentAmount.normalize("20", 20.0))
        listOf("20.01", "0", "0,00", "1.234", "1e1", "-5", "+5", "1 0").forEach { assertNull(it, PaymentAmount.normalize(it, 20.0)) }
    }

    private fun parts(amounts: Map<String, String>, refs: Map<String, String> = emptyMap(), due: Double = 50.0) =
        MixedPayment.parts(amounts, refs, due)

    /**
     * Zero and blank amounts are dropped. Output follows the fixed order yape, transfer, cash,
     * office, whatever the map order, so yape 12.50 comes before office 5.00.
     */
    @Test fun partsSkipZeroAndBlankMethodsInAFixedOrder() {
        val sent = parts(linkedMapOf("office" to "5", "cash" to "0,00", "transfer" to " ", "yape" to "12,5"))
        assertEquals("""[{"method":"yape","amount":"12.50","reference":""},{"method":"office","amount":"5.00","reference":""}]""", sent.toString())
    }

    @Test fun onlyYapeAndTransferCarryAReferenceOfUpTo100() {
        // References are trimmed for yape and transfer only. cash and office always get "" even
        // when a reference is supplied.
        val sent = parts(mapOf("yape" to "1", "transfer" to "1", "cash" to "1", "office" to "1"), mapOf("yape" to " a ", "transfer" to "b", "cash" to "c", "office" to "d"))
        assertEquals(listOf("a", "b", "", ""), (0 until 4).map { sent.getJSONObject(it).getString("reference") })
        parts(mapOf("yape" to "1"), mapOf("yape" to "r".repeat(100)))
        refused { parts(mapOf("yape" to "1"), mapOf("yape" to "r".repeat(101))) }
    }

    @Test fun partsMustAddUpToMoreThanZeroWithinTheBalance() {
        // 0.10 + 0.20 is accepted against a balance of 0.3, even though the same sum in doubles is
        // slightly above 0.3.
        assertEquals(2, parts(mapOf("yape" to "0.10", "cash" to "0.20"), due = 0.3).length())
        // Refused cases: 60 or 30 + 30 exceeds the balance of 50, "abc" is not a number, and a
        // zero plus a blank leaves nothing to send.
        listOf(mapOf("cash" to "60"), mapOf("yape" to "30", "cash" to "30"), mapOf("cash" to "abc"), mapOf("yape" to "0", "cash" to " "))
            .forEach { refused { parts(it) } }
    }
}
