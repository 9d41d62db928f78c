/*
 * Hosts the courier Compose UI, switching status bar style with sign-in state and refreshing the
 * view model each time the activity becomes visible. On sign-out it starts a fresh copy of itself
 * and finishes the current one.
 */
package com.jaldedex.repartidor

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jaldedex.repartidor.ui.CourierApp
import com.jaldedex.repartidor.ui.CourierViewModel
import com.jaldedex.repartidor.ui.theme.JaldeDexRepartidorTheme

class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped, so the same instance survives configuration changes like rotation.
     */
    private val model: CourierViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies default edge-to-edge bars before the first composition; the SideEffect below
        // then overrides the status bar.
        enableEdgeToEdge()
        setContent {
            val state by model.state.collectAsState()
            // Light status bar once signed in or restoring, dark one on the sign-in screen.
            SideEffect {
                enableEdgeToEdge(
                    statusBarStyle = if (state.signedIn || state.restoring) {
                        SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.dark(Color.TRANSPARENT)
                    },
                )
            }
            JaldeDexRepartidorTheme {
                // Finishing clears this activity's view model, so the new instance starts from
                // fresh state.
                CourierApp(model = model, onSignedOut = {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on first launch after onCreate and on every return from the background.
        model.refreshOnForeground()
    }
}
