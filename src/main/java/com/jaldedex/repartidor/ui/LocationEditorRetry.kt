/*
 * Retries the model's last operation through retryOperation.
 */
package com.jaldedex.repartidor.ui

private class LocationEditorRetry(
    private val model: CourierViewModel
) : () -> Unit {
    override fun invoke() {
        model.retryOperation()
    }
}
