/*
 * Wraps HttpURLConnection for the app's requests. open sets the same timeout for connecting and
 * reading, sends the app user agent and, when a body is given, sends it as a JSON POST. It then
 * throws HttpError for any status outside 200..299 before a caller reads anything. get, postJson,
 * stream and download each run the blocking work on Dispatchers.IO, read the body and disconnect
 * in finally. friendly turns the exceptions these calls raise into a Portuguese message; its
 * timeout and unknown-host branches sit before the IOException branch because both are IOException
 * subclasses.
 */
package com.quarinor.player

import java.io.File
import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** HTTP do app: manda o AppConfig.USER_AGENT e lança HttpError(code) fora de 2xx. */
object Net {

    private fun open(url: String, timeoutSec: Int, body: String? = null): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        // The value is converted from seconds to milliseconds, so the default 30 gives 30000 ms
        // for the connect step and 30000 ms for each read.
        c.connectTimeout = timeoutSec * 1000
        c.readTimeout = timeoutSec * 1000
        c.setRequestProperty("User-Agent", AppConfig.USER_AGENT)
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Kotlin's toByteArray encodes as UTF-8, which matches the charset in the header;
            // writing the body here sends the request before the status is read.
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading responseCode performs the request when no body was sent; on a failing status the
        // connection is closed here, because the caller never receives it.
        if (c.responseCode !in 200..299) { c.disconnect(); throw HttpError(c.responseCode) }
        return c
    }

    /**
     * get goes through stream, so it also runs on Dispatchers.IO and returns the whole body as one
     * string.
     */
    suspend fun get(url: String, timeoutSec: Int = 30): String = stream(url, timeoutSec) { it.readText() }

    suspend fun postJson(url: String, body: String, timeoutSec: Int = 30): String = withContext(Dispatchers.IO) {
        val c = open(url, timeoutSec, body)
        // The finally block disconnects even when reading throws, and that exception still reaches
        // the caller.
        try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }

    /** Lê a resposta aos poucos, sem guardar o texto inteiro. */
    suspend fun <T> stream(url: String, timeoutSec: Int = 30, read: (Reader) -> T): T = withContext(Dispatchers.IO) {
        val c = open(url, timeoutSec)
        // use closes the reader as soon as read returns, so read must finish all of its reading
        // inside the lambda and must not return the Reader.
        try { c.inputStream.bufferedReader().use(read) } finally { c.disconnect() }
    }

    /** Baixa um arquivo (binário) para [dest]. */
    suspend fun download(url: String, dest: File, timeoutSec: Int = 120): File = withContext(Dispatchers.IO) {
        val c = open(url, timeoutSec)
        // The raw bytes are copied to dest, and any earlier contents of that file are replaced;
        // dest is returned only after the copy has finished.
        try { c.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } } } finally { c.disconnect() }
        dest
    }

    /** Mensagem para o usuário. */
    fun friendly(e: Throwable): String = when (e) {
        is ApiError -> e.message ?: "erro no servidor"
        is HttpError -> "O servidor respondeu com erro (HTTP ${e.code})."
        is SocketTimeoutException -> "O servidor demorou demais para responder."
        is UnknownHostException -> "Endereço do servidor não encontrado."
        is IOException -> "Não foi possível conectar ao servidor."
        else -> "Algo deu errado ao ler a resposta do servidor."
    }
}
