/*
 * A coroutine body that queues the payload in the session store under the view model's current
 * delivery date. This is the same enqueue call that submit makes inside withContext on the IO
 * dispatcher.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.jaldedex.repartidor.ui

internal class SendPendingSaveOperation(
    private val viewModel: CourierViewModel,
    private val payload: org.json.JSONObject,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<kotlin.Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        // The date is read from state when the body runs, not when the instance is built, so a
        // state change in between changes which date the payload is queued under.
        viewModel.sessions.enqueueOperation(viewModel.state.value.deliveryDate, payload)
        return kotlin.Unit
    }

    override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> =
        SendPendingSaveOperation(viewModel, payload, completion as kotlin.coroutines.Continuation<Any?>)

    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.Unit>): Any? =
        (create(p1, p2) as SendPendingSaveOperation).invokeSuspend(Result.success(Unit))
}
