/*
 * Holds the courier app's screen state in a StateFlow and turns user actions into calls on the
 * API, the session store and local drafts. Most public actions set busy, launch a coroutine on
 * viewModelScope and route every exception through fail, which shows a message or, on a 401, wipes
 * the local session. Deliveries, payments, photos and receipts are first written as a single
 * pending operation through the session store, and only then sent by sendPending. After each
 * successful send the operation and its local images are removed and the profile is reloaded
 * through loadProfile. The busy and pendingOperation flags keep a second action from starting
 * while one is running or unsent.
 */
package com.jaldedex.repartidor.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jaldedex.repartidor.data.ApiFailure
import com.jaldedex.repartidor.data.CourierApi
import com.jaldedex.repartidor.data.CourierMedia
import com.jaldedex.repartidor.data.CourierRoute
import com.jaldedex.repartidor.data.DeliveryOperation
import com.jaldedex.repartidor.data.MixedPayment
import com.jaldedex.repartidor.data.PaymentAmount
import com.jaldedex.repartidor.data.PaymentDraftStore
import com.jaldedex.repartidor.data.RefreshPolicy
import com.jaldedex.repartidor.data.RouteOrder
import com.jaldedex.repartidor.data.ServerSettings
import com.jaldedex.repartidor.data.SessionStore
import com.jaldedex.repartidor.data.preferredRoute
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class CourierViewModel(application: Application) : AndroidViewModel(application) {
  private val serverSettings = ServerSettings(application)
  /**
   * Read once at construction, and api and sessions are built from it, so configureServer does not
   * change the server this instance talks to.
   */
  val serverUrl: String = serverSettings.current()
  internal val api = CourierApi(serverUrl)
  internal val sessions = SessionStore(application, serverUrl)
  internal val paymentDrafts = PaymentDraftStore(application, sessions)
  /**
   * Every writer replaces the whole state, usually through copy of state.value, so fields not
   * named keep their current values.
   */
  internal val mutable = MutableStateFlow(CourierState())
  private val refreshPolicy = RefreshPolicy()
  val state: StateFlow<CourierState> = mutable.asStateFlow()
  /**
   * Remembers the chosen route even when no route sheet is open; loadProfile falls back to it when
   * state.sheet is null.
   */
  internal var selectedRouteId: Long? = null
  internal var selectionRestored = false

  init {
    refresh()
  }

  /**
   * Callbacks run inside the launched coroutine after busy has been cleared, and saved is called
   * only when the update returned without either caught exception.
   */
  fun configureServer(value: String, saved: () -> Unit, error: (String) -> Unit) {
    if (state.value.busy) return
    mutable.value = state.value.copy(busy = true)
    viewModelScope.launch {
      try {
        withContext(Dispatchers.IO) { serverSettings.update(value) }
      } catch (_: IOException) {
        mutable.value = state.value.copy(busy = false)
        error("No pudimos cambiar el servidor por un problema local de cifrado. Cierra y vuelve a abrir la app. Si el problema persiste, reinstala la app y contacta a soporte.")
        return@launch
      } catch (exception: IllegalArgumentException) {
        mutable.value = state.value.copy(busy = false)
        error(exception.message ?: "La instancia de Almacenia ERP no est\u00e1 disponible."); return@launch
      }
      mutable.value = state.value.copy(busy = false)
      saved()
    }
  }

  suspend fun paymentDraft(order: RouteOrder): JSONObject? = paymentDrafts.read(order)
  fun draftImageUri(name: String): Uri? = paymentDrafts.imageUri(name)
  /**
   * Fire-and-forget: no busy gate, and nothing is reported to the UI if saving fails.
   */
  fun savePaymentDraft(order: RouteOrder, amounts: Map<String, String>, references: Map<String, String>) {
    viewModelScope.launch { paymentDrafts.save(order, amounts, references) }
  }
  /**
   * Not gated on busy. On failure saved is never called and the message goes to state.error
   * instead.
   */
  fun saveDraftImage(order: RouteOrder, method: String, uri: Uri, saved: (Uri) -> Unit) {
    mutable.value = state.value.copy(busy = true)
    viewModelScope.launch {
      try {
        saved(paymentDrafts.image(order, method, uri))
        mutable.value = state.value.copy(busy = false)
      } catch (_: Exception) {
        mutable.value = state.value.copy(busy = false, error = "La imagen fue muy grande o no se pudo guardar. Escoge otra e int\u00e9ntalo nuevamente.")
      }
    }
  }

  /**
   * Tokens are handled in order and the loop stops at the first non-401 failure or IOException, so
   * that token and every later one stay queued. Example: with tokens a and b, a 500 on a returns
   * at once and both remain. After each success or 401, that token is cleared and the media cache
   * and payment drafts are wiped.
   */
  internal suspend fun revokePending() {
    val tokens = withContext(Dispatchers.IO) { sessions.pendingLogouts() }
    for (token in tokens) {
      try {
        api.logout(token)
      } catch (error: ApiFailure) {
        // An expired token is already revoked; anything else stays pending.
        if (error.status != 401) return
      } catch (_: IOException) {
        return
      }
      withContext(Dispatchers.IO) { sessions.clearLogout(token); CourierMedia.clearCache(); paymentDrafts.clearAll() }
    }
  }

  /**
   * The validation branches replace the state with a fresh CourierState, so any earlier profile,
   * sheet or error is dropped.
   */
  fun login(email: String, password: String) {
    if (state.value.busy) return
    if (serverUrl.isBlank()) {
      mutable.value = CourierState(restoring = false, error = "Configura el servidor antes de iniciar sesión.")
      return
    }
    if (email.isBlank() || password.isBlank()) {
      mutable.value = CourierState(restoring = false, error = "Escribe tu correo y contraseña.")
      return
    }
    mutable.value = CourierState(restoring = false, busy = true)
    viewModelScope.launch { loginFlow(email, password) }
  }

  /**
   * Refreshes only while a session exists or is being restored, and only when the refresh policy
   * reports that the last success is old enough.
   */
  fun refreshOnForeground() {
    if ((state.value.signedIn || state.value.restoring) && refreshPolicy.needsRefresh(SystemClock.elapsedRealtime())) refresh()
  }

  /**
   * An open sheet wins over selectedRouteId as the wanted route. The sheet is kept only while its
   * route is still listed, so a removed route does not stay on screen. If the route request
   * throws, busy stays true until the caller passes the error to fail. latestRouteId is the route
   * with the highest turn. If preferredRoute finds nothing, wantedId is still remembered so the
   * choice survives a day with no routes.
   */
  internal suspend fun loadProfile(token: String) {
    val profile = api.profile(token, state.value.deliveryDate)
    val pending = withContext(Dispatchers.IO) { sessions.pendingOperation() != null }
    val wantedId = state.value.sheet?.id ?: selectedRouteId
    val kept = state.value.sheet?.takeIf { sheet -> profile.routes.any { it.id == sheet.id } }
    mutable.value = state.value.copy(restoring = false, signedIn = true, busy = true, profile = profile, sheet = kept, pendingOperation = pending)
    val selected = preferredRoute(profile.routes, wantedId)
    if (selected != null) mutable.value = state.value.copy(sheet = api.route(token, selected.id))
    mutable.value = state.value.copy(busy = false, latestRouteId = profile.routes.maxByOrNull { it.turn }?.id)
    selectedRouteId = selected?.id ?: wantedId
    saveRouteSelection()
    refreshPolicy.succeeded(SystemClock.elapsedRealtime())
  }

  /**
   * State and route id are read before switching threads so the persisted pair comes from one
   * moment.
   */
  internal suspend fun saveRouteSelection() {
    val current = state.value
    val route = selectedRouteId
    withContext(Dispatchers.IO) { persistRouteSelection(current, route) }
  }

  fun selectDeliveryDate(date: String) {
    if (state.value.busy || date == state.value.deliveryDate) return
    // Throws DateTimeParseException for a date not in ISO form, before any state is changed.
    LocalDate.parse(date)
    selectedRouteId = null
    // Routes and sheet are emptied at once so the previous day's data is not shown while refresh
    // loads the new date.
    mutable.value = state.value.copy(deliveryDate = date, latestRouteId = null, profile = state.value.profile?.copy(routes = emptyList()), sheet = null, error = null)
    refresh()
  }

  /**
   * Reads routes for another date without touching state; without a stored token it throws a 401
   * ApiFailure.
   */
  suspend fun routeOptions(date: String): List<CourierRoute> {
    val token = withContext(Dispatchers.IO) { sessions.token() }
      ?: throw ApiFailure(401, "Sesión vencida")
    return api.profile(token, date).routes
  }

  /**
   * A null routeId picks the route with the highest turn. Example: turns 1 and 3 select the turn 3
   * route. An id missing from the list throws. Any exception resets busy and is rethrown, so the
   * caller must handle it. State is updated only after the selection has been persisted.
   */
  suspend fun applyMapSelection(date: String, routeId: Long?) {
    if (state.value.busy) throw IllegalStateException("Espera a que termine la actualización.")
    mutable.value = state.value.copy(busy = true)
    try {
      val token = withContext(Dispatchers.IO) { sessions.token() } ?: throw ApiFailure(401, "Sesión vencida")
      val profile = api.profile(token, date)
      val selectedRoute = if (routeId == null) {
        profile.routes.maxByOrNull { it.turn }
      } else {
        profile.routes.firstOrNull { it.id == routeId }
          ?: throw IllegalStateException("La ruta ya no está disponible. Vuelve a seleccionarla.")
      }
      val selectedRouteSheet = selectedRoute?.let { api.route(token, it.id) }
      val latestId = profile.routes.maxByOrNull { it.turn }?.id
      withContext(Dispatchers.IO) {
        sessions.saveRouteSelection(date, selectedRoute?.id, latestId)
      }
      selectedRouteId = selectedRoute?.id
      mutable.value = state.value.copy(busy = false, profile = profile, sheet = selectedRouteSheet, deliveryDate = date, latestRouteId = latestId, error = null)
      refreshPolicy.succeeded(SystemClock.elapsedRealtime())
    } catch (error: Exception) {
      mutable.value = state.value.copy(busy = false)
      throw error
    }
  }

  /**
   * The selection is persisted before the sheet is fetched, so the choice is remembered even if
   * the fetch fails.
   */
  fun selectRoute(id: Long) {
    if (state.value.busy) return
    mutable.value = state.value.copy(busy = true, error = null, sheet = null)
    viewModelScope.launch {
      try {
        selectedRouteId = id
        saveRouteSelection()
        val token = sessions.token() ?: return@launch fail(ApiFailure(401, "Sesión vencida"))
        mutable.value = state.value.copy(busy = false, sheet = api.route(token, id))
      } catch (error: Exception) {
        fail(error)
      }
    }
  }

  /**
   * Validation errors from DeliveryOperation.create are shown without setting busy. The operation
   * is stored before it is sent, so a failed send leaves it pending for retryOperation, and
   * pendingOperation then blocks further submits.
   */
  fun submit(order: RouteOrder, action: String, value: String, address: String = "", latitude: String = "", longitude: String = "", reference: String = "", phone: String? = null) {
    if (state.value.busy || state.value.pendingOperation) return
    val operation = try {
      DeliveryOperation.create(order, action, value, address, latitude, longitude, reference, phone)
    } catch (exception: IllegalArgumentException) {
      mutable.value = state.value.copy(error = exception.message)
      return
    }
    mutable.value = state.value.copy(busy = true, error = null)
    viewModelScope.launch {
      try {
        val token = sessions.token()
        when {
          token == null -> fail(ApiFailure(401, "Sesión vencida"))
          else -> {
            withContext(Dispatchers.IO) {
              sessions.enqueueOperation(
                state.value.deliveryDate,
                operation,
              )
            }
            // busy is cleared before sendPending runs, so the pending flag is what blocks other
            // actions while it sends.
            mutable.value = state.value.copy(busy = false, pendingOperation = true)
            sendPending()
          }
        }
      } catch (error: Exception) { fail(error) }
    }
  }

  fun retryOperation() {
    if (state.value.busy) return
    mutable.value = state.value.copy(busy = true, error = null)
    viewModelScope.launch {
      // Resends whatever operation is stored. sendPending clears the flags if none exists.
      try { if (sessions.token() != null) sendPending() else fail(ApiFailure(401, "Sesión vencida")) }
      catch (error: Exception) { fail(error) }
    }
  }

  /** Hands the pending operation to recovery without sending it, then reloads the route. */
  fun cancelOperation() {
    if (state.value.busy) return
    mutable.value = state.value.copy(busy = true, error = null)
    viewModelScope.launch {
      try {
        // The operation is recovered only if one exists. The token is read in the same background
        // block so both happen before state changes.
        val token = withContext(Dispatchers.IO) { sessions.pendingOperation()?.let(sessions::recoverPendingOperation); sessions.token() }
        mutable.value = state.value.copy(pendingOperation = false)
        if (token != null) loadProfile(token) else fail(ApiFailure(401, "Sesión vencida"))
      } catch (error: Exception) { fail(error) }
    }
  }

  /**
   * Carries no _type, so sendPending sends it through api.operation. The request key is a random
   * UUID with dashes removed, giving 32 hex characters.
   */
  fun savePartial(order: RouteOrder, returns: Map<String, Int>, reason: String) {
    if (state.value.busy || state.value.pendingOperation) return
    val json = JSONObject()
      .put("order_id", order.id)
      .put("version", order.version)
      .put("action", "partial")
      .put("returns", JSONObject(returns))
      .put("reason", reason.trim())
    queue(json.put("request_key", UUID.randomUUID().toString().replace("-", "")))
  }

  /**
   * Needs a token and reads the stored operation again instead of trusting state. Without a stored
   * operation it just clears busy and pendingOperation.
   */
  internal suspend fun sendPending() {
    val token = withContext(Dispatchers.IO) { sessions.token() } ?: throw ApiFailure(401, "Sesión vencida")
    val json = withContext(Dispatchers.IO) { sessions.pendingOperation() }
    if (json == null) {
      mutable.value = state.value.copy(busy = false, pendingOperation = false)
      return
    }
    try {
      when (json.optString("_type")) {
        "payment" -> {
          // The new payment id is saved into the stored operation before any upload, so a retry
          // after a failed upload skips creating the payment a second time.
          if (!json.has("payment_id")) {
            val id = api.payment(token, json)
            json.put("payment_id", id)
            withContext(Dispatchers.IO) { sessions.replacePendingOperation(json, delayedRetry = true) }
          }
          if (json.has("_image")) {
            CourierMedia.upload(
              serverUrl,
              token,
              "receipt-upload",
              mapOf("payment_id" to json.getLong("payment_id").toString()),
              mediaFile(json),
            )
          }
        }
        "mixed" -> {
          // payment_ids maps each method to its payment id; the per-method image upload below
          // looks its id up by method name.
          if (!json.has("payment_ids")) {
            val ids = api.mixedPayment(token, json)
            json.put("payment_ids", ids)
            withContext(Dispatchers.IO) { sessions.replacePendingOperation(json, delayedRetry = true) }
          }
          json.optJSONObject("_images")?.let { images ->
            images.keys().forEach { method ->
              CourierMedia.upload(
                serverUrl,
                token,
                "receipt-upload",
                mapOf("payment_id" to json.getJSONObject("payment_ids").getLong(method).toString()),
                mediaFile(JSONObject().put("_image", images.getString(method))),
              )
            }
          }
        }
        "photo" -> CourierMedia.upload(
          serverUrl,
          token,
          "photo-upload",
          mapOf(
            "order_id" to json.getLong("order_id").toString(),
            "photo_version" to json.getInt("photo_version").toString(),
            "request_key" to json.getString("request_key"),
          ),
          mediaFile(json),
        )
        "receipt" -> CourierMedia.upload(
          serverUrl,
          token,
          "receipt-upload",
          mapOf("payment_id" to json.getLong("payment_id").toString()),
          mediaFile(json),
        )
        else -> api.operation(token, json)
      }
    } catch (error: ApiFailure) {
      // These statuses are treated as final: the operation is moved to recovery and the flag is
      // cleared. Except for 401, the sheet is dropped and the profile reloaded. Any other status,
      // or an IOException, leaves the operation pending.
      if (error.status in listOf(400, 401, 403, 404, 409, 413, 415, 422)) {
        withContext(Dispatchers.IO) { sessions.recoverPendingOperation(json) }
        mutable.value = state.value.copy(pendingOperation = false)
        if (error.status != 401) {
          mutable.value = state.value.copy(sheet = null)
          loadProfile(token)
        }
      }
      // Reads as (no payment_ids and no payment_id) or 401. Example: a payment already created
      // whose receipt upload fails with 413 gets the message that the payment was recorded.
      // Receipt operations always carry payment_id, so their failures take this wording too.
      if (!json.has("payment_ids") && !json.has("payment_id") || error.status == 401) throw error
      throw ApiFailure(error.status, "El cobro fue registrado. No se pudo adjuntar el comprobante: ${error.message}")
    }
    // Local image copies are deleted only after the operation is cleared, so a failed send keeps
    // them for the retry.
    withContext(Dispatchers.IO) {
      sessions.clearPendingOperation(json)
      discardMedia(json)
    }
    // A mixed payment that went through no longer needs the draft for that order.
    if (json.optString("_type") == "mixed") paymentDrafts.clear(json.getLong("order_id"))
    mutable.value = state.value.copy(pendingOperation = false)
    loadProfile(token)
  }

  // Stored image names must resolve directly inside the app's files directory.
  private fun mediaFile(json: JSONObject) =
    File(getApplication<Application>().filesDir, json.getString("_image")).also { file ->
      require(file.canonicalFile.parentFile == getApplication<Application>().filesDir.canonicalFile)
    }

  /**
   * Deletes the single image and every per-method image named in the operation.
   */
  internal fun discardMedia(json: JSONObject) {
    if (json.has("_image")) mediaFile(json).delete()
    json.optJSONObject("_images")?.let { images ->
      images.keys().forEach { method ->
        mediaFile(JSONObject().put("_image", images.getString(method))).delete()
      }
    }
  }

  /**
   * Because && binds tighter than ||, busy blocks only calls without an image, while
   * pendingOperation blocks every call. Example: busy with a photo Uri proceeds; busy with a plain
   * JSON operation returns. Images are copied into app storage on the IO thread and only their
   * file names are stored in the operation.
   */
  private fun queue(json: JSONObject, image: Uri? = null, images: Map<String, Uri> = emptyMap()) {
    if (state.value.busy && image == null || state.value.pendingOperation) return
    viewModelScope.launch {
      var stored = false
      try {
        withContext(Dispatchers.IO) {
          image?.let {
            json.put("_image", CourierMedia.importImage(getApplication(), it).name)
          }
          if (images.isNotEmpty()) {
            val imageRefs = JSONObject()
            images.forEach { (method, uri) -> imageRefs.put(method, CourierMedia.importImage(getApplication(), uri).name) }
            json.put("_images", imageRefs)
          }
          sessions.enqueueOperation(state.value.deliveryDate, json)
        }
        stored = true
        // pendingOperation is set before sending, so the UI reflects the stored operation even if
        // sendPending throws.
        mutable.value = state.value.copy(pendingOperation = true)
        sendPending()
      } catch (error: Exception) {
        // Copies are deleted only if the operation was never stored; a stored one still needs them
        // for retryOperation. Errors while deleting the copies are swallowed so fail() still
        // reports the original error.
        try {
          image?.takeUnless { stored }?.let {
            withContext(Dispatchers.IO) {
              if (json.has("_image")) mediaFile(json).delete()
              json.optJSONObject("_images")?.keys()?.forEach { method ->
                mediaFile(JSONObject().put("_image", json.getJSONObject("_images").getString(method))).delete()
              }
            }
          }
        } catch (_: Exception) {
        }
        fail(error)
      }
    }
  }

  /**
   * MixedPayment.parts checks the amounts against capacity, which is order.due unless given. Its
   * message is shown and nothing is queued when that check fails.
   */
  fun payMixed(order: RouteOrder, amounts: Map<String, String>, references: Map<String, String>, images: Map<String, Uri>, replace: List<Long> = emptyList(), capacity: Double = order.due) {
    val parts = try { MixedPayment.parts(amounts, references, capacity) } catch (exception: IllegalArgumentException) { mutable.value = state.value.copy(error = exception.message); return }
    val methods = (0 until parts.length()).map { parts.getJSONObject(it).getString("method") }.toSet()
    // Only yape and transfer parts keep a receipt image. Example: images for cash and yape with
    // both methods present keep only yape.
    val receiptImages = images.filterKeys { it in methods && it in listOf("yape", "transfer") }
    val key = UUID.randomUUID().toString().replace("-", "")
    val json = JSONObject()
      .put("_type", "mixed")
      .put("order_id", order.id)
      .put("parts", parts)
      .put("replace_payment_ids", JSONArray(replace))
      .put("version", order.version)
      .put("receipt_methods", JSONArray(receiptImages.keys.toList()))
      .put("request_key", key)
    queue(json, images = receiptImages)
  }

  suspend fun receiptImage(paymentId: Long): Bitmap {
    val token = sessions.token() ?: throw ApiFailure(401, "Sesión vencida")
    return CourierMedia.image(serverUrl, token, "receipt&payment_id=$paymentId")
  }

  fun pay(order: RouteOrder, amount: String, method: String, reference: String, receipt: Uri?) {
    // Returns silently when nothing is owed or the method is not one of the three listed.
    if (order.due <= 0.0 || method !in listOf("cash", "yape", "transfer")) return
    // The amount is normalized against order.due; a null result means it was not above zero or
    // exceeded the balance.
    val normalizedAmount = PaymentAmount.normalize(amount, order.due) ?: run {
      mutable.value = state.value.copy(error = "El importe debe ser mayor a cero y no superar el saldo pendiente.")
      return
    }
    val json = JSONObject()
      .put("_type", "payment")
      .put("order_id", order.id)
      .put("amount", normalizedAmount)
      .put("method", method)
      .put("reference", reference.trim())
    queue(json.put("request_key", UUID.randomUUID().toString().replace("-", "")), receipt)
  }

  fun attachReceipt(paymentId: Long, image: Uri) {
    // Carries no request_key; sendPending uploads the image against the given payment id.
    queue(JSONObject().put("_type", "receipt").put("payment_id", paymentId), image)
  }

  /**
   * Sends the order's current photoVersion so the upload can be matched to the version it
   * replaces.
   */
  fun photo(order: RouteOrder, image: Uri) = queue(
    JSONObject()
      .put("_type", "photo")
      .put("order_id", order.id)
      .put("photo_version", order.photoVersion)
      .put("request_key", UUID.randomUUID().toString().replace("-", "")),
    image,
  )

  suspend fun photoImage(orderId: Long, version: Int): Bitmap? {
    val token = sessions.token() ?: throw ApiFailure(401, "Sesión vencida")
    return CourierMedia.image(serverUrl, token, "photo&order_id=$orderId&v=$version")
  }

  /**
   * Returns each entry of the payments array as its own JSONObject.
   */
  suspend fun payments(orderId: Long): List<JSONObject> {
    val token = sessions.token() ?: throw ApiFailure(401, "Sesión vencida")
    val values = api.orderPayments(token, orderId).getJSONArray("payments")
    return (0 until values.length()).map { values.getJSONObject(it) }
  }

  fun logout() {
    if (state.value.busy) return
    mutable.value = state.value.copy(busy = true)
    viewModelScope.launch {
      try {
        val token = withContext(Dispatchers.IO) { sessions.token() }
        if (token != null) {
          // The token is recorded for logout before the network call, so revokePending can revoke
          // it later if this attempt fails.
          withContext(Dispatchers.IO) { sessions.startLogout(token) }
          api.logout(token)
        }
        // Local data is wiped only after the server logout returned, so on an IOException the
        // session stays usable.
        withContext(Dispatchers.IO) { CourierMedia.clearCache(); paymentDrafts.clearAll(); sessions.delete() }
        mutable.value = CourierState(restoring = false)
      } catch (error: ApiFailure) {
        fail(error)
      } catch (_: IOException) {
        mutable.value = state.value.copy(busy = false, error = "No pudimos cerrar en el servidor y la cuenta sigue activa. Revisa la conexión e inténtalo nuevamente.")
      }
    }
  }

  internal suspend fun fail(error: Exception) {
    // Cancellation is rethrown so the coroutine ends instead of showing an error.
    if (error is CancellationException) throw error
    // Every error except a 401 ApiFailure only shows a message and keeps the session.
    if (error !is ApiFailure || error.status != 401) {
      mutable.value = state.value.copy(
        restoring = false,
        busy = false,
        error = when (error) {
          is ApiFailure -> error.message
          is IOException -> "No pudimos conectar. Revisa tu conexión y vuelve a intentar."
          else -> "No se pudo completar la operación. Inténtalo nuevamente."
        },
      )
      return
    }
    CourierMedia.clearCache()
    paymentDrafts.clearAll()
    withContext(Dispatchers.IO) { sessions.delete() }
    // state.value is read before this assignment, so the message reflects whether a session
    // existed (signed in, or being restored at launch). Example: a wrong password on login gives
    // the credentials message, an expired token gives the session message.
    mutable.value = CourierState(
      restoring = false,
      error = if (state.value.signedIn || state.value.restoring) {
        "La sesión venció o la cuenta no tiene acceso. Inicia sesión nuevamente."
      } else {
        "Correo o contraseña incorrectos, o cuenta sin permiso de repartidor."
      },
    )
  }
}
