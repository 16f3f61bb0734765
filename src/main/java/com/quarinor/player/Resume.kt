package com.quarinor.player

import android.content.Context

import org.json.JSONObject

/**
 * "Continuar assistindo": movies and episodes you started but didn't finish.
 * Keeps up to MAX recent items (newest first), each with its position + duration
 * so the rail can paint a progress bar and resume from wherever you left off.
 */
object Resume {
    const val MAX = 20
    const val MIN_SEC = 30L          // don't resume under 30s in

    class Entry(val item: Item, val pos: Long, val dur: Long, val at: Long)

    /** Per-profile storage key. Null = no source = no tracking. */
    private fun key(): String? = Session.source?.let { "cw:" + it.profileKey() }

    fun entries(ctx: Context): List<Entry> {
        val key = key() ?: return emptyList()
        // Entries whose item fails to parse are skipped, not returned as blanks.
        return ctx.readArray(key).objects().mapNotNull { o ->
            val it = o.optJSONObject("item")?.let { i -> itemFromJson(i) } ?: return@mapNotNull null
            Entry(it, o.optLong("pos"), o.optLong("dur"), o.optLong("at"))
        }
    }

    /** Last-known position. 0 = fresh. */
    fun get(ctx: Context, item: Item): Long {
        val id = itemId(item)
        return entries(ctx).find { itemId(it.item) == id }?.pos ?: 0L
    }

    fun save(ctx: Context, item: Item, pos: Long, dur: Long) {
        val key = key() ?: return
        if (item.kind == "live" || pos <= 0) return
        val id = itemId(item)
        // Removing the old entry keeps each item in the list once.
        val rest = entries(ctx).filterNot { itemId(it.item) == id }
        // Counts as finished past 95% of the duration, e.g. 5800 of 6000 is about 96.7%. An
        // unknown duration (0) is never finished.
        val finished = dur > 0 && pos.toDouble() / dur > 0.95
        // A finished or barely started item is dropped, not kept at its old position. Otherwise
        // the item moves to the front, and only MAX entries are kept.
        val list = (if (finished || pos <= MIN_SEC) rest
        else listOf(Entry(item, pos, dur, System.currentTimeMillis())) + rest).take(MAX)
        ctx.writeArray(key, list.map {
            JSONObject().put("item", it.item.toSlimJson())
                .put("pos", it.pos).put("dur", it.dur).put("at", it.at)
        })
    }

    /** Items for the Continue rail, with progress set (resume pos above the bar). */
    fun items(ctx: Context): List<Item> = entries(ctx).map {
        it.item.apply {
            // Percent watched, e.g. pos 1800 of dur 3600 gives 50. A zero duration shows 0 rather
            // than dividing by zero.
            progress = if (it.dur > 0) (it.pos * 100 / it.dur).toInt().coerceIn(0, 100) else 0
            resumeAt = it.pos
        }
    }
}
