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

// Small avatar for a route order: shows the customer photo, or the first letter of the
// name while there is none. Tapping it opens a dialog with the enlarged photo.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderAvatar(order: RouteOrder, model: CourierViewModel, enabled: Boolean) {
    val mediaState by model.state.collectAsState()
    var enlarged by remember { mutableStateOf(false) }
    // Keyed on id and photoVersion, so a new photo version resets the image and error to null
    // until the reload finishes.
    var photo by remember(order.id, order.photoVersion) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(order.id, order.photoVersion) { mutableStateOf<String?>(null) }

    LaunchedEffect(order.id, order.photoVersion) {
        // Without a photo nothing loads: the avatar keeps the initial and the dialog says "Sin
        // foto."
        if (!order.hasPhoto) return@LaunchedEffect
        try {
            photo = model.photoImage(order.id, order.photoVersion)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown because this effect is cancelled whenever the
            // order id or photo version changes or the avatar leaves composition; swallowing it
            // would show the failure text for a load that was merely superseded.
            if (e is CancellationException) throw e
            failed = "No se pudo cargar la foto."
        }
    }

    // The tap opens the dialog even when `enabled` is false; `enabled` only gates the photo
    // button.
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
            // Trimmed so a leading space does not become the initial; an empty name shows no
            // letter.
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
                    photo?.let { Image(it.asImageBitmap(), "Foto ampliada", Modifier.fillMaxWidth().height(320.dp), contentScale = ContentScale.Crop) }
                        ?: Text(failed ?: if (order.hasPhoto) "Cargando foto..." else "Sin foto.")
                    if (enabled && order.canEditPhoto) {
                        // A null uri from the picker does nothing. After a successful upload the
                        // error is cleared and the dialog closes.
                        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                            uri?.let {
                                model.uploadPhoto(order, it) { message ->
                                    failed = null
                                    enlarged = false
                                } { message -> failed = message }
                            }
                        }
                        // Disabled while the model's busy set holds "photo-" plus this order id.
                        OutlinedButton(onClick = { picker.launch("image/jpeg,image/png") }, enabled = !mediaState.busy.contains("photo-${order.id}")) {
                            Text(if (order.hasPhoto) "Cambiar foto" else "Agregar foto")
                        }
                    }
                    TextButton(onClick = { enlarged = false }) { Text("Cerrar") }
                }
            }
        }
    }
}
