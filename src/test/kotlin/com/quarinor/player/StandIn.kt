package com.quarinor.player

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Test helper: the stand-in for the panel and the Xtream server (stubs/standin.py), started once
 * per JVM on a free port and stopped at JVM exit. Its address is kept in the system property
 * standin.url, so every Robolectric sandbox (each loads its own StandIn) shares the one process;
 * a -Dstandin.url given on the command line reuses a stand-in that is already running.
 */
object StandIn {
    /** The stand-in's address, "http://127.0.0.1:PORT", without a trailing slash. */
    val url: String by lazy {
        synchronized(System.getProperties()) {
            System.getProperty("standin.url") ?: start().also { System.setProperty("standin.url", it) }
        }
    }

    private fun start(): String {
        val base = File(System.getProperty("user.dir"))
        val p = ProcessBuilder("python3", "stubs/standin.py", "0").directory(base).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val seen = StringBuilder()
        var line = out.readLine()
        while (line != null && !line.startsWith("listening on ")) { seen.appendLine(line); line = out.readLine() }
        val first = checkNotNull(line) { "stubs/standin.py did not start:\n$seen" }
        // Keeps reading its request log (so the pipe never fills) into target/standin.log.
        val log = File(base, "target/standin.log").also { it.parentFile.mkdirs() }
        Thread { log.printWriter().use { w -> out.forEachLine { w.println(it); w.flush() } } }
            .apply { isDaemon = true }.start()
        return first.removePrefix("listening on ").trim()
    }

    /** POSTs [json] to an admin route ("/admin/state", "/admin/device" or just "state"); fails unless 2xx. */
    fun admin(path: String, json: String): String {
        val c = URL(url + (if (path.startsWith("/")) path else "/admin/$path")).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(json.toByteArray()) }
            check(c.responseCode in 200..299) { "$path: HTTP ${c.responseCode} ${c.errorStream?.bufferedReader()?.readText()}" }
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** The panel's "Ana TV" profile (playlist 1), as OpenSourceAction leaves it in Session.source. */
    fun anaTv() = Source("Ana TV", "xtream", server = url, username = "ana", password = "segredo", origin = "panel", panelId = "1")

    /** Restores the data from stubs/data.json and forgets devices, pairings, charges and logs. */
    fun reset() { admin("/admin/reset", "{}") }

    /** What the stand-in saw: {"requests": [{method, path, user_agent, referer}], "reports": [..], "devices": {..}}. */
    fun log(): String = URL("$url/admin/log").readText()
}
