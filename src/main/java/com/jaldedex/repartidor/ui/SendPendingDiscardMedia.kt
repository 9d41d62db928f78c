/*
 * A coroutine body, written directly as a SuspendLambda, that discards the payload's media through
 * the view model and then clears that payload's pending operation from the session store. The
 * file-level suppression is what lets it reference that internal standard-library class.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.jaldedex.repartidor.ui

internal class SendPendingDiscardMedia(
    private val viewModel: CourierViewModel,
    private val payload: org.json.JSONObject,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<kotlin.Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // If discardMedia throws, the clear below is skipped, so the pending operation stays
        // stored.
        viewModel.discardMedia(payload)
        viewModel.sessions.clearPendingOperation(payload)
        return kotlin.Unit
    }

    override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> =
        SendPendingDiscardMedia(viewModel, payload, completion as kotlin.coroutines.Continuation<Any?>)

    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.Unit>): Any? =
        (create(p1, p2) as SendPendingDiscardMedia).invokeSuspend(Result.success(Unit))
}
