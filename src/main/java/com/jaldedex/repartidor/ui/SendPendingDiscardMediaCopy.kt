/*
 * Runs, as one step with no suspension, a coroutine body that discards the payload's media through
 * the view model and then clears the pending operation for that payload.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.jaldedex.repartidor.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SendPendingDiscardMediaCopy(
    private val viewModel: CourierViewModel,
    private val payload: JSONObject,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        viewModel.discardMedia(payload)
        viewModel.sessions.clearPendingOperation(payload)
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        SendPendingDiscardMediaCopy(viewModel, payload, completion as Continuation<Any?>)

    /**
     * Builds a fresh instance for the given continuation and runs its body at once with a success
     * result, so getOrThrow never throws on this path.
     */
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (create(scope, continuation) as SendPendingDiscardMediaCopy).invokeSuspend(Result.success(Unit))
}
