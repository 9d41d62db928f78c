/*
 * An IOException carrying a numeric status alongside its message.
 */
package com.jaldedex.repartidor.data

import java.io.IOException

class ApiFailure(val status: Int, message: String) : IOException(message)
