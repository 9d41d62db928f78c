package com.jaldedex.repartidor

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnTheSignInScreenWithoutErrorWhenNothingIsStored() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        compose.onNodeWithText("Correo o contraseña", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Configura el servidor", substring = true).assertDoesNotExist()
    }
}
