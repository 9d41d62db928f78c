/*
 * Compose screens of the courier app, driven by the state flow of CourierViewModel. CourierApp
 * shows a spinner while the session is restored, the sign-in form when signed out, and otherwise a
 * scaffold with a bottom tab bar. The route tab lists one card per order of the current sheet.
 * Each card opens at most one bottom sheet at a time through a string key; the sheet calls
 * view-model methods such as submit and savePartial. The busy and pending-operation flags in the
 * state disable actions on every screen.
 */
package com.jaldedex.repartidor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jaldedex.repartidor.BuildConfig
import com.jaldedex.repartidor.data.DispatchProduct
import com.jaldedex.repartidor.data.RouteOrder
import com.jaldedex.repartidor.data.dispatchProducts
import java.util.Locale

@Composable
fun CourierApp(model: CourierViewModel, onSignedOut: () -> Unit) {
    val state by model.state.collectAsState()
    var signingOut by remember { mutableStateOf(false) }
    // Only a sign-out asked for here restarts the activity; an expired session keeps its message.
    LaunchedEffect(signingOut, state.signedIn) { if (signingOut && !state.signedIn) onSignedOut() }
    when {
        // restoring is tested first, so a stored session isn't shown as the sign-in form while it
        // is still being loaded.
        state.restoring -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        !state.signedIn -> SignIn(state, model, onSignedOut)
        else -> SignedIn(state, model) { signingOut = true; model.logout() }
    }
}

@Composable
private fun SignIn(state: CourierState, model: CourierViewModel, onSignedOut: () -> Unit) {
    // The field is seeded once from the view model's address; later edits stay local until
    // "Guardar servidor" is pressed.
    var server by remember { mutableStateOf(model.serverUrl) }
    // This error is separate from state.error; it is filled only by the failure callback of
    // configureServer and cleared before each attempt.
    var serverError by remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Repartidor", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Servidor") }, singleLine = true)
        serverError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A saved address restarts the activity, so the new view model binds to it.
        OutlinedButton({ serverError = null; model.configureServer(server, onSignedOut) { serverError = it } }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Guardar servidor") }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Correo") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Login and session errors from the view model appear between the password field and the
        // button.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({ model.login(email, password) }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Iniciar sesión") }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
private fun SignedIn(state: CourierState, model: CourierViewModel, signOut: () -> Unit) {
    // The tab is held in local remembered state and starts on the route tab.
    var tab by remember { mutableStateOf(Tab.Route) }
    Scaffold(bottomBar = {
        NavigationBar {
            Tab.entries.forEach { entry ->
                NavigationBarItem(tab == entry, { tab = entry }, { Icon(entry.icon, null) }, label = { Text(entry.title) })
            }
        }
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The progress bar, the error and the pending-operation banner sit above every tab, so
            // the queue can be retried from any of them.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.pendingOperation) {
                Text("Hay una operación pendiente de envío.", style = MaterialTheme.typography.bodySmall)
                Button({ model.retryOperation() }, enabled = !state.busy) { Text("Sincronizar cola") }
            }
            when (tab) {
                Tab.Route -> RouteTab(state, model)
                Tab.Dispatch -> DispatchTab(state, model)
                Tab.Finance -> RouteSettlement(state, model)
                Tab.Profile -> ProfileTab(state, signOut)
            }
        }
    }
}

@Composable
private fun RouteTab(state: CourierState, model: CourierViewModel) {
    var choosingMap by remember(ShowListState)
    var mapShown by remember(ShowListState)
    RouteFilters(state, model)
    OutlinedButton({ choosingMap = true }, enabled = !state.busy) { Text("Ver mapa") }
    // The dialog's done callback closes it and turns the map on; nothing here sets mapShown back
    // to false.
    if (choosingMap) MapRouteDialog(state, model) { choosingMap = false; mapShown = true }
    // When there is no sheet, one message is shown and the rest of the tab is skipped:
    // "Consultando ruta…" while busy, otherwise "Sin rutas asignadas".
    val sheet = state.sheet ?: return run { Text(if (state.busy) "Consultando ruta…" else "Sin rutas asignadas") }
    Text(sheet.turnLabel, style = MaterialTheme.typography.titleLarge)
    if (mapShown) RouteMap(sheet.orders)
    if (sheet.orders.isEmpty()) Text("La ruta no tiene pedidos.")
    sheet.orders.forEach { OrderCard(it, state, model) }
}

// The chosen route's orders as markers on Google's map.
@Composable
private fun RouteMap(orders: List<RouteOrder>) {
    // Without a configured Maps key a text replaces the map and no MapView is created.
    if (!BuildConfig.MAPS_CONFIGURED) return Text("El mapa no está configurado.")
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember keeps one map view across recompositions; onCreate runs once, with no saved state.
    val mapView = remember { EditableLocationMapView(context).apply { onCreate(null) } }
    // An empty (Boolean) -> Unit handler, passed to EditableLocationMapDisposable.
    val noDragging = rememberUpdatedState<(Boolean) -> Unit> {}
    DisposableEffect(mapView, lifecycle) {
        // The view is first brought up to where the lifecycle already is, then the observer is
        // added; the returned EditableLocationMapDisposable gets the lifecycle, observer and view
        // for the dispose step.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        val observer = EditableLocationMapObserver(mapView)
        lifecycle.addObserver(observer)
        EditableLocationMapDisposable(lifecycle, observer, mapView, noDragging)
    }
    // The update block runs again when orders change; map.clear drops the old markers before the
    // new ones are added.
    AndroidView({ mapView }, Modifier.fillMaxWidth().height(280.dp)) { view ->
        view.getMapAsync { map ->
            map.clear()
            // An order missing either coordinate is skipped, so it gets no marker and can't be
            // chosen for the camera.
            val points = orders.mapNotNull { order -> order.latitude?.let { lat -> order.longitude?.let { lng -> order to LatLng(lat, lng) } } }
            points.forEach { (order, point) -> map.addMarker(MarkerOptions().position(point).title(order.name).snippet(order.label)) }
            // The camera centres on the first located order at zoom 13; with no located orders it
            // is not moved.
            points.firstOrNull()?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it.second, 13f)) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OrderCard(order: RouteOrder, state: CourierState, model: CourierViewModel) {
    // A null key means no sheet is open; the when block at the end maps each key to its sheet.
    var dialog by remember { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OrderAvatar(order, model, enabled = !state.busy)
                Column {
                    Text(order.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Pedido #${order.id} · ${order.label}", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (order.address.isNotBlank()) Text(order.address)
            if (order.reference.isNotBlank()) Text("Referencia: ${order.reference}", style = MaterialTheme.typography.bodySmall)
            if (order.phone.isNotBlank()) Text("Teléfono: ${order.phone}")
            // Units are counted per product and joined with commas by OrderCountLabel; the tests
            // expect "3 × Pan de yema, 2 × Pan francés, 1 × Café pasado".
            Text(OrderUnitGrouping(order.items).eachCount().entries.joinToString(", ", transform = OrderCountLabel))
            Text("Total: ${money(order.total)} · Por cobrar: ${money(order.due)}", fontWeight = FontWeight.Bold)
            if (order.rejection.isNotBlank()) Text("Motivo: ${order.rejection}", style = MaterialTheme.typography.bodySmall)
            if (order.partialReason.isNotBlank()) Text("Devolución: ${order.partialReason}", style = MaterialTheme.typography.bodySmall)
            // Actions that change an order's state are disabled while busy or while an operation
            // waits in the queue; "Cobros" and "Ubicación" stay enabled.
            val enabled = !state.busy && !state.pendingOperation
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (order.canComplete) {
                    Button({ dialog = "deliver" }, enabled = enabled) { Text("Entregar") }
                    OutlinedButton({ dialog = "reject" }, enabled = enabled) { Text("Rechazar") }
                    // Partial delivery is offered only when the order has delivery lines to return
                    // units from.
                    if (order.deliveryLines.isNotEmpty()) OutlinedButton({ dialog = "partial" }, enabled = enabled) { Text("Entrega parcial") }
                }
                OutlinedButton({ dialog = "payments" }) { Text("Cobros") }
                if (order.canEditLocation) OutlinedButton({ dialog = "location" }) { Text("Ubicación") }
            }
        }
    }
    // The same close lambda is handed to every sheet, and setting the key to null removes the
    // sheet from composition.
    val close = { dialog = null }
    when (dialog) {
        "deliver" -> TextDialog("Entregar pedido #${order.id}", "Recibido por", "Confirmar entrega", close) { model.submit(order, "deliver", it) }
        "reject" -> TextDialog("Rechazar pedido #${order.id}", "Motivo del rechazo", "Confirmar rechazo", close) { model.submit(order, "reject", it) }
        "partial" -> PartialDialog(order, model, close)
        "payments" -> PaymentsSheet(order, state, model, close)
        "location" -> LocationEditor(order, state, model, close)
    }
}

@Composable
private fun TextDialog(title: String, label: String, confirm: String, close: () -> Unit, done: (String) -> Unit) {
    // The text starts empty on each opening, because the dialog leaves composition when it is
    // closed.
    var text by remember { mutableStateOf("") }
    FixedBottomSheet(close) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text(label) })
            // done runs with the text as typed, even empty, and the sheet closes right after;
            // checking the text is left to the callback.
            Button({ done(text); close() }, Modifier.fillMaxWidth()) { Text(confirm) }
            TextButton(close) { Text("Cancelar") }
        }
    }
}

// Returned units per delivery line plus the reason.
@Composable
private fun PartialDialog(order: RouteOrder, model: CourierViewModel, close: () -> Unit) {
    // Each value is the raw digit text typed for one line, keyed by line.key.
    val returns = remember { mutableStateMapOf<String, String>() }
    var reason by remember { mutableStateOf("") }
    FixedBottomSheet(close) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Entrega parcial #${order.id}", style = MaterialTheme.typography.titleMedium)
            order.deliveryLines.forEach { line ->
                OutlinedTextField(returns[line.key].orEmpty(), { returns[line.key] = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(),
                    label = { Text("Devueltos de ${line.name} (de ${line.quantity})") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text("Motivo") })
            Button({
                // Empty or zero entries are dropped before saving, e.g. {a:"2", b:"", c:"0"}
                // becomes {a:2}; nothing here compares them with the line quantity.
                model.savePartial(order, returns.mapValues { it.value.toIntOrNull() ?: 0 }.filterValues { it > 0 }, reason)
                close()
            }, Modifier.fillMaxWidth()) { Text("Registrar devolución") }
            TextButton(close) { Text("Cancelar") }
        }
    }
}

@Composable
private fun DispatchTab(state: CourierState, model: CourierViewModel) {
    RouteFilters(state, model)
    // This is the same early exit as in RouteTab when no sheet is loaded.
    val sheet = state.sheet ?: return run { Text(if (state.busy) "Consultando ruta…" else "Sin rutas asignadas") }
    Text("Productos para recoger", style = MaterialTheme.typography.titleMedium)
    ProductRows(dispatchProducts(sheet.orders))
    Text("Devoluciones de la ruta", style = MaterialTheme.typography.titleMedium)
    // The route's returns come from the same order list, filtered by returnsOnly; received returns
    // come ready-made from the sheet.
    ProductRows(dispatchProducts(sheet.orders, returnsOnly = true))
    Text("Devoluciones recibidas", style = MaterialTheme.typography.titleMedium)
    ProductRows(sheet.receivedReturns)
}

@Composable
private fun ProductRows(products: List<DispatchProduct>) {
    // With an empty list only this message shows, and the loop below draws nothing.
    if (products.isEmpty()) Text("Sin productos.", style = MaterialTheme.typography.bodySmall)
    products.forEach { product ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Quantity 0 is a combo's price row; its units come in their own rows without price.
            Text(if (product.quantity == 0) product.name else "${product.quantity} × ${product.name}", Modifier.weight(1f))
            // A null cents value marks a unit priced inside a combo and is shown as "En combo".
            Text(product.cents?.let(::settlementMoney) ?: "En combo")
        }
    }
}

@Composable
private fun ProfileTab(state: CourierState, signOut: () -> Unit) {
    // The profile lines appear only once a profile is loaded; the sign-out button is always shown.
    state.profile?.let { profile ->
        Text(profile.user.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text("Correo: ${profile.user.email}")
        Text("Teléfono: ${profile.phone}")
        Text("Vehículo: ${profile.vehicle}")
        Text("Placa: ${profile.plate}")
    }
    // signOut comes from CourierApp, which marks the sign-out as requested before calling logout.
    Button(signOut, enabled = !state.busy) { Text("Cerrar sesión") }
}

/**
 * Locale.US forces a dot for decimals whatever the device locale is, e.g. 30.5 gives "S/ 30.50".
 */
private fun money(value: Double) = String.format(Locale.US, "S/ %.2f", value)
