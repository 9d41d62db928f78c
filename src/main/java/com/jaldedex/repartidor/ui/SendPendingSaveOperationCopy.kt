/*
 * Queues the payload in the session store under the delivery date held in the view model's state,
 * running as a single step with no suspension points.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.jaldedex.repartidor.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SendPendingSaveOperationCopy(
    private val viewModel: CourierViewModel,
    private val payload: JSONObject,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows any failure carried by the resume result before anything is enqueued. Because
        // invoke always passes success, only a caller that resumes with a failure reaches that
        // throw.
        result.getOrThrow()
        viewModel.sessions.enqueueOperation(viewModel.state.value.deliveryDate, payload)
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        SendPendingSaveOperationCopy(viewModel, payload, completion as Continuation<Any?>)

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (create(scope, continuation) as SendPendingSaveOperationCopy).invokeSuspend(Result.success(Unit))
}
