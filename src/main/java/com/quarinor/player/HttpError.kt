/*
 * An IOException that carries an HTTP status code; its message is "HTTP " followed by the code.
 */
package com.quarinor.player

import java.io.IOException

class HttpError(val code: Int) : IOException("HTTP $code")
