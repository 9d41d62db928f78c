/*
 * Receipt picking and thumbnails for payments. ReceiptSourceContent hands a picked image to the
 * view model's saveDraftImage; once it is saved, it stores the resulting Uri under the payment
 * method in the caller's map and closes. ReceiptThumbnail decodes a local file, and
 * StoredReceiptThumbnail fetches a receipt through the view model. Both draw through ReceiptImage,
 * which shows a text label until a bitmap is available.
 */
package com.jaldedex.repartidor.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.jaldedex.repartidor.data.RouteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Picks a receipt for one payment method; the picked image goes into the payment draft.
@Composable
fun ReceiptSourceContent(state: CourierState, method: String, close: () -> Unit, model: CourierViewModel, order: RouteOrder, receipts: SnapshotStateMap<String, Uri>) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Any method other than "yape" is labelled as a transfer.
        Text("Comprobante de ${if (method == "yape") "Yape" else "transferencia"}", style = MaterialTheme.typography.titleMedium)
        PhotoSourceButtons(enabled = !state.busy) { uri ->
            model.saveDraftImage(order, method, uri) { saved ->
                receipts[method] = saved
                close()
            }
        }
        TextButton(close) { Text("Cancelar") }
    }
}

// Thumbnail of a receipt picked into the draft, read from the app's files.
@Composable
fun ReceiptThumbnail(uri: Uri) {
    // Keying remember on the uri resets the bitmap to null when the uri changes, so the previous
    // receipt isn't shown in place of a new one.
    var bitmap by remember(uri) { mutableStateOf<Bitmap?>(null) }
    // Decoding runs on the IO dispatcher; a Uri with no path, or a file that isn't an image,
    // leaves null and keeps the label.
    LaunchedEffect(uri) { bitmap = withContext(Dispatchers.IO) { uri.path?.let(BitmapFactory::decodeFile) } }
    ReceiptImage(bitmap)
}

// Thumbnail of a receipt the server holds for a payment.
@Composable
fun StoredReceiptThumbnail(paymentId: Long, model: CourierViewModel) {
    var bitmap by remember(paymentId) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(paymentId) {
        // Cancellation is rethrown so a thumbnail leaving composition ends the effect; any other
        // failure leaves null and shows the label.
        bitmap = try { model.receiptImage(paymentId) } catch (error: Exception) { if (error is CancellationException) throw error; null }
    }
    ReceiptImage(bitmap)
}

@Composable
private fun ReceiptImage(bitmap: Bitmap?) {
    if (bitmap == null) Text("Comprobante", style = MaterialTheme.typography.bodySmall)
    else Image(bitmap.asImageBitmap(), "Comprobante", Modifier.size(48.dp), contentScale = ContentScale.Crop)
}
