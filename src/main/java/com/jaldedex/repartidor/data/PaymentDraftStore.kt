/*
 * Keeps a per-order payment draft in the session store, holding entered amounts, references and
 * the names of attached image files, and tied to the order's version. The image files themselves
 * live in filesDir. Every public suspend call takes one mutex and runs on the IO dispatcher, so
 * reads, saves, image attachments and clears never interleave. Reads and updates go through
 * current, which first drops a draft whose version no longer matches.
 */
package com.jaldedex.repartidor.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PaymentDraftStore(private val context: Context, private val sessions: SessionStore) {
    private val mutex = Mutex()

    /**
     * A draft is valid only while its "version" equals order.version. For example, a draft stored
     * at version 3, read for an order now at version 4, is erased from the session, its image
     * files are deleted, and null is returned.
     */
    private fun current(order: RouteOrder): JSONObject? {
        val draft = sessions.paymentDraft(order.id) ?: return null
        if (draft.optInt("version") != order.version) {
            sessions.savePaymentDraft(order.id, null)
            discard(draft)
            return null
        }
        return draft
    }

    suspend fun read(order: RouteOrder): JSONObject? = mutex.withLock {
        withContext(Dispatchers.IO) { current(order) }
    }

    suspend fun save(order: RouteOrder, amounts: Map<String, String>, references: Map<String, String>) = mutex.withLock {
        withContext(Dispatchers.IO) {
            // Without a session token the save does nothing.
            sessions.token() ?: return@withContext
            val draft = current(order) ?: JSONObject().put("version", order.version)
            sessions.savePaymentDraft(
                order.id,
                draft.put("amounts", JSONObject(amounts)).put("references", JSONObject(references)),
            )
        }
    }

    /**
     * Requires a session token; otherwise check throws. The returned value is the file Uri of the
     * newly stored image.
     */
    suspend fun image(order: RouteOrder, method: String, uri: Uri): Uri = mutex.withLock {
        withContext(Dispatchers.IO) {
            check(sessions.token() != null)
            val staged = CourierMedia.importImage(context, uri)
            val final = File(context.filesDir, "draft-${UUID.randomUUID()}.image")
            try {
                // The draft is saved only after the rename succeeds. On any failure, both the
                // staged and final files are deleted and the error is rethrown.
                check(staged.renameTo(final))
                val draft = current(order) ?: JSONObject().put("version", order.version)
                val images = draft.optJSONObject("images") ?: JSONObject()
                val previous = images.optString(method)
                images.put(method, final.name)
                sessions.savePaymentDraft(order.id, draft.put("images", images))
                // The replaced file is deleted only when its stored name is a bare "draft-" name,
                // so it resolves directly inside filesDir.
                if (previous.startsWith("draft-") && File(previous).name == previous) {
                    File(context.filesDir, previous).delete()
                }
                Uri.fromFile(final)
            } catch (error: Exception) {
                final.delete()
                staged.delete()
                throw error
            }
        }
    }

    // Only plain "draft-" file names directly inside filesDir are resolved.
    fun imageUri(name: String): Uri? = if (name.startsWith("draft-") && File(name).name == name) {
        File(context.filesDir, name).takeIf(File::isFile)?.let(Uri::fromFile)
    } else null

    suspend fun clear(orderId: Long) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val draft = sessions.paymentDraft(orderId)
            sessions.savePaymentDraft(orderId, null)
            discard(draft)
        }
    }

    /**
     * Deletes the files named by draftImageNames but leaves the drafts themselves in the session
     * store.
     */
    suspend fun clearAll() = mutex.withLock {
        withContext(Dispatchers.IO) {
            sessions.draftImageNames().filter { it.startsWith("draft-") && File(it).name == it }
                .forEach { File(context.filesDir, it).delete() }
        }
    }

    /**
     * A null draft or one without "images" deletes nothing.
     */
    private fun discard(draft: JSONObject?) {
        val images = draft?.optJSONObject("images") ?: return
        val names = images.keys()
        while (names.hasNext()) {
            val file = File(context.filesDir, images.getString(names.next()))
            if (file.parentFile == context.filesDir && file.name.startsWith("draft-")) file.delete()
        }
    }
}
