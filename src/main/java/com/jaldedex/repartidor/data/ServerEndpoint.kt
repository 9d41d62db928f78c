/*
 * Turns a user-typed server address into one canonical URL string and derives a hex identifier
 * from it. normalize rejects bad input with IllegalArgumentException, whose Spanish message is
 * meant for the user. id hashes whatever string it receives, so equivalent addresses share an id
 * only after they pass through normalize.
 */
package com.jaldedex.repartidor.data

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

/**
 * Valida y normaliza la dirección del servidor.
 */
object ServerEndpoint {
    /** Devuelve la forma canónica o lanza con un mensaje listo para el usuario. */
    fun normalize(value: String, debug: Boolean): String {
        val uri = try {
            URI(value.trim())
        } catch (e: Exception) {
            throw IllegalArgumentException("Escribe una dirección válida del servidor.")
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)
        // Credentials, query and fragment are refused rather than dropped. A null host also
        // catches scheme-less input such as "example.com", which parses as a relative path.
        if (host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) {
            throw IllegalArgumentException("Usa la dirección del servidor, sin usuario, contraseña ni parámetros.")
        }
        when {
            scheme == "https" -> Unit
            debug && scheme == "http" && host in setOf("localhost", "127.0.0.1", "10.0.2.2") -> Unit
            else -> throw IllegalArgumentException("El servidor debe usar HTTPS.")
        }
        if (uri.port != -1 && uri.port !in 1..65535) {
            throw IllegalArgumentException("El puerto del servidor no es válido.")
        }

        val rawPath = uri.rawPath.orEmpty()
        // Percent escapes, backslashes, empty segments and dot segments are rejected, so the raw
        // path can be reused without decoding.
        if (rawPath.any { it == '%' || it == '\\' } || "//" in rawPath || rawPath.split('/').any { it == "." || it == ".." }) {
            throw IllegalArgumentException("La ruta del servidor no es válida.")
        }
        val path = rawPath.trimEnd('/')
        if (rawPath.endsWith("index.php", ignoreCase = true)) {
            throw IllegalArgumentException("Escribe la carpeta de la aplicación, sin index.php.")
        }
        val authority = if (uri.port == -1 || (scheme == "https" && uri.port == 443) || (scheme == "http" && uri.port == 80)) {
            host
        } else {
            "$host:${uri.port}"
        }
        return "$scheme://$authority$path/"
    }

    /** Identificador estable derivado del hash SHA-256 de la dirección. */
    fun id(endpoint: String): String {
        // The 32-byte digest is printed as 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(endpoint.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
