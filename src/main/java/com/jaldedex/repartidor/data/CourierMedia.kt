/*
 * Copies picked images into the app's files directory with a size cap, sends a file to the server
 * as multipart/form-data, and downloads images through an in-memory cache that all callers share.
 * upload and image both build their connection with open, which adds the route query, the bearer
 * token and the timeouts and turns redirects off. They then pass it to read, which returns the
 * body on a 2xx status or throws ApiFailure. Each connection is disconnected in a finally block,
 * whether read succeeds or throws.
 */
package com.jaldedex.repartidor.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Images: picked ones copied into the app's files, uploaded to the server and downloaded from it. */
object CourierMedia {
    /**
     * Bytes are counted as they are copied, so the cap also holds for a source that reports no
     * size in advance.
     */
    private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
    /**
     * The budget is in bytes; image charges each entry with the bitmap's byteCount when it calls
     * put.
     */
    private val cache = MediaMemoryCache<Bitmap>(16 * 1024 * 1024)

    /** Copies a picked image into the files directory; an image over the limit is refused. */
    fun importImage(context: Context, uri: Uri): File {
        // A random UUID name keeps two imports from writing to the same file.
        val file = File(context.filesDir, "media-${UUID.randomUUID()}.image")
        try {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("No se pudo leer la imagen.")
            input.use { source ->
                file.outputStream().use { target ->
                    val buffer = ByteArray(8_192)
                    // With the 8,192-byte buffer, 1,280 full chunks come to exactly 10,485,760
                    // bytes and still pass, because the check is strictly greater than the cap;
                    // the 1,281st chunk raises the total to 10,493,952 and throws.
                    var total = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check comes before the write, so the file never holds bytes past the
                        // cap; the catch below then removes what was written.
                        if (total > MAX_IMAGE_BYTES) throw IOException("La imagen es muy grande.")
                        target.write(buffer, 0, read)
                    }
                }
            }
            return file
        } catch (error: Exception) {
            // Any failure, including the size refusal and a null stream, deletes the partial copy
            // before rethrowing, so no half-written media file is left behind.
            file.delete()
            throw error
        }
    }

    /** Sends the fields and the file as multipart/form-data to the server's courier/v1/[action] route. */
    suspend fun upload(serverUrl: String, token: String, action: String, fields: Map<String, String>, file: File) = withContext(Dispatchers.IO) {
        val boundary = "----courier" + UUID.randomUUID().toString().replace("-", "")
        val connection = open(serverUrl, token, action)
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { out ->
                fields.forEach { (name, value) ->
                    out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray(Charsets.UTF_8))
                }
                // The file part comes after all the text fields, always under the form name "file"
                // and with the local file's name.
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray(Charsets.UTF_8))
                file.inputStream().use { it.copyTo(out) }
                // The boundary followed by "--" closes the body; the stream is closed as the use
                // block ends, before the response is asked for.
                out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            // The response body is read only to surface an error status as ApiFailure; on success
            // its bytes are discarded.
            read(connection)
            // Without this Unit the withContext block would return the ByteArray from read.
            Unit
        } finally {
            connection.disconnect()
        }
    }

    /** Downloads and decodes the image at courier/v1/[path], kept a while in memory. */
    suspend fun image(serverUrl: String, token: String, path: String): Bitmap = withContext(Dispatchers.IO) {
        // Server address plus path is the key, so the same path on two servers gets two separate
        // cache entries.
        val key = serverUrl + path
        cache.get(key, System.currentTimeMillis())?.let { return@withContext it }
        val connection = open(serverUrl, token, path)
        val bytes = try { read(connection) } finally { connection.disconnect() }
        // decodeByteArray returns null for bytes that aren't an image; that case throws before
        // put, so nothing is cached.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("La imagen no es válida.")
        cache.put(key, bitmap, bitmap.byteCount, System.currentTimeMillis())
        bitmap
    }

    fun clearCache() = cache.clear()

    private fun open(serverUrl: String, token: String, action: String): HttpURLConnection {
        if (serverUrl.isBlank()) throw IOException("Configura el servidor para iniciar sesión.")
        return (URL(serverUrl.trimEnd('/') + "/?route=courier/v1/$action").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            // A 3xx response is not followed, so it reaches read and falls outside 200..299.
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $token")
        }
    }

    private fun read(connection: HttpURLConnection): ByteArray {
        val code = connection.responseCode
        if (code in 200..299) return connection.inputStream.use { it.readBytes() }
        // A missing error stream becomes an empty string, which the JSON parse below rejects, so
        // the generic message is used.
        val text = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A body that isn't JSON, or whose "error" is blank or absent, gives null here and falls
        // back to the message with the status code.
        val message = runCatching { JSONObject(text).optString("error") }.getOrNull()?.takeIf(String::isNotBlank)
        throw ApiFailure(code, message ?: "El servidor no pudo responder ($code).")
    }
}
