/*
 * Turns a JSON text into an immutable panel configuration, using defaults for missing keys. The
 * server and playlist arrays are read element by element, skipping entries that are not objects,
 * and the nested license object goes to License.parse.
 */
package com.quarinor.player

import org.json.JSONObject

/** Viewer panel config as served in JSON. */
data class PanelData(
    val code: String,
    val status: String,
    val expiresAt: String,
    val appName: String,
    val notice: String,
    val allowLogin: Boolean,
    val allowM3u: Boolean,
    val allowQr: Boolean = true,
    val dns: List<String>,
    val playlists: List<Source>,
    val serverCatalog: Boolean = false,
    val parentalPin: String = "",
    val license: License = License(),
) {
    companion object {
        fun parse(text: String): PanelData {
            val o = JSONObject(text)
            val dns = ArrayList<String>()
            // Keeps only the non-blank url of each dns object, so entries without a url are
            // dropped and the list may be empty.
            o.optJSONArray("dns")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.optString("url")?.takeIf { it.isNotBlank() }?.let { dns.add(it) } }
            val pl = ArrayList<Source>()
            // Each playlist object becomes a Source tagged with the origin "panel".
            o.optJSONArray("playlists")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { pl.add(Source.fromJson(it, "panel")) } }
            // A pin stored as the literal text "null" counts as no pin and gives an empty
            // parentalPin.
            return PanelData(
                o.optString("code"), o.optString("status", "active"), o.optString("expires_at"),
                o.optString("app_name", "REI TV").let { if (it == "Lista IPTV") "REI TV" else it }, o.optString("notice"),
                o.optBoolean("allow_login", true), o.optBoolean("allow_m3u", true), o.optBoolean("allow_qr", true),
                dns, pl, o.optBoolean("server_catalog", false),
                o.optJSONObject("parental")?.optString("pin")?.takeIf { it != "null" } ?: "",
                License.parse(o.optJSONObject("license")),
            )
        }
    }
}
