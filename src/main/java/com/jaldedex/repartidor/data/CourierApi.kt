/*
 * Wraps a JSON-over-HTTP courier backend in suspend functions that each make one request and
 * return a token, a parsed profile, a route sheet, raw JSON or an id. Every call except
 * checkServer goes through request, which appends the action to baseUrl's route query parameter,
 * adds a bearer token when one is given, and uses POST only when a body is passed. A non-2xx reply
 * becomes ApiFailure, and a 2xx reply that is not a JSON object becomes IOException. checkServer
 * separately checks a public info endpoint for the expected app name and API version.
 */
package com.jaldedex.repartidor.data

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CourierApi(
    private val baseUrl: String = "https://courier.example/"
) {
    /**
     * Sends the credentials with no token, and getString throws if the reply has no token field.
     */
    suspend fun login(email: String, password: String): String {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
        return request("login", null, body).getString("token")
    }

    suspend fun logout(token: String) {
        // The empty body makes this a POST rather than a GET.
        request("logout", token, JSONObject())
    }

    suspend fun profile(token: String, date: String): CourierProfile {
        // The date follows the action, so it becomes a separate query parameter, as in
        // route=courier/v1/profile&date=<date>.
        val data = request("profile&date=$date", token, null)
        val user = data.getJSONObject("user")
        val details = data.getJSONObject("details")
        val array = data.getJSONArray("routes")
        return CourierProfile(
            user = CourierUser(user.getString("name"), user.getString("email")),
            phone = details.optString("phone"),
            vehicle = details.optString("vehicle"),
            plate = details.optString("plate"),
            routes = (0 until array.length()).map { array.getJSONObject(it) }.map {
                // A route without a turn field gets turn 1.
                CourierRoute(it.getLong("id"), it.getString("name"), it.getString("date"), it.optInt("turn", 1))
            }
        )
    }

    suspend fun route(token: String, id: Long): RouteSheet =
        RouteSheet.parse(request("route&id=$id", token, null))

    suspend fun finance(token: String, date: String): JSONObject =
        request("finance&date=$date", token, null)

    suspend fun orderPayments(token: String, orderId: Long): JSONObject =
        request("order-payments&order_id=$orderId", token, null)

    /**
     * Uses the same action as mixedPayment, but this reply must carry a single payment_id.
     */
    suspend fun payment(token: String, payload: JSONObject): Long =
        request("payment", token, payload).getLong("payment_id")

    suspend fun mixedPayment(token: String, payload: JSONObject): JSONObject =
        request("payment", token, payload).getJSONObject("payment_ids")

    suspend fun operation(token: String, payload: JSONObject) {
        request("operation", token, payload)
    }

    suspend fun checkServer() = withContext(Dispatchers.IO) {
        val connection = (URL(baseUrl.trimEnd('/') + "/?route=public/app-info").openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // A redirect response fails the 200 check below instead of being followed.
            connection.instanceFollowRedirects = false
            check(connection.responseCode == 200) { "No se encontró la API en esa dirección." }
            // Caps the body at 8,192 characters, so a large page at that address is rejected
            // rather than fully buffered.
            val text = connection.inputStream.bounded()
            val info = text.toJsonOrNull()
            check(info != null && info.optString("app") == "jaldedex-courier" && info.optInt("api_version") == 1) { "El servidor no es compatible con esta app." }
        } finally {
            connection.disconnect()
        }
    }

    // Reads the stream as UTF-8 text, failing once it grows beyond [limit] characters.
    private fun java.io.InputStream.bounded(limit: Int = 8_192): String {
        val builder = StringBuilder()
        val chars = CharArray(1_024)
        bufferedReader(Charsets.UTF_8).use { reader ->
            while (true) {
                val read = reader.read(chars)
                if (read < 0) break
                // The check runs before appending, so the builder never exceeds the limit. With
                // the default limit, eight full 1,024-character reads reach exactly 8,192, and any
                // further read fails.
                check(builder.length + read <= limit) { "La respuesta del servidor no es válida." }
                builder.appendRange(chars, 0, read)
            }
        }
        return builder.toString()
    }

    private fun String.toJsonOrNull(): JSONObject? = runCatching { JSONObject(this) }.getOrNull()

    private suspend fun request(action: String, token: String?, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        if (baseUrl.isBlank()) throw IOException("Configura el servidor para iniciar sesión.")
        val url = URL(baseUrl.trimEnd('/') + "/?route=courier/v1/$action")
        val connection = (url.openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null, and the ?. chain then yields empty text. That text fails to
            // parse, so json becomes null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (code !in 200..299) {
                // Prefers a non-blank error field from the server. Otherwise it uses a generic
                // message with the status code, for example 503.
                throw ApiFailure(code, json?.optString("error")?.takeIf(String::isNotBlank) ?: "El servidor no pudo responder ($code).")
            }
            json ?: throw IOException("El servidor devolvió una respuesta inesperada.")
        } finally {
            connection.disconnect()
        }
    }
}
