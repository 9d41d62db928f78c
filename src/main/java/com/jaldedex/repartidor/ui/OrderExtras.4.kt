package com.jaldedex.repartidor.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jaldedex.repartidor.data.MixedPayment
import com.jaldedex.repartidor.data.RouteOrder
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.concurrent.CancellationException

@Composable
fun OrderPayments(
    order: RouteOrder,
    state: CourierState,
    model: CourierViewModel,
) {
    var amounts = remember(order.version) { mutableStateMapOf<String, String>() }
    val references = remember(order.version) { mutableStateMapOf<String, String>() }
    val receipts = remember(order.version) { mutableStateMapOf<String, Uri>() }
    var receiptMethod by remember { mutableStateOf("yape") }
    // A comma is accepted as the decimal separator and unparseable entries are ignored. For
    // example, "10,50" and "5" give 15.50.
    val paid = amounts.values.mapNotNull { it.replace(',', '.').toBigDecimalOrNull() }.fold(BigDecimal.ZERO) { acc, v -> acc + v }
    var draftRestored by remember(order.version) { mutableStateOf(false) }
    val initialAmounts = remember(order.version) { mutableStateMapOf<String, String>() }
    val initialReferences = remember(order.version) { mutableStateMapOf<String, String>() }
    var receiptPickerOpen by remember { mutableStateOf(false) }
    var sessionPaymentId by remember(order.id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var paymentsLoadError by remember { mutableStateOf<String?>(null) }
    if (receiptPickerOpen && order.status != "delivered") {
        Dialog(onDismissRequest = { receiptPickerOpen = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                ReceiptSourceContent(state, receiptMethod, { receiptPickerOpen = false }, model, order, receipts)
            }
        }
    }
    // Skipped while busy, so the list reloads once a save finishes and busy returns to false.
    LaunchedEffect(order.id, order.version, state.busy) {
        if (state.busy) return@LaunchedEffect
        try {
            sessionPaymentId = model.payments(order.id)
            paymentsLoadError = null
            // After the first successful restore, later runs only refresh the payment list and
            // never overwrite what the courier has typed. draftRestored resets when order.version
            // changes.
            if (draftRestored) return@LaunchedEffect
            val historical = sessionPaymentId.filter { it.isNull("voided_at") }
            val editable = historical.filter { it.optBoolean("can_edit") }
            // Editable payments are restored while the order is open and either some are editable
            // or a balance remains. Otherwise all non-voided payments are shown, for example on a
            // delivered order.
            val restorable = if (order.status != "delivered" && (editable.isNotEmpty() || !(order.due <= 0))) editable else historical
            amounts.clear()
            references.clear()
            restorable.groupBy { it.optString("method") }.forEach { (method, rows) ->
                val total = rows.fold(BigDecimal.ZERO) { acc, item -> acc + item.getString("amount").toBigDecimal() }
                // setScale(2) without a rounding mode throws ArithmeticException when an amount
                // has more than two non-zero decimals. The catch below turns that into the load
                // error, and draftRestored stays false.
                amounts[method] = total.setScale(2).toPlainString()
                references[method] = rows.last().optString("reference")
            }
            // Server-side baseline, taken before the draft overlay, against which draftDirty is
            // measured.
            initialAmounts.putAll(amounts)
            initialReferences.putAll(references)
            val draft = if (order.status == "delivered") null else model.paymentDraft(order)
            if (draft != null) {
                // A saved draft replaces the restored amounts and references entirely when its
                // section exists. Images are added only when the model resolves them to a Uri.
                draft.optJSONObject("amounts")?.let { saved -> amounts.clear(); saved.keys().forEach { key -> amounts[key] = saved.getString(key) } }
                draft.optJSONObject("references")?.let { saved -> references.clear(); saved.keys().forEach { key -> references[key] = saved.getString(key) } }
                draft.optJSONObject("images")?.let { saved -> saved.keys().forEach { key -> model.draftImageUri(saved.getString(key))?.let { receipts[key] = it } } }
            }
            draftRestored = true
        } catch (throwable: Exception) {
            // Rethrown so that cancelling the effect on a key change is not reported as a failed
            // load.
            if (throwable is CancellationException) throw throwable
            paymentsLoadError = "No se pudo consultar el detalle de cobros."
        }
    }
    val historicalPayments = sessionPaymentId.filter { it.isNull("voided_at") }
    val editPayment = historicalPayments.filter { it.optBoolean("can_edit") }
    val spec = editPayment.sumOf { it.optDouble("amount", 0.0) }
    // Editable payments count toward the amount being collected again. For example, a due of 12.5
    // plus editable payments of 30.0 gives 42.5. Rounding to cents absorbs Double noise such as
    // 0.1 + 0.2.
    val originalDue = kotlin.math.round((order.due + spec) * 100) / 100
    val mixed = runCatching { MixedPayment.parts(amounts, references, originalDue) }
    // Any picked receipt counts as a change even when the amounts match the baseline.
    val draftDirty = amounts.toMap() != initialAmounts.toMap() || references.toMap() != initialReferences.toMap() || receipts.isNotEmpty()
    Text("Pago del pedido", style = MaterialTheme.typography.titleSmall)
    Text(if (order.due <= 0) "Pagado" else "Pendiente de cobro", style = MaterialTheme.typography.bodySmall)
    Text("Saldo pendiente: S/ ${String.format(Locale.US, "%.2f", order.due)}", style = MaterialTheme.typography.titleMedium)
    paymentsLoadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (!draftRestored) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Non-editable payments are listed read-only. A null collector_id is shown as "Oficina".
    if (originalDue > 0) historicalPayments.filterNot { it.optBoolean("can_edit") }.forEach {
        Text("Pago registrado: S/ ${it.optString("amount")} · ${if (it.isNull("collector_id")) "Oficina" else "Liquidado"}", style = MaterialTheme.typography.bodySmall)
    }
    val dispatched = order.status == "out_for_delivery"
    // Editing requires a restored draft, no save in flight, the order out for delivery and a
    // positive amount to collect.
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
            // Only Yape and transfer take a reference and receipt, and only once their amount is
            // positive.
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
                    // A newly picked receipt takes precedence over the last stored receipt for the
                    // same method.
                    val savedReceipt = historicalPayments.lastOrNull { it.optString("method") == key && it.optBoolean("has_receipt") }
                    when {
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
        // With nothing left to collect, the non-voided payments become the target, so the
        // remaining balance reads 0 when the fields match them.
        val totalToPay = if (originalDue > 0) originalDue else historicalPayments.sumOf { it.optDouble("amount", 0.0) }
        Text("Saldo restante: S/ ${totalToPay.toBigDecimal().subtract(paid).setScale(2, RoundingMode.HALF_UP)}")
        // Validation errors stay hidden until editing is allowed and at least one amount has been
        // entered.
        if (canEditPayment && amounts.values.any { it.isNotBlank() }) {
            mixed.exceptionOrNull()?.let {
                Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (order.status != "delivered") {
            val hasPayment = mixed.isSuccess
            // Submitting requires a change from the baseline and parts that MixedPayment accepts.
            val validPayment = canEditPayment && draftDirty && hasPayment
            Button(
                onClick = {
                    model.payMixed(
                        order = order,
                        amounts = amounts.toMap(),
                        references = references.toMap(),
                        receipts = receipts.toMap(),
                        preserveIds = editPayment.map { it.getLong("id") },
                        expectedTotal = originalDue,
                    )
                },
                enabled = validPayment,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.busy) "Guardando…" else if (editPayment.isNotEmpty()) "Actualizar cobro" else "Confirmar pago") }
        }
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
