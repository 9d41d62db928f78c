package com.jaldedex.repartidor.data

import android.content.Context
import com.jaldedex.repartidor.BuildConfig
import java.io.IOException

/** The server address the courier chose, stored on the device. */
class ServerSettings(context: Context) {
    private val prefs = context.getSharedPreferences("server", Context.MODE_PRIVATE)

    fun current(): String = prefs.getString("url", null).orEmpty()

    /** Normalizes and checks the address against the server before saving it; refusals throw IllegalArgumentException. */
    suspend fun update(value: String) {
        val url = ServerEndpoint.normalize(value, BuildConfig.DEBUG)
        try {
            CourierApi(url).checkServer()
        } catch (error: IllegalStateException) {
            throw IllegalArgumentException(error.message, error)
        } catch (error: IOException) {
            throw IllegalArgumentException(null, error)
        }
        prefs.edit().putString("url", url).commit()
    }
}
