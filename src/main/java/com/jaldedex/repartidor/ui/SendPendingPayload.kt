/*
 * A coroutine body that reads the session's stored pending operation and returns it as the
 * lambda's result. Its Function2 signature types that result as JSONObject?, so callers must
 * handle null.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.jaldedex.repartidor.ui

internal class SendPendingPayload(
    private val viewModel: CourierViewModel,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<org.json.JSONObject?>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        return viewModel.sessions.pendingOperation()
    }

    /**
     * The scope argument is ignored. Only the continuation is bound to the new instance, which
     * shares the same view model.
     */
    override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> =
        SendPendingPayload(viewModel, completion as kotlin.coroutines.Continuation<Any?>)

    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<org.json.JSONObject?>): Any? =
        (create(p1, p2) as SendPendingPayload).invokeSuspend(Result.success(Unit))
}
