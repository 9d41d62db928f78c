/*
 * Compose UI for one route order: an avatar with a photo viewer and upload, a location editor with
 * a draggable map pin and reverse address lookup, and a payment panel split across four methods.
 * Each composable keeps its edits in remembered state and passes them to CourierViewModel, while
 * CourierState's busy and pendingOperation flags gate the upload, save and pay buttons.
 * LocationEditor embeds EditableLocationMap and learns of pin moves through callbacks; the map
 * reprojects the pin's lat/lng to screen pixels after every camera change. OrderPayments loads
 * server payment rows, overlays a saved draft once, and compares the result with the server
 * snapshot to decide whether saving is allowed.
 */
package com.jaldedex.repartidor.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jaldedex.repartidor.data.RouteOrder
import java.util.concurrent.CancellationException
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.graphics.Point
import android.view.MotionEvent
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import kotlin.math.roundToInt
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.text.input.KeyboardType
import com.jaldedex.repartidor.data.MixedPayment
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small avatar for a route order: shows the customer photo, or the first letter of the
// name while there is none. Tapping it opens a dialog with the enlarged photo.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderAvatar(order: RouteOrder, model: CourierViewModel, enabled: Boolean) {
    // Read only for the busy and pendingOperation flags that gate the change-photo button.
    val mediaState by model.state.collectAsState()
    var enlarged by remember { mutableStateOf(false) }
    // Keyed on id and photoVersion, so a new photo version drops the old bitmap and any error
    // before the reload starts.
    var photo by remember(order.id, order.photoVersion) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(order.id, order.photoVersion) { mutableStateOf<String?>(null) }

    // Orders without a photo skip the load and keep the initial. Rethrowing cancellation lets a
    // key change or leaving composition stop the load without it being shown as a failure.
    LaunchedEffect(order.id, order.photoVersion) {
        if (!order.hasPhoto) return@LaunchedEffect
        try {
            photo = model.photoImage(order.id, order.photoVersion)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            failed = "No se pudo cargar la foto."
        }
    }

    // The tap opens the dialog whether or not enabled is set; enabled only decides whether the
    // dialog offers the change-photo button.
    Surface(
        onClick = { enlarged = true },
        shape = MaterialTheme.shapes.medium,
        color = Color(0xFFB6E600),
        contentColor = Color(0xFF263020),
        modifier = Modifier.size(48.dp)
    ) {
        photo?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Foto del cliente",
                contentScale = ContentScale.Crop
            )
        } ?: Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            // A blank name yields an empty text; "  ana" shows "A".
            Text(
                text = order.name.trim().take(1).uppercase(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
        }
    }

    if (enlarged) {
        Dialog(onDismissRequest = { enlarged = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                Column(
                    modifier = Modifier.padding(16.dp).widthIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(order.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The fallback text checks the error first, then shows a loading note while
                    // hasPhoto is true, else states there is no photo.
                    photo?.let { Image(it.asImageBitmap(), "Foto ampliada", Modifier.fillMaxWidth().height(320.dp), contentScale = ContentScale.Crop) }
                        ?: Text(failed ?: if (order.hasPhoto) "Cargando foto..." else "Sin foto.")
                    // Both the enabled flag and the order's canEditLocation must hold for a photo
                    // to be picked.
                    if (enabled && order.canEditLocation) {
                        // A null uri from the picker does nothing. A picked photo is queued for
                        // upload, the error is cleared and the dialog closes.
                        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                            uri?.let {
                                model.photo(order, it)
                                failed = null
                                enlarged = false
                            }
                        }
                        // Disabled while the model is busy or an operation is pending.
                        OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !mediaState.busy && !mediaState.pendingOperation) {
                            Text(if (order.hasPhoto) "Cambiar foto" else "Agregar foto")
                        }
                    }
                    TextButton(onClick = { enlarged = false }) { Text("Cerrar") }
                }
            }
        }
    }
}

@Composable
fun LocationEditor(order: RouteOrder, state: CourierState, model: CourierViewModel, dismiss: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so every field is seeded once from the order and later order updates
    // do not overwrite the user's edits. Missing latitude or longitude falls back to the fixed
    // coordinates given here.
    val point = remember { mutableStateOf(LatLng(order.latitude ?: -16.4, order.longitude ?: -71.5)) }
    val address = remember { mutableStateOf(order.address) }
    val phone = remember { mutableStateOf(order.phone) }
    val reference = remember { mutableStateOf(order.reference) }
    val moved = remember { mutableStateOf(false) }; val locating = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("") }; val dragging = remember { mutableStateOf(false) }
    // The version when the editor opened. Any later version means the order changed, for example
    // after a save, and the effect below closes the editor.
    val initialVersion = remember { order.version }
    LaunchedEffect(order.version) { if (order.version != initialVersion) dismiss() }
    // Only user moves go through here, so the lookup effect can tell the initial placement (moved
    // false) from a real pin change.
    fun pointChanged(next: LatLng) { point.value = next; moved.value = true }
    // Looks up the address of a moved pin; text typed meanwhile is not overwritten.
    LaunchedEffect(point.value) { if (!moved.value) return@LaunchedEffect; locating.value = true; val expected = address.value
        try { val found = withContext(Dispatchers.IO) { locationEditorAddressLookup(context, point) }
            // A found address is cut to 250 characters and clears the hint; a null or blank result
            // leaves the field as it is and asks the user to type it.
            if (!found.isNullOrBlank()) { if (address.value == expected) address.value = found.take(250); hint.value = "" }
            else hint.value = "Escribe la dirección de este punto." } catch (error: Exception) { if (error is CancellationException) throw error; hint.value = "No se pudo obtener la dirección. Puedes escribirla." } finally { locating.value = false } }
    // Scrolling is switched off while the pin is being dragged so a vertical drag moves the pin
    // instead of the sheet; imePadding keeps the fields above the keyboard.
    FixedBottomSheet(dismiss) { Box(Modifier.fillMaxWidth()) { Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState(), enabled = !dragging.value).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Dirección y contacto", style = MaterialTheme.typography.titleLarge)
        Text("Arrastra el marcador rojo con el dedo, o toca el lugar correcto en el mapa.", style = MaterialTheme.typography.bodySmall)
        // The map reports drag start and end through the first callback and the final pin position
        // through pointChanged.
        EditableLocationMap(point.value, { dragging.value = it }, ::pointChanged)
        // Locale.US keeps a dot as decimal separator whatever the device locale; six decimals,
        // e.g. -16.400000.
        Text("Latitud: %.6f · Longitud: %.6f".format(Locale.US, point.value.latitude, point.value.longitude), style = MaterialTheme.typography.bodySmall)
        if (locating.value) Text("Buscando dirección…", style = MaterialTheme.typography.bodySmall)
        if (hint.value.isNotEmpty()) Text(hint.value, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), label = { Text("Dirección") })
        OutlinedTextField(reference.value, { reference.value = it }, Modifier.fillMaxWidth(), label = { Text("Referencia") })
        OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Teléfono del cliente") })
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Shown only while an operation is pending, and disabled while the model is busy.
        if (state.pendingOperation) TextButton({ model.cancelOperation() }, enabled = !state.busy) { Text("Todavía procesando. Cancelar y reconciliar") }
        // The submit action receives the state holders, not their values, so it reads whatever is
        // in the fields at click time. Saving needs a non-blank address, no lookup in progress and
        // an idle model.
        Button(LocationSubmitAction(model, order, address, point, reference, phone), enabled = !state.busy && !state.pendingOperation && address.value.isNotBlank() && !locating.value) { Text("Guardar ubicación") }
        TextButton(dismiss) { Text("Cancelar") } } } } }

// Map with a pin the user can move by tapping the map or dragging the pin; the map view follows
// the surrounding lifecycle and touch input on the pin is translated into map coordinates.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun EditableLocationMap(point: LatLng, dragging: (Boolean) -> Unit, change: (LatLng) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once per composition and given onCreate before the AndroidView factory or lifecycle
    // calls use it.
    val mapView = remember { EditableLocationMapView(context).apply { onCreate(null) } }
    // rememberUpdatedState lets the map listeners, installed once in getMapAsync, always call the
    // newest callbacks passed by the parent.
    val currentLocationChange = rememberUpdatedState(change)
    val currentDraggingChange = rememberUpdatedState(dragging)
    val googleMapState = remember { mutableStateOf<GoogleMap?>(null) }
    // Seeded from point once; later changes of the point parameter do not move the pin.
    val pinState = remember { mutableStateOf(point) }
    // Screen pixel position of the pin's tip; null until the map has projected it, which keeps the
    // icon hidden until then.
    val pinOffsetState = remember { mutableStateOf<IntOffset?>(null) }
    val density = LocalDensity.current
    val pinSize = 40.dp
    val pinSizePx = with(density) { pinSize.toPx() }
    // Raw screen coordinates of the previous touch event, used to turn each move into a delta.
    val lastRawX = remember { mutableStateOf(0f) }
    val lastRawY = remember { mutableStateOf(0f) }

    // The view is first brought up to the current lifecycle state, then the observer forwards
    // later transitions. The returned disposable is what runs when the lifecycle or view key
    // changes or the map leaves composition.
    DisposableEffect(mapView, lifecycle) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        val observer = EditableLocationMapObserver(mapView)
        lifecycle.addObserver(observer)
        EditableLocationMapDisposable(lifecycle, observer, mapView, currentDraggingChange)
    }

    // Clipping keeps the pin icon, which extends left and above its anchor, from being drawn
    // outside the map's 240 dp box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(240.dp)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = {
                mapView.apply {
                    // Runs once per view creation. The camera starts centred on the initial point
                    // at zoom 16, and the pin is projected immediately in case the map is already
                    // laid out.
                    getMapAsync { map ->
                        setGoogleMap(googleMapState, map)
                        map.uiSettings.isMapToolbarEnabled = false
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16f))
                        // A tap moves the pin there, reprojects it to pixels and reports the new
                        // position at once.
                        map.setOnMapClickListener { latLng ->
                            setPin(pinState, latLng)
                            editableLocationMapProject(googleMapState, pinState, pinOffsetState)
                            currentOnChange(currentLocationChange)(latLng)
                        }
                        // The icon is an overlay, not a map marker, so it must be reprojected on
                        // every camera move, on idle and when the map finishes loading to stay on
                        // the same lat/lng while panning.
                        map.setOnCameraMoveListener { editableLocationMapProject(googleMapState, pinState, pinOffsetState) }
                        map.setOnCameraIdleListener { editableLocationMapProject(googleMapState, pinState, pinOffsetState) }
                        map.setOnMapLoadedCallback { editableLocationMapProject(googleMapState, pinState, pinOffsetState) }
                        editableLocationMapProject(googleMapState, pinState, pinOffsetState)
                    }
                }
            }
        )
        val screenPoint = screenOffset(pinOffsetState)
        if (screenPoint != null) {
            val marker = Icons.Default.Place
            val tint = Color(0xFFD32F2F)
            // Shifts the icon so its bottom centre sits on the point. With pinSizePx 120 and point
            // (300, 200), the icon's top-left is (240, 80).
            val markerModifier = remember(screenPoint, pinSizePx) {
                Modifier.offset {
                    IntOffset(
                        screenPoint.x - (pinSizePx / 2).roundToInt(),
                        screenPoint.y - pinSizePx.roundToInt()
                    )
                }
            }
            // All keys are state holders that stay the same across recompositions, so the handler
            // is built once and reads current values through them.
            val markerTouch = remember(lastRawX, lastRawY, currentDraggingChange, pinOffsetState, mapView, googleMapState, pinState, currentLocationChange) {
                { event: MotionEvent ->
                    when (event.actionMasked) {
                        // Marks the start of a drag, which also turns off the sheet's scrolling
                        // through the parent's callback.
                        MotionEvent.ACTION_DOWN -> {
                            setLastX(lastRawX, event.rawX)
                            setLastY(lastRawY, event.rawY)
                            editableLocationMapDragging(currentDraggingChange)(true)
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val currentOffset = screenOffset(pinOffsetState)
                            if (currentOffset != null) {
                                // New tip position = current offset plus the raw movement since
                                // the last event, clamped to the map view. Offset (100, 150) with
                                // raw going from (500, 800) to (520, 790) gives (120, 140).
                                val x = (currentOffset.x + event.rawX - lastX(lastRawX))
                                    .roundToInt()
                                    .coerceIn(0, mapView.width)
                                val y = (currentOffset.y + event.rawY - lastY(lastRawY))
                                    .roundToInt()
                                    .coerceIn(0, mapView.height)
                                // The pixel position is turned back into lat/lng with the map's
                                // projection; before the map is ready the result is null and the
                                // pin stays put.
                                val draggedLocation = googleMapValue(googleMapState)?.projection?.fromScreenLocation(Point(x, y))
                                if (draggedLocation != null) {
                                    setPin(pinState, draggedLocation)
                                    // The offset is set directly instead of reprojected, because
                                    // the camera does not move during the drag.
                                    setMarkerOffset(pinOffsetState, IntOffset(x, y))
                                }
                            }
                            // Updated on every move, even one not applied, so the next delta
                            // counts only from this event.
                            setLastX(lastRawX, event.rawX)
                            setLastY(lastRawY, event.rawY)
                        }
                        // The change is reported once, when the finger lifts or the gesture is
                        // cancelled, not on every move, so the editor starts one address lookup
                        // per drag.
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            editableLocationMapDragging(currentDraggingChange)(false)
                            currentOnChange(currentLocationChange)(pinValue(pinState))
                        }
                    }
                    // Consuming every event keeps the map underneath from panning while the pin is
                    // dragged.
                    true
                }
            }
            Icon(
                imageVector = marker,
                contentDescription = "Mover ubicación",
                tint = tint,
                modifier = markerModifier
                    .size(pinSize)
                    .pointerInteropFilter(onTouchEvent = markerTouch)
            )
        }
    }
}

@Composable
fun OrderPayments(
    order: RouteOrder,
    state: CourierState,
    model: CourierViewModel,
) {
    // Keyed on order.version: a new version of the order starts with empty fields, receipts and
    // snapshots, and the draft is restored again.
    val amounts = remember(order.version) { mutableStateMapOf<String, String>() }
    val references = remember(order.version) { mutableStateMapOf<String, String>() }
    val receipts = remember(order.version) { mutableStateMapOf<String, Uri>() }
    // The method whose receipt is being picked; set by the attach buttons before the picker opens.
    var receiptMethod by remember { mutableStateOf("yape") }
    // Sum of the parseable amounts, with a comma accepted as decimal separator; unparseable
    // entries count as nothing. "10,5" and "4" give 14.5.
    val paid = amounts.values.mapNotNull { it.replace(',', '.').toBigDecimalOrNull() }.fold(BigDecimal.ZERO) { acc, v -> acc + v }
    var draftRestored by remember(order.version) { mutableStateOf(false) }
    val initialAmounts = remember(order.version) { mutableStateMapOf<String, String>() }
    val initialReferences = remember(order.version) { mutableStateMapOf<String, String>() }
    var receiptPickerOpen by remember { mutableStateOf(false) }
    // Keyed only on order id, so the last loaded rows stay visible across version changes until
    // the reload finishes.
    var serverPayments by remember(order.id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var paymentsLoadError by remember { mutableStateOf<String?>(null) }
    if (receiptPickerOpen && order.status != "delivered") {
        Dialog(onDismissRequest = { receiptPickerOpen = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                ReceiptSourceContent(state, receiptMethod, { receiptPickerOpen = false }, model, order, receipts)
            }
        }
    }
    // Re-runs whenever busy changes and returns early while busy, so the rows are refetched after
    // every finished operation. Once the draft is restored, only serverPayments is refreshed and
    // the user's fields are left alone.
    LaunchedEffect(order.id, order.version, state.busy) {
        if (state.busy) return@LaunchedEffect
        try {
            serverPayments = model.payments(order.id)
            paymentsLoadError = null
            if (draftRestored) return@LaunchedEffect
            val historical = serverPayments.filter { it.isNull("voided_at") }
            val editable = historical.filter { it.optBoolean("can_edit") }
            // Voided rows are dropped. An order not yet delivered that still has editable rows or
            // an amount due shows only its editable rows; a delivered or fully paid order shows
            // all remaining rows.
            val restorable = if (order.status != "delivered" && (editable.isNotEmpty() || !(order.due <= 0))) editable else historical
            amounts.clear()
            references.clear()
            // Rows are summed per method and the last row's reference is kept. Two yape rows of
            // 10.00 and 5.50 become "15.50". setScale(2) has no rounding mode, so an amount with
            // more than two decimals throws and ends in the load error below.
            restorable.groupBy { it.optString("method") }.forEach { (method, rows) ->
                val total = rows.fold(BigDecimal.ZERO) { acc, item -> acc + item.getString("amount").toBigDecimal() }
                amounts[method] = total.setScale(2).toPlainString()
                references[method] = rows.last().optString("reference")
            }
            // Snapshot of the server values, taken before the draft overlay, so draftDirty
            // compares the user's state against the server.
            initialAmounts.putAll(amounts)
            initialReferences.putAll(references)
            // Delivered orders never read a draft. A saved amounts or references object replaces
            // the server values for that map entirely.
            val draft = if (order.status == "delivered") null else model.paymentDraft(order)
            if (draft != null) {
                draft.optJSONObject("amounts")?.let { saved -> amounts.clear(); saved.keys().forEach { key -> amounts[key] = saved.getString(key) } }
                draft.optJSONObject("references")?.let { saved -> references.clear(); saved.keys().forEach { key -> references[key] = saved.getString(key) } }
                // Receipt images are stored per method; entries the model cannot turn back into a
                // uri are skipped.
                draft.optJSONObject("images")?.let { saved -> saved.keys().forEach { key -> model.draftImageUri(saved.getString(key))?.let { receipts[key] = it } } }
            }
            // Set only after a successful load, so a failure keeps the progress bar and the fields
            // hidden, and the load is tried again on the next busy change.
            draftRestored = true
        } catch (throwable: Exception) {
            if (throwable is CancellationException) throw throwable
            paymentsLoadError = "No se pudo consultar el detalle de cobros."
        }
    }
    val historicalPayments = serverPayments.filter { it.isNull("voided_at") }
    val editablePayments = historicalPayments.filter { it.optBoolean("can_edit") }
    val editableTotal = editablePayments.sumOf { it.optDouble("amount", 0.0) }
    // Editable payments will be replaced on save, so the capacity is what is still due plus what
    // they already cover, rounded to cents. Due 30.0 with editable rows of 20.0 gives 50.0.
    val originalDue = kotlin.math.round((order.due + editableTotal) * 100) / 100
    // The failure message is shown under the fields, and only success lets the pay button be used.
    val mixed = runCatching { MixedPayment.parts(amounts, references, originalDue) }
    // Any picked receipt counts as a change even when the amounts match the server values.
    val draftDirty = amounts.toMap() != initialAmounts.toMap() || references.toMap() != initialReferences.toMap() || receipts.isNotEmpty()
    Text("Pago del pedido", style = MaterialTheme.typography.titleSmall)
    Text(if (order.due <= 0) "Pagado" else "Pendiente de cobro", style = MaterialTheme.typography.bodySmall)
    Text("Saldo pendiente: S/ ${String.format(Locale.US, "%.2f", order.due)}", style = MaterialTheme.typography.titleMedium)
    paymentsLoadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (!draftRestored) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Rows the courier cannot edit are listed read-only; a row without collector_id is shown as
    // paid at the office.
    if (originalDue > 0) historicalPayments.filterNot { it.optBoolean("can_edit") }.forEach {
        Text("Pago registrado: S/ ${it.optString("amount")} · ${if (it.isNull("collector_id")) "Oficina" else "Liquidado"}", style = MaterialTheme.typography.bodySmall)
    }
    val dispatched = order.status == "out_for_delivery"
    // Editing needs a loaded draft, an idle model, a dispatched order and something left to
    // collect.
    val canEditPayment = draftRestored && !state.busy && !state.pendingOperation && dispatched && originalDue > 0
    if (draftRestored) {
        // Amount fields for the four payment methods in a single row
        val methods = listOf(
            "yape" to "Yape",
            "cash" to "Efectivo",
            "office" to "Oficina",
            "transfer" to "Transf."
        )
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            methods.forEach { (key, label) ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(label, style = MaterialTheme.typography.labelSmall)
                    OutlinedTextField(
                        value = amounts[key].orEmpty(),
                        onValueChange = {
                            amounts[key] = it.take(12)
                            model.savePaymentDraft(order, amounts.toMap(), references.toMap())
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canEditPayment,
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium,
                        placeholder = { Text("0.00") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
            }
        }
        
        // Reference and receipt for yape and transfer when their amount is above zero
        methods.forEach { (key, label) ->
            val amount = amounts[key]?.replace(',', '.')?.toBigDecimalOrNull() ?: BigDecimal.ZERO
            // An empty or unparseable amount counts as zero, which hides the reference and receipt
            // controls for that method.
            if ((key == "yape" || key == "transfer") && amount > BigDecimal.ZERO) {
                OutlinedTextField(
                    value = references[key].orEmpty(),
                    onValueChange = {
                        references[key] = it.take(100)
                        model.savePaymentDraft(order, amounts.toMap(), references.toMap())
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canEditPayment,
                    label = { Text("N° de operación (opcional) · $label") },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val draftReceipt = receipts[key]
                    // The most recent non-voided row of this method that has a stored receipt.
                    val savedReceipt = historicalPayments.lastOrNull { it.optString("method") == key && it.optBoolean("has_receipt") }
                    when {
                        // A receipt picked in this session takes precedence over the stored one.
                        draftReceipt != null -> ReceiptThumbnail(draftReceipt)
                        savedReceipt != null -> StoredReceiptThumbnail(savedReceipt.getLong("id"), model)
                    }
                    TextButton(
                        onClick = {
                            receiptMethod = key
                            receiptPickerOpen = true
                        },
                        enabled = canEditPayment,
                    ) { Text(if (draftReceipt == null && savedReceipt == null) "Adjuntar comprobante de $label" else "Cambiar") }
                }
            }
        }
        Text("Total: S/ ${paid.setScale(2, RoundingMode.HALF_UP)}", style = MaterialTheme.typography.titleMedium)
        // Once nothing is due, the remaining balance is measured against what the rows already
        // record. Rows of 30.00 with 30.00 typed give 0.00.
        val totalToPay = if (originalDue > 0) originalDue else historicalPayments.sumOf { it.optDouble("amount", 0.0) }
        Text("Saldo restante: S/ ${totalToPay.toBigDecimal().subtract(paid).setScale(2, RoundingMode.HALF_UP)}")
        // Validation errors appear only while editing is possible and at least one amount field
        // has text.
        if (canEditPayment && amounts.values.any { it.isNotBlank() }) {
            mixed.exceptionOrNull()?.let {
                Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (order.status != "delivered") {
            val hasPayment = mixed.isSuccess
            val validPayment = canEditPayment && draftDirty && hasPayment
            Button(
                onClick = {
                    model.payMixed(
                        order = order,
                        amounts = amounts.toMap(),
                        references = references.toMap(),
                        images = receipts.toMap(),
                        replace = editablePayments.map { it.getLong("id") },
                        capacity = originalDue,
                    )
                },
                enabled = validPayment,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.busy) "Guardando…" else if (editablePayments.isNotEmpty()) "Actualizar cobro" else "Confirmar pago") }
        }
        // A delivered order only offers a note; an order not yet dispatched explains when
        // collecting opens.
        if (order.status == "delivered") {
            Text(
                "Entrega confirmada. Para corregir el pago, comunícate con el encargado.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (!dispatched) {
            Text(
                "El cobro se habilita al confirmar el despacho.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// Small state accessors and setters used by the order, avatar, location editor and map
// composables in this file, plus a helper that rethrows a throwable unchanged.
private fun getPaymentText(state: MutableState<String?>): String? = state.value
private fun getPaymentFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setPaymentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPaymentConfirmed(state: MutableState<Boolean>): Boolean = state.value
private fun setPaymentConfirmed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getPaymentOrders(state: MutableState<List<JSONObject>?>): List<JSONObject>? = state.value
private fun getPaymentNote(state: MutableState<String?>): String? = state.value
private fun getCourierState(state: State<CourierState?>): CourierState? = state.value
private fun setAvatarBitmap(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }
private fun setAvatarUrl(state: MutableState<String?>, value: String?) { state.value = value }
private fun setSelectedLatLng(state: MutableState<LatLng?>, value: LatLng?) { state.value = value }
private fun setLocationQuery(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLocationCity(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLocationStreet(state: MutableState<String?>, value: String?) { state.value = value }
private fun setLocationNote(state: MutableState<String?>, value: String?) { state.value = value }
private fun getOnLocationPicked(state: State<((LatLng) -> Unit)?>): ((LatLng) -> Unit)? = state.value
private fun getOnToggle(state: State<((Boolean) -> Unit)?>): ((Boolean) -> Unit)? = state.value
private fun setGoogleMap(state: MutableState<GoogleMap?>, value: GoogleMap?) { state.value = value }
private fun setMarkerPosition(state: MutableState<LatLng?>, value: LatLng?) { state.value = value }
private fun setMarkerOffset(state: MutableState<IntOffset?>, value: IntOffset?) { state.value = value }
private fun setPaymentText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPaymentOrders(state: MutableState<List<JSONObject>?>, value: List<JSONObject>?) { state.value = value }
private fun setPaymentNote(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Declared to return RuntimeException so a caller can write throw rethrow(e), but it always throws
 * the given throwable itself and never returns.
 */
private fun rethrow(thrown: Throwable): RuntimeException = throw thrown

// Accessors of the location editor's, avatar's and map's state holders, used by the handler classes
// beside this file.
internal fun locationEditorPoint(state: MutableState<LatLng>): LatLng = state.value
internal fun locationEditorAddress(state: MutableState<String>): String = state.value
internal fun locationEditorReference(state: MutableState<String>): String = state.value
internal fun locationEditorPhone(state: MutableState<String>): String = state.value
/**
 * These setters write the holder directly, so any composable reading it recomposes with the new
 * value.
 */
internal fun MutableState<LatLng>.setLocationEditorPoint(value: LatLng) { this.value = value }
internal fun MutableState<String>.setLocationEditorAddress(value: String) { this.value = value }
internal fun MutableState<String>.setLocationEditorReference(value: String) { this.value = value }
internal fun MutableState<String>.setLocationEditorPhone(value: String) { this.value = value }
internal fun MutableState<Boolean>.setLocationEditorMoved(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.setLocationEditorDraggingPin(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.setOrderAvatarEnlarged(value: Boolean) { this.value = value }
/**
 * Returns the newest callback held by a rememberUpdatedState holder, read at call time rather than
 * when a listener was installed.
 */
internal fun editableLocationMapDragging(state: State<(Boolean) -> Unit>): (Boolean) -> Unit = state.value
private fun currentOnChange(state: State<(LatLng) -> Unit>): (LatLng) -> Unit = state.value
private fun setPin(state: MutableState<LatLng>, value: LatLng) { state.value = value }
private fun pinValue(state: MutableState<LatLng>): LatLng = state.value
/**
 * Null until the map has projected the pin, which both the icon and the drag handler check.
 */
private fun screenOffset(state: MutableState<IntOffset?>): IntOffset? = state.value
private fun googleMapValue(state: MutableState<GoogleMap?>): GoogleMap? = state.value
private fun lastX(state: MutableState<Float>): Float = state.value
private fun lastY(state: MutableState<Float>): Float = state.value
private fun setLastX(state: MutableState<Float>, value: Float) { state.value = value }
private fun setLastY(state: MutableState<Float>, value: Float) { state.value = value }
