/*
 * Gives items a stable identity, converts them to and from compact JSON, formats playback times,
 * and stores JSON arrays in the private "iptv" preferences. Omitted fields read back through
 * itemFromJson as empty strings, zero or false.
 */
package com.quarinor.player

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/* Personal state, persisted client-side in shared preferences. */

/** Stable identity for an item across surfaces. */
fun itemId(it: Item) = when {
    // Checked in order: episode id, then stream id, then series id. For example, kind "live" with
    // streamId "42" gives "live:42".
    it.epId.isNotEmpty() -> "episode:${it.epId}"
    it.streamId.isNotEmpty() -> "${it.kind}:${it.streamId}"
    it.seriesId.isNotEmpty() -> "series:${it.seriesId}"
    else -> "${it.kind}:${it.url.ifEmpty { it.title }}"
}

fun Item.toSlimJson(): JSONObject = JSONObject().put("kind", kind).put("title", title)
    .putIfNotEmpty("url", url).putIfNotEmpty("logo", logo).putIfNotEmpty("description", description)
    .putIfNotEmpty("seriesId", seriesId).putIfNotEmpty("streamId", streamId).putIfNotEmpty("meta", meta)
    .putIfNotEmpty("backdrop", backdrop).putIfNotEmpty("userAgent", userAgent).putIfNotEmpty("referer", referer)
    .putIfNotEmpty("epId", epId).putIfNotEmpty("showTitle", showTitle).apply {
        // Non-positive score or added values and a false adult flag are left out.
        if (score > 0f) put("score", score.toDouble())
        if (added > 0) put("added", added)
        if (adult) put("adult", 1)
    }

private fun JSONObject.putIfNotEmpty(k: String, v: String) = apply { if (v.isNotEmpty()) put(k, v) }

fun itemFromJson(o: JSONObject) = Item(
    kind = o.optString("kind"), title = o.optString("title"), url = o.optString("url"),
    logo = o.optString("logo"), description = o.optString("description"), seriesId = o.optString("seriesId"),
    streamId = o.optString("streamId"), meta = o.optString("meta"), backdrop = o.optString("backdrop"),
    userAgent = o.optString("userAgent"), referer = o.optString("referer"),
    score = o.optDouble("score", 0.0).toFloat(), added = o.optLong("added", 0),
    epId = o.optString("epId"), adult = o.optInt("adult", 0) == 1, showTitle = o.optString("showTitle"),
)

fun fmtClock(totalSec: Long): String {
    // Negative input clamps to zero. For example, 3725 gives "1:02:05", while 125 gives "2:05"
    // because hours appear only when nonzero.
    val s = totalSec.coerceAtLeast(0)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

private fun Context.prefs(): SharedPreferences = getSharedPreferences("iptv", Context.MODE_PRIVATE)
/**
 * A missing key or unparsable stored text yields an empty array instead of an error.
 */
internal fun Context.readArray(key: String): JSONArray = try { JSONArray(prefs().getString(key, null) ?: "[]") } catch (e: Exception) { JSONArray() }
internal fun Context.writeArray(key: String, list: List<JSONObject>) =
    prefs().edit().putString(key, JSONArray().also { a -> list.forEach { a.put(it) } }.toString()).apply()
