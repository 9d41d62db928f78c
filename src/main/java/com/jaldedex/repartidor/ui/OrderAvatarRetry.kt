/*
 * Retries the model's last operation from the avatar view.
 */
package com.jaldedex.repartidor.ui

private class OrderAvatarRetry(
    private val model: CourierViewModel
) : () -> Unit {
    override fun invoke() {
        model.retryOperation()
    }
}
