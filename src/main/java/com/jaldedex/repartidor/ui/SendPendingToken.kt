/*
 * A coroutine body that fetches the session's token and hands it back as the lambda's result. Its
 * Function2 signature types that result as String?, so callers must handle null.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.jaldedex.repartidor.ui

internal class SendPendingToken(
    private val viewModel: CourierViewModel,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion), kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<kotlin.String?>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        return viewModel.sessions.token()
    }

    override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> =
        SendPendingToken(viewModel, completion as kotlin.coroutines.Continuation<Any?>)

    /**
     * Runs the body straight away in a fresh instance. The value returned here is the token
     * itself, because the body never suspends.
     */
    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.String?>): Any? =
        (create(p1, p2) as SendPendingToken).invokeSuspend(Result.success(Unit))
}
