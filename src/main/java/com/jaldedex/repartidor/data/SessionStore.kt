package com.jaldedex.repartidor.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-server session storage: token, tokens waiting for logout, the one pending operation with its
 * date, the route selection and the payment drafts. Each server address gets its own file.
 */
class SessionStore(context: Context, serverUrl: String) {
    private val prefs = context.getSharedPreferences("session-${ServerEndpoint.id(serverUrl)}", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)

    fun save(token: String) { prefs.edit().putString("token", token).commit() }

    /** Wipes the session; tokens still waiting for logout stay. */
    fun delete() {
        val logouts = prefs.getString("logouts", null)
        prefs.edit().clear().putString("logouts", logouts).commit()
    }

    fun pendingLogouts(): List<String> = prefs.getString("logouts", null)?.let(::JSONArray)
        ?.let { array -> (0 until array.length()).map(array::getString) }.orEmpty()

    fun startLogout(token: String) {
        prefs.edit().putString("logouts", JSONArray(pendingLogouts() - token + token).toString()).commit()
    }

    fun clearLogout(token: String) {
        prefs.edit().putString("logouts", JSONArray(pendingLogouts() - token).toString()).commit()
    }

    fun pendingOperation(): JSONObject? = prefs.getString("operation", null)?.let(::JSONObject)?.getJSONObject("operation")

    fun enqueueOperation(date: String, operation: JSONObject) {
        prefs.edit().putString("operation", JSONObject().put("date", date).put("operation", operation).toString()).commit()
    }

    /** Stores the updated operation (e.g. with the payment id the server gave) under its date. */
    fun replacePendingOperation(operation: JSONObject, delayedRetry: Boolean) {
        val entry = prefs.getString("operation", null)?.let(::JSONObject) ?: JSONObject()
        prefs.edit().putString("operation", entry.put("operation", operation).put("delayed_retry", delayedRetry).toString()).commit()
    }

    /** Takes a refused operation out of the queue and keeps it aside for reconciliation. */
    fun recoverPendingOperation(operation: JSONObject) {
        val recovered = JSONArray(prefs.getString("recovered", "[]")).put(operation)
        prefs.edit().remove("operation").putString("recovered", recovered.toString()).commit()
    }

    fun clearPendingOperation(operation: JSONObject) {
        if (pendingOperation()?.optString("request_key") == operation.optString("request_key")) prefs.edit().remove("operation").commit()
    }

    fun saveRouteSelection(date: String, selectedId: Long?, latestId: Long?) {
        val selection = JSONObject().put("date", date).put("selected_id", selectedId ?: 0).put("latest_id", latestId ?: 0)
        prefs.edit().putString("route_selection", selection.toString()).commit()
    }

    fun routeSelection(): JSONObject? = prefs.getString("route_selection", null)?.let(::JSONObject)

    fun paymentDraft(orderId: Long): JSONObject? = prefs.getString("draft-$orderId", null)?.let(::JSONObject)

    fun savePaymentDraft(orderId: Long, draft: JSONObject?) {
        if (draft == null) prefs.edit().remove("draft-$orderId").commit() else prefs.edit().putString("draft-$orderId", draft.toString()).commit()
    }

    fun draftImageNames(): List<String> = prefs.all.filterKeys { it.startsWith("draft-") }.values.flatMap { value ->
        val images = JSONObject(value as String).optJSONObject("images") ?: JSONObject()
        images.keys().asSequence().map(images::getString).toList()
    }
}
