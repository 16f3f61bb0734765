/*
 * Gets the short EPG for live Xtream channels and turns it into one display line. It caches the
 * result per stream id for ten minutes in a map that every caller shares. Failed fetches are
 * cached as an empty string too, and clear() empties the whole cache.
 */
package com.quarinor.player

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

object Epg {
    private class Hit(val at: Long, val text: String)
    private val cache = ConcurrentHashMap<String, Hit>()
    private const val TTL_MS = 10 * 60_000L

    suspend fun text(item: Item): String {
        val source = Session.source ?: return ""
        // Any other source type, a non-live item or a blank stream id yields an empty string
        // without a network call.
        if (source.type != "xtream" || item.kind != "live" || item.streamId.isEmpty()) return ""

        cache[item.streamId]?.let {
            // Entries younger than TTL_MS (600000 ms) are returned directly, and older ones are
            // fetched again.
            if (System.currentTimeMillis() - it.at < TTL_MS) return it.text
        }
        val text = try {
            format(XtreamApi.shortEpg(source, item.streamId))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ""
        }
        // An empty result after a failure is also stored, so that stream is not retried until the
        // TTL runs out.
        cache[item.streamId] = Hit(System.currentTimeMillis(), text)
        return text
    }

    /**
     * The first entry is labelled now and the rest next. For example, News 20:00–21:00 followed by
     * Film starting at 21:00 gives "Agora: News (20:00–21:00)      A seguir: Film (21:00)".
     */
    fun format(list: List<EpgEntry>): String = list.mapIndexed { i, entry ->
        val span = buildString {
            if (entry.start.isNotEmpty()) append(" (${entry.start}${if (entry.end.isNotEmpty()) "–" + entry.end else ""})")
        }
        (if (i == 0) "Agora: " else "A seguir: ") + entry.title + span
    }.joinToString("      ")

    fun clear() = cache.clear()
}
