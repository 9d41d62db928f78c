/*
 * Robolectric UI tests that start MainActivity against a CourierStubServer started fresh for each
 * test. launch builds an activity and waits until its view model is settled, and signIn points the
 * app at the server and logs in, optionally switching to a route. waitUntil advances the Compose
 * clock and the main looper so coroutines and effects make progress between checks. The tests
 * assert both what is on screen and what the server and the SessionStore then hold.
 */
package com.jaldedex.repartidor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.repartidor.data.CourierApi
import com.jaldedex.repartidor.data.ServerSettings
import com.jaldedex.repartidor.data.SessionStore
import com.jaldedex.repartidor.ui.CourierViewModel
import com.jaldedex.repartidor.ui.EditableLocationMapView
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.CourierStubServer
import stubs.CourierStubServer.EMAIL
import stubs.CourierStubServer.ORDER_EDITABLE_PAYMENT
import stubs.CourierStubServer.ORDER_PENDING
import stubs.CourierStubServer.PASSWORD
import stubs.CourierStubServer.ROUTE_TODAY_1
import stubs.CourierStubServer.ROUTE_TODAY_2

/** The jobs, each through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AppTest {
    /**
     * An empty compose rule is used because the activities are started through Robolectric, not by
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: CourierStubServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity
    /**
     * Every controller started in a test is kept so that stopServer can pause, stop and destroy
     * it; runCatching covers controllers whose activity has already finished.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    @Before fun startServer() {
        // Robolectric gives each test a new Application, but this factory keeps the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server = CourierStubServer.start()
    }
    @After fun stopServer() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
    }

    private fun launch(): CourierViewModel {
        // setup() takes the activity through create, start and resume, and the controller is
        // recorded for teardown.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().also(launched::add).get()
        // Waiting for both restoring and busy to be false lets each test start from a settled
        // state.
        return ViewModelProvider(activity)[CourierViewModel::class.java].also { model -> waitUntil { !model.state.value.restoring && !model.state.value.busy } }
    }
    /**
     * update is suspend and checks the server before saving, so it is run blocking.
     */
    private fun pointAtServer() = runBlocking { ServerSettings(app).update(server.url()) }
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Each poll moves the Compose clock on 50 ms and idles the main looper for 20 ms, so delayed
     * and posted work runs between checks, for up to 15 seconds.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(15_000) { compose.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); compose.waitForIdle(); check() }
    /**
     * index chooses among nodes with the same text, e.g. "Cobros" at index 1 is the second order's
     * button.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()
    /**
     * This matches an editable node whose text or label contains the given string.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
    private fun order(id: Long) = server.order(id)
    private fun sessions() = SessionStore(app, server.url())
    /**
     * A 4×4 PNG is written to the cache directory and returned as a file Uri, for the picker
     * answers.
     */
    private fun image(): Uri = File(app.cacheDir, "picked.png").apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.let(Uri::fromFile)
    // Answers the picker or camera that the app started with a picked image.
    private fun pick() {
        // The intent the app last started for a result is answered with RESULT_OK and the image
        // Uri.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(image()))
    }

    private fun deliverFirstOrder() {
        click("Entregar")
        field("Recibido por").performTextInput("María")
        click("Confirmar entrega")
    }
    private fun rejectFirstOrder() {
        click("Rechazar")
        field("Motivo del rechazo").performTextInput("Dirección cerrada")
        click("Confirmar rechazo")
    }

    // On order 1002's payments: a cash amount, and a receipt picked for its editable Yape payment.
    private fun typeCashAndPickYapeReceipt(cash: String) {
        click("Cobros", 1)
        waitFor("Actualizar cobro")
        // The cash amount goes into the second editable field of the payments sheet.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(cash)
        waitFor("Adjuntar comprobante de Yape")
        click("Adjuntar comprobante de Yape")
        click("Elegir de galería")
        pick()
        // The picker sheet closes only after the draft image has been saved.
        waitUntil { compose.onAllNodesWithText("Elegir de galería").fetchSemanticsNodes().isEmpty() }
    }

    private fun signIn(route: Long? = null): CourierViewModel {
        pointAtServer()
        val model = launch()
        waitFor("Iniciar sesión")
        field("Correo").performTextInput(EMAIL)
        field("Contraseña").performTextInput(PASSWORD)
        click("Iniciar sesión")
        // Sign-in counts as done once a sheet has loaded and nothing is in progress.
        waitUntil { model.state.value.sheet != null && !model.state.value.busy }
        if (route != null) {
            model.selectRoute(route)
            waitUntil { model.state.value.sheet?.id == route && !model.state.value.busy }
        }
        return model
    }

    @Test fun startsOnTheSignInScreenWithoutErrorWhenNothingIsStored() {
        launch()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        compose.onNodeWithText("Correo o contraseña", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Configura el servidor", substring = true).assertDoesNotExist()
    }

    @Test fun configuresTheServerAndRestartsBoundToIt() {
        launch()
        // The http address is refused with the HTTPS message before the server's real address is
        // tried.
        field("Servidor").performTextInput("http://localhost/")
        click("Guardar servidor")
        waitFor("El servidor debe usar HTTPS.")
        field("Servidor").performTextReplacement(server.url())
        click("Guardar servidor")
        // A saved address finishes the activity and starts MainActivity again; the new view model
        // must carry the saved address.
        waitUntil { activity.isFinishing }
        assertEquals(server.url(), ServerSettings(app).current())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(server.url(), launch().serverUrl)
    }

    @Test fun signsInWithEmailAndPassword() {
        pointAtServer()
        launch()
        click("Iniciar sesión")
        // Submitting empty fields, then a wrong password, must each show their own message before
        // the right password signs in.
        waitFor("Escribe tu correo y contraseña.")
        field("Correo").performTextInput(EMAIL)
        field("Contraseña").performTextInput("otra")
        click("Iniciar sesión")
        waitFor("Correo o contraseña incorrectos")
        field("Contraseña").performTextReplacement(PASSWORD)
        click("Iniciar sesión")
        waitFor("Pedido #2002 · Pendiente")
        assertTrue(server.tokenValid(sessions().token()))
    }

    @Test fun restoresTheSessionAndSavedRouteThenEndsAnExpiredOne() {
        signIn(ROUTE_TODAY_1)
        val restored = launch()
        waitUntil { restored.state.value.sheet?.id == ROUTE_TODAY_1 }
        // The token is logged out on the server directly, so the next launch finds the stored
        // session expired and must clear it.
        runBlocking { CourierApi(server.url()).logout(sessions().token()!!) }
        launch()
        waitFor("La sesión venció")
        assertNull(sessions().token())
    }

    @Test fun refreshesOnForegroundOnlyOnceTheDataIsStale() {
        val model = signIn(ROUTE_TODAY_1)
        deliverOnServer()
        // A foreground return right after sign-in still shows Pendiente even though the server
        // changed the order; only after the clock moves 61 seconds does a return reload it.
        launched.last().pause().stop().start().resume()
        waitUntil { !model.state.value.busy }
        compose.onNodeWithText("Pedido #1001 · Pendiente").assertExists()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        launched.last().pause().stop().start().resume()
        waitFor("Pedido #1001 · Entregado")
    }

    private fun deliverOnServer() = runBlocking {
        // A different request_key makes this delivery look like it came from another device, so
        // the app's later rejection of the same order meets a state that has already changed.
        val operation = JSONObject().put("order_id", ORDER_PENDING).put("version", 1).put("request_key", "otro-dispositivo").put("action", "deliver").put("received_by", "Vecina")
        CourierApi(server.url()).operation(sessions().token()!!, operation)
    }

    @Test fun aFinalRefusalHandsTheOperationToRecoveryAndReloads() {
        val model = signIn(ROUTE_TODAY_1)
        deliverOnServer()
        rejectFirstOrder()
        // The refused rejection must leave the queue empty, show an error, and reload the sheet
        // with the server's delivered state.
        waitUntil { !model.state.value.busy && model.state.value.sheet?.orders?.first()?.state == "delivered" }
        assertFalse(model.state.value.pendingOperation)
        assertNull(sessions().pendingOperation())
        assertNotNull(model.state.value.error)
        assertEquals("delivered", order(ORDER_PENDING).getString("app_state"))
    }

    @Test fun aPaymentWhoseIdIsStoredIsNotSentTwiceOnlyItsReceipt() {
        signIn(ROUTE_TODAY_1)
        // The receipt is copied under a media- name in filesDir, as importImage would name it, and
        // must be deleted once sent.
        val receipt = File(app.filesDir, "media-recibo.image").apply { writeBytes(app.contentResolver.openInputStream(image())!!.readBytes()) }
        // Because the queued payment already carries payment_id 5001, the retry must upload only
        // the receipt; the server must still hold one payment, now with a receipt.
        sessions().enqueueOperation(LocalDate.now().toString(), JSONObject().put("_type", "payment").put("order_id", ORDER_EDITABLE_PAYMENT)
            .put("amount", "10.00").put("method", "yape").put("reference", "").put("request_key", "pago-1").put("payment_id", 5001).put("_image", receipt.name))
        launch()
        click("Sincronizar cola")
        waitUntil { sessions().pendingOperation() == null && !receipt.exists() }
        val payments = server.payments(ORDER_EDITABLE_PAYMENT)
        assertEquals(1, payments.length())
        assertTrue(payments.getJSONObject(0).getBoolean("has_receipt"))
    }

    @Test fun choosesTheDeliveryDateAndTheRoute() {
        val model = signIn()
        click("Ruta 2 ▾")
        click("Ruta 1")
        waitFor("Pedido #1001")
        // Dates use the Lima zone; tomorrow's route shows order 3001 and none of today's orders.
        model.selectDeliveryDate(LocalDate.now(ZoneId.of("America/Lima")).plusDays(1).toString())
        waitFor("Pedido #3001")
        compose.onNodeWithText("Pedido #1001", substring = true).assertDoesNotExist()
    }

    @Test fun showsTheChosenRouteOnTheMap() {
        val model = signIn()
        click("Ver mapa")
        waitFor("Cancelar")
        click("Cancelar")
        waitUntil { compose.onAllNodesWithText("Cancelar").fetchSemanticsNodes().isEmpty() }
        val today = LocalDate.now(ZoneId.of("America/Lima")).toString()
        // The route options for today must list both of today's routes, whatever their order.
        assertEquals(listOf(ROUTE_TODAY_1, ROUTE_TODAY_2), runBlocking { model.routeOptions(today) }.map { it.id }.sorted())
        runBlocking { model.applyMapSelection(today, ROUTE_TODAY_1) }
        waitFor("Pedido #1001")
        // Each view adds 1 if it is an EditableLocationMapView (true.compareTo(false) is 1,
        // otherwise 0) plus the count over its children, walking the whole view tree.
        fun maps(view: View): Int = (view is EditableLocationMapView).compareTo(false) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).sumOf { maps(group.getChildAt(it)) } } ?: 0)
        // Exactly one map view must exist after the dialog is cancelled and a route is applied,
        // and order actions must still open their sheets.
        assertEquals(1, maps(activity.window.decorView))
        click("Entregar")
        waitFor("Recibido por")
    }

    @Test fun showsOneCardPerOrderOfTheSheet() {
        signIn(ROUTE_TODAY_1)
        // These are the texts the test server's data gives for route 1, including the counted
        // product line and the amounts in soles.
        listOf(
            "María Fernández Torres", "Pedido #1001 · Pendiente", "Calle Mercaderes 212, Cercado, Arequipa",
            "Referencia: Frente a la Plaza de Armas, portón verde", "Teléfono: 987111222",
            "3 × Pan de yema, 2 × Pan francés, 1 × Café pasado", "Total: S/ 30.50 · Por cobrar: S/ 30.50",
            "Pedido #1004 · Falta despachar", "Pedido #1005 · Entregado",
        ).forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun deliversAnOrder() {
        signIn(ROUTE_TODAY_1)
        click("Entregar")
        // Confirming with no name must show the message and leave the order undelivered, before a
        // real delivery is made.
        click("Confirmar entrega")
        waitFor("Indica quién recibió el pedido.")
        deliverFirstOrder()
        waitFor("Pedido #1001 · Entregado")
        assertEquals("delivered", order(ORDER_PENDING).getString("app_state"))
    }

    @Test fun rejectsAnOrder() {
        signIn(ROUTE_TODAY_1)
        rejectFirstOrder()
        waitFor("Pedido #1001 · Rechazado")
        assertEquals("Dirección cerrada", order(ORDER_PENDING).getString("rejection_reason"))
    }

    @Test fun deliversPartOfAnOrder() {
        signIn(ROUTE_TODAY_1)
        click("Entrega parcial")
        field("Devueltos de Pan de yema").performTextInput("1")
        field("Motivo").performTextInput("Uno llegó aplastado")
        click("Registrar devolución")
        waitFor("Pedido #1001 · Entrega parcial")
        val saved = order(ORDER_PENDING)
        assertTrue(saved.getBoolean("partial_delivery"))
        // One unit of the first delivery line, Pan de yema, must be recorded as returned.
        assertEquals(1, saved.getJSONArray("delivery_lines").getJSONObject(0).getInt("returned"))
    }

    @Test fun correctsTheLocationAndContact() {
        signIn(ROUTE_TODAY_1)
        click("Ubicación")
        field("Dirección").performTextReplacement("Calle Moral 101, Cercado")
        field("Teléfono del cliente").performTextReplacement("(+51) 955-444-333")
        click("Guardar ubicación")
        waitUntil { order(ORDER_PENDING).getJSONObject("location").getString("address") == "Calle Moral 101, Cercado" }
        // The formatted phone "(+51) 955-444-333" must reach the server as the nine digits
        // "955444333".
        assertEquals("955444333", order(ORDER_PENDING).getJSONObject("customer").getString("phone"))
        waitUntil { compose.onAllNodesWithText("Guardar ubicación").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Calle Moral 101, Cercado").assertExists()
    }

    @Test fun takesAPaymentSplitWithAReceiptReplacingTheEditableOne() {
        signIn(ROUTE_TODAY_1)
        typeCashAndPickYapeReceipt("18")
        click("Actualizar cobro")
        // Only payments without a voided_at value count as live.
        fun live() = server.payments(ORDER_EDITABLE_PAYMENT).let { all -> (0 until all.length()).map(all::getJSONObject).filter { it.isNull("voided_at") } }
        waitUntil { live().any { it.getBoolean("has_receipt") } }
        // The update must leave a 10.00 Yape payment carrying the receipt and an 18.00 cash
        // payment, with nothing left due.
        assertEquals(setOf("yape" to "10.00", "cash" to "18.00"), live().map { it.getString("method") to it.getString("amount") }.toSet())
        assertEquals("yape", live().single { it.getBoolean("has_receipt") }.getString("method"))
        assertEquals(0.0, order(ORDER_EDITABLE_PAYMENT).getDouble("amount_due"), 0.0)
        waitFor("Pagado")
    }

    @Test fun keepsThePaymentDraftAcrossLeavingAndReopening() {
        signIn(ROUTE_TODAY_1)
        // A comma amount is typed and a receipt picked, then the activity is relaunched without
        // saving; the draft must restore both.
        typeCashAndPickYapeReceipt("7,50")
        launch()
        waitFor("Pedido #1002")
        click("Cobros", 1)
        waitFor("Actualizar cobro")
        compose.onNode(hasSetTextAction() and hasText("7,50")).assertExists()
        compose.onNode(hasContentDescription("Comprobante") or hasText("Comprobante")).assertExists()
    }

    @Test fun viewsAndSendsTheOrderPhoto() {
        val model = signIn(ROUTE_TODAY_1)
        val photo = hasContentDescription("Foto del cliente")
        waitUntil { compose.onAllNodes(photo).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(photo).performClick()
        waitFor("Cambiar foto")
        click("Cambiar foto")
        pick()
        // The first photo change must raise the server's photo version to 2 before the app's sheet
        // shows version 2.
        waitUntil { order(ORDER_PENDING).getJSONObject("photo").getInt("version") == 2 }
        waitUntil { model.state.value.sheet?.orders?.first()?.photoVersion == 2 }
        // A photo whose upload finds no network keeps its copy in the queue and is sent on retry.
        waitUntil { compose.onAllNodes(photo).fetchSemanticsNodes().isNotEmpty() }
        server.disconnect()
        compose.onNode(photo).performClick()
        click("Cambiar foto")
        pick()
        waitFor("No pudimos conectar")
        server.reconnect()
        click("Sincronizar cola")
        // After reconnecting, the queue retry must send the photo kept from the offline attempt,
        // raising the version to 3.
        waitUntil { order(ORDER_PENDING).getJSONObject("photo").getInt("version") == 3 }
    }

    @Test fun queuesAnOperationThatSurvivesARestartAndIsRetried() {
        signIn(ROUTE_TODAY_1)
        server.disconnect()
        deliverFirstOrder()
        // A delivery made while disconnected must stay queued across a relaunch and be sent when
        // the queue is synced.
        waitFor("No pudimos conectar")
        server.reconnect()
        launch()
        waitFor("Sincronizar cola")
        click("Sincronizar cola")
        waitFor("Pedido #1001 · Entregado")
        assertEquals("delivered", order(ORDER_PENDING).getString("app_state"))
        assertNull(sessions().pendingOperation())
    }

    @Test fun cancelsAPendingOperationIntoRecoveryFromTheLocationEditor() {
        val model = signIn(ROUTE_TODAY_1)
        server.disconnect()
        deliverFirstOrder()
        waitFor("No pudimos conectar")
        server.reconnect()
        click("Ubicación")
        // The cancel button may sit below the visible part of the editor, so it is scrolled into
        // view before the click.
        compose.onNodeWithText("Todavía procesando. Cancelar y reconciliar").performScrollTo().performClick()
        waitUntil { !model.state.value.pendingOperation && !model.state.value.busy }
        assertNull(sessions().pendingOperation())
        // Cancelling must empty the queue and leave the order pending on the server, since the
        // delivery never arrived.
        assertEquals("pending", order(ORDER_PENDING).getString("app_state"))
    }

    @Test fun listsTheDispatchAndTheReturns() {
        signIn(ROUTE_TODAY_1)
        click("Recojo")
        // The first match is enough, because several of these texts may appear more than once on
        // the tab.
        listOf("3 × Pan de yema", "S/ 10.50", "Combo · Combo Desayuno", "2 × Pan francés", "En combo", "2 × Queso helado", "Devoluciones recibidas", "S/ 7.00")
            .forEach { compose.onAllNodesWithText(it)[0].assertExists() }
    }

    @Test fun showsTheRouteSettlement() {
        signIn(ROUTE_TODAY_1)
        click("Liquidación")
        listOf("Cobros del repartidor", "Pagado a oficina", "Esperado").forEach { compose.onNodeWithText(it).assertExists() }
        // At least one S/ 20.00 amount must appear in the settlement.
        compose.onAllNodesWithText("S/ 20.00")[0].assertExists()
    }

    @Test fun showsTheProfileAndSignsOut() {
        signIn()
        val token = sessions().token()
        click("Perfil")
        listOf("Carlos Quispe", "Correo: $EMAIL", "Teléfono: 987654321", "Vehículo: Moto", "Placa: ABC-123").forEach { compose.onNodeWithText(it).assertExists() }
        click("Cerrar sesión")
        waitUntil { activity.isFinishing }
        // Signing out must revoke the token on the server, remove it from the session store and
        // restart MainActivity.
        assertFalse(server.tokenValid(token))
        assertNull(sessions().token())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
