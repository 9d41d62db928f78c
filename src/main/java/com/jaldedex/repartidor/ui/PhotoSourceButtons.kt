/*
 * Renders two side-by-side buttons that hand an image Uri to the caller: one captures a photo with
 * the camera into a cache file, the other picks any image through the system content picker. For
 * the camera, a click creates an empty temp file, keeps only its name in saveable state and
 * launches the capture to a FileProvider Uri for that file. On return, the callback either
 * delivers that Uri or deletes the file. If either launch fails, the pending file is cleaned up
 * and an error line appears under the buttons.
 */
package com.jaldedex.repartidor.ui

import android.net.Uri
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.jaldedex.repartidor.R
import java.io.File

@Composable
fun PhotoSourceButtons(
    enabled: Boolean,
    selected: (Uri) -> Unit,
) {
    val context = LocalContext.current
    // Only the file name is kept, because a String can be saved across activity recreation. The
    // full File is rebuilt from cameraDir when the result arrives.
    var pendingCamera by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the error message is not restored after recreation.
    var cameraError by remember { mutableStateOf<String?>(null) }
    // The launcher callbacks read the caller's handler through this state, so the newest lambda
    // from recomposition is the one invoked.
    val latestOnSelected by rememberUpdatedState(selected)
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
    ) { saved ->
        val fileName = pendingCamera
        if (fileName != null) {
            val out = File(cameraDir(context), fileName)
            // The Uri is delivered only if the capture reported success and the file has bytes.
            // Otherwise the placeholder file is deleted so cancelled captures do not pile up in
            // the cache.
            if (saved && out.length() > 0) latestOnSelected(photoUri(context, out)) else out.delete()
        }
        // Cleared on every result so a later result is never matched to a stale file name.
        pendingCamera = null
    }
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) latestOnSelected(uri)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val actions = listOf(
                R.drawable.ic_camera to "Tomar foto",
                R.drawable.ic_gallery to "Elegir de galería",
            )
            actions.forEachIndexed { index, (icon, label) ->
                FilledTonalButton(
                    onClick = {
                        cameraError = null
                        try {
                            // Index 0 is the camera entry because of the order of the actions
                            // list. Reordering that list would swap which action each button runs.
                            if (index == 0) {
                                val dir = cameraDir(context).apply { mkdirs() }
                                // createTempFile gives each capture a unique name with the
                                // capture- prefix, so earlier captures are not overwritten.
                                val output = File.createTempFile("capture-", ".jpg", dir)
                                // This must be set before launch, because the result callback
                                // looks up the file by this name.
                                pendingCamera = output.name
                                cameraLauncher.launch(photoUri(context, output))
                            } else {
                                galleryLauncher.launch("image/*")
                            }
                        } catch (e: Exception) {
                            // If the file was created but the launch threw, this removes the
                            // orphaned empty file.
                            pendingCamera?.let { File(cameraDir(context), it).delete() }
                            pendingCamera = null
                            cameraError = if (index == 0) "No se pudo abrir la cámara." else "No se pudo abrir la galería."
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.secondary,
                    ),
                    contentPadding = PaddingValues(14.dp),
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(24.dp))
                        Text(label, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        // The message appears only after a failed launch and is cleared at the start of the next
        // click.
        cameraError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Creation, result lookup and cleanup all build paths from this one directory, so they always
 * agree.
 */
private fun cameraDir(context: Context): File = File(context.cacheDir, "camera")

/**
 * getUriForFile throws if the file is outside the provider's shared paths. That exception is
 * caught by the click handler and shown as the camera error.
 */
private fun photoUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
