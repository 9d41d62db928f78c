/*
 * Tests three data-layer paths under Robolectric. RouteSheet.parse turns server JSON into the
 * sheet model, and results are compared whole against objects built by hand. CourierApi is run
 * against a local HttpServer to check how status codes and bodies become results or exceptions.
 * PaymentDraftStore is checked with SessionStore on the application context for how drafts are
 * tied to a session and to the order version.
 */
package com.jaldedex.repartidor.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SheetRulesTest {
    /**
     * Settlement strings become cents ("12.50" → 1250, "0.05" → 5). A null rejection_reason or
     * combo_name becomes "". An item with a combo_id is marked as part of a combo. A null lng
     * stays null, and a return with null cents keeps null.
     */
    @Test fun parsesASheetAsTheServerSendsIt() {
        val sheet = RouteSheet.parse(JSONObject("""{"route":{"id":101,"name":"Ruta 1 - Cercado","turn_label":"Turno 1"},
            "orders":[{"id":1001,"version":2,"customer":{"name":"María","phone":"987111222"},
              "location":{"address":"Calle 1","reference":"","lat":-16.4,"lng":null},
              "status":"out_for_delivery","app_state":"pending","rejection_reason":null,
              "items":[{"name":"Pan","note":"","combo_name":"Desayuno","unit_price":0,"dish_id":12,"combo_id":11},
                {"name":"Yema","note":"Tostado","combo_name":null,"unit_price":3.5,"dish_id":11,"combo_id":null}],
              "subtotal":18.5,"total":21.5,"discount":2,"delivery":5,"photo":{"has_photo":true,"version":4},
              "delivery_lines":[{"key":"L1","name":"Desayuno","quantity":1,"cents":1500,"returned":1,"combo":true,"notes":"",
                "components":[{"name":"Pan","quantity":2}]}],
              "partial_reason":"","partial_delivery":false,"return_total":15,"charge_total":6.5,"amount_due":6.5,"office_paid":0}],
            "settlement":{"cash":"12.50","net":"0.05"},
            "received_returns":[{"name":"Yema","quantity":2,"cents":700},{"name":"Pan","quantity":2,"cents":null}]}"""))
        val order = RouteOrder(
            id = 1001, version = 2, name = "María", phone = "987111222", address = "Calle 1", reference = "", latitude = -16.4,
            longitude = null, state = "pending", status = "out_for_delivery", rejection = "", total = 21.5, due = 6.5,
            items = listOf(OrderUnit("Pan", "", "Desayuno", 0.0, 12, true), OrderUnit("Yema", "Tostado", "", 3.5, 11, false)),
            subtotal = 18.5, discount = 2.0, delivery = 5.0, hasPhoto = true, photoVersion = 4,
            deliveryLines = listOf(DeliveryLine("L1", "Desayuno", 1, 1500, 1, true, "", listOf(DeliveryComponent("Pan", 2)))),
            returnTotal = 15.0, chargeTotal = 6.5,
        )
        assertEquals(
            RouteSheet(101, "Ruta 1 - Cercado", listOf(order), "Turno 1", mapOf("cash" to 1250L, "net" to 5L),
                listOf(DispatchProduct("Yema", 2, 700), DispatchProduct("Pan", 2, null))),
            sheet,
        )
    }

    /**
     * A missing turn_label falls back to the route name, and a missing settlement is null. An
     * out-of-range lat of 95 becomes null while -71 is kept. subtotal and chargeTotal both fall
     * back to total.
     */
    @Test fun olderSheetsFallBackToDefaults() {
        val sheet = RouteSheet.parse(JSONObject("""{"route":{"id":5,"name":"Ruta 2"},"orders":[{"id":1,"version":1,
            "customer":{"name":"Ana"},"location":{"lat":95,"lng":-71},"status":"rejected","app_state":"rejected",
            "rejection_reason":"No estaba","items":[],"total":12,"amount_due":0}]}"""))
        val order = sheet.orders.single()
        assertEquals(listOf("Ruta 2", null, emptyList<Any>()), listOf(sheet.turnLabel, sheet.settlement, sheet.receivedReturns))
        assertEquals(listOf(null, -71.0, "No estaba"), listOf(order.latitude, order.longitude, order.rejection))
        assertEquals(listOf(12.0, 12.0, emptyList<Any>()), listOf(order.subtotal, order.chargeTotal, order.deliveryLines))
    }

    @Test fun apiReadsTheProfileAndMapsRefusals() = runBlocking<Unit> {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Responses depend only on the query string. The profile needs "Bearer t" or gets 401, and
        // any other query gets a 200 HTML body.
        server.createContext("/") { exchange ->
            val (code, body) = when (exchange.requestURI.query) {
                "route=courier/v1/profile&date=2024-05-01" -> if (exchange.requestHeaders.getFirst("Authorization") != "Bearer t") 401 to "" else
                    200 to """{"user":{"name":"Ana","email":"a@x.pe"},"details":{"phone":"987654321"},
                        "routes":[{"id":101,"name":"Ruta 1","date":"2024-05-01","turn":2},{"id":102,"name":"Ruta 2","date":"2024-05-01"}]}"""
                "route=courier/v1/login" -> 409 to """{"error":"x"}"""
                "route=courier/v1/logout" -> 500 to "<html/>"
                else -> 200 to "<html/>"
            }
            val bytes = body.toByteArray()
            // -1 tells HttpServer that there is no response body.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val api = CourierApi("http://127.0.0.1:${server.address.port}/")
            val routes = listOf(CourierRoute(101, "Ruta 1", "2024-05-01", 2), CourierRoute(102, "Ruta 2", "2024-05-01", 1))
            // A route without a turn gets turn 1, and missing profile fields become "".
            assertEquals(CourierProfile(CourierUser("Ana", "a@x.pe"), "987654321", "", "", routes), api.profile("t", "2024-05-01"))
            val refused = runCatching { api.login("a", "b") }.exceptionOrNull() as ApiFailure
            // A JSON refusal gives an ApiFailure with the HTTP status and its "error" text as the
            // message.
            assertEquals(409 to "x", refused.status to refused.message)
            val failed = runCatching { api.logout("t") }.exceptionOrNull() as ApiFailure
            // A non-JSON error body gives a fixed message that includes the status.
            assertEquals(500 to "El servidor no pudo responder (500).", failed.status to failed.message)
            val odd = runCatching { api.finance("t", "2024-05-01") }.exceptionOrNull()
            // A 200 response that is not JSON raises a plain IOException, not an ApiFailure.
            assertTrue(odd is IOException && odd !is ApiFailure)
        } finally {
            server.stop(0)
        }
    }

    @Test fun aNewOrderVersionDropsTheDraftAndOnlyItsOwnImages() = runBlocking<Unit> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Saving the token signs the session in, so drafts can be stored.
        val sessions = SessionStore(context, "https://s.pe/").apply { save("tok") }
        val store = PaymentDraftStore(context, sessions)
        val order = testOrder()
        store.save(order, mapOf("cash" to "10"), emptyMap())
        val own = File(context.filesDir, "draft-a.image")
        val outside = File(context.filesDir.parentFile, "draft-b.image")
        val foreign = File(context.filesDir, "photo.image")
        listOf(own, outside, foreign).forEach { it.writeText("x") }
        // The images point to three files: a draft file inside filesDir, a relative path that
        // leaves filesDir, and a file whose name does not start with draft-.
        val images = JSONObject().put("yape", own.name).put("transfer", "../draft-b.image").put("cash", foreign.name)
        sessions.savePaymentDraft(order.id, store.read(order)!!.put("images", images))
        assertEquals("10", store.read(order)!!.getJSONObject("amounts").getString("cash"))
        // Reading with version 4 finds the draft saved for version 3, returns null and deletes the
        // draft.
        assertNull(store.read(testOrder(version = 4)))
        assertNull(sessions.paymentDraft(order.id))
        // Only draft-a.image is removed. The file reached by ../ and photo.image are left in
        // place.
        assertEquals(listOf(false, true, true), listOf(own, outside, foreign).map(File::exists))
        val signedOut = SessionStore(context, "https://otro.pe/")
        PaymentDraftStore(context, signedOut).save(order, mapOf("cash" to "1"), emptyMap())
        // A session that never saved a token keeps no draft.
        assertFalse(signedOut.paymentDraft(order.id) != null)
    }
}
