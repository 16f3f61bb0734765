package com.quarinor.player

import org.json.JSONObject

/**
 * A playlist source.
 *  - origin "local": typed on this device (localIndex = its slot).
 *  - origin "panel": synced from the admin panel; panelId is its server id.
 */
data class Source(
    val name: String, val type: String, val url: String = "",
    var server: String = "", val username: String = "", val password: String = "",
    val origin: String = "local", val localIndex: Int = -1, val pid: String = "",
    val panelId: String = ""
) {
    fun toJson(): JSONObject = JSONObject().put("name", name).put("type", type).put("url", url)
        .put("server", server).put("username", username).put("password", password).apply {
            // pid is written only when set. origin, localIndex and panelId are never written, so
            // fromJson takes them from the caller.
            if (pid.isNotBlank()) put("pid", pid)
        }

    /** Same actual list. */
    fun sameListAs(o: Source): Boolean =
        (type == "m3u" && o.type == "m3u" && url == o.url) ||
            (type == "xtream" && o.type == "xtream" && username == o.username && password == o.password)

    companion object {
        // The name and server are not compared, so the same list under another name still matches.
        fun fromJson(o: JSONObject, origin: String, index: Int = -1): Source = Source(
            o.optString("name"), o.optString("type"), o.optString("url"), o.optString("server"),
            o.optString("username"), o.optString("password"), origin, index,
            o.optString("pid"), if (origin == "panel") o.optString("id").takeIf { it != "null" && it != "0" }.orEmpty() else ""
        )
    }
}
