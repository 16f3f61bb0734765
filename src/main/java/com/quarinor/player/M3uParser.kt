/*
 * Turns M3U playlist text into categories. Directive lines set pending attributes. Each line that
 * is not a comment is read as a stream URL, which takes those attributes and then clears them.
 * Groups are kept in the order they first appear because of the LinkedHashMap.
 */
package com.quarinor.player

import java.util.Locale

/** Parser M3U. Logica pura. */
object M3uParser {

    /**
     * Matches key="value" pairs. A value cannot contain a quote.
     */
    private val attrRe = Regex("([A-Za-z0-9_\\-]+)=\"([^\"]*)\"")

    fun parse(text: String): List<Category> {
        val groups = LinkedHashMap<String, MutableList<Item>>()
        var pendingGroup = ""
        var pendingAltGroup = ""
        var pendingName = ""
        var pendingLogo = ""
        var pendingHasInf = false
        var pendingUa = ""
        var pendingRef = ""
        // Every URL line is counted, so the fallback name follows its position: the third URL with
        // no name gets "Canal 3".
        var noIdx = 0

        for (n in text.lineSequence()) {
            val line = n.trim()
            if (line.isEmpty()) continue
            // "#EXTVLCOPT:" is 11 characters, so 11 covers the longest tag. Uppercasing makes tags
            // match in any case, while the substrings still come from the original line.
            val tag = line.take(11).uppercase()
            when {
                tag.startsWith("#EXTINF:") -> {
                    pendingHasInf = true
                    // EXTINF does not reset the EXTGRP group, the user agent or the referer, so
                    // lines placed before it still apply.
                    pendingGroup = ""; pendingName = ""; pendingLogo = ""
                    attrRe.findAll(line).forEach {
                        when (it.groupValues[1].lowercase()) {
                            "group-title" -> pendingGroup = it.groupValues[2].trim()
                            "tvg-logo" -> pendingLogo = it.groupValues[2]
                            "tvg-name" -> pendingName = it.groupValues[2]
                        }
                    }
                    // Attributes are removed first so that commas inside quoted values are
                    // ignored. For example, tvg-name="A, B" followed by ",Canal" gives the name
                    // "Canal", which overrides tvg-name.
                    val rest = line.replace(attrRe, "")
                    val comma = rest.indexOf(',')
                    val after = if (comma >= 0) rest.substring(comma + 1).trim() else ""
                    if (after.isNotEmpty()) pendingName = after
                }
                tag.startsWith("#EXTGRP:") -> pendingAltGroup = line.substring(8).trim()
                tag.startsWith("#EXTVLCOPT:") -> {
                    val opt = line.substring(11)
                    val l = opt.lowercase()
                    if (l.startsWith("http-user-agent=")) pendingUa = opt.substring(16)
                    else if (l.startsWith("http-referrer=")) pendingRef = opt.substring(14)
                }
                line.startsWith("#") -> Unit // outras diretivas ignoradas
                else -> {
                    noIdx++
                    val grp = pendingGroup.ifEmpty { pendingAltGroup }.ifEmpty { "Sem grupo" }
                    val name = if (pendingHasInf && pendingName.isNotEmpty()) pendingName else "Canal $noIdx"
                    val kind = kindFromUrl(line)
                    groups.getOrPut(grp) { mutableListOf() }.add(
                        Item(kind, name, line, pendingLogo, meta = grp, userAgent = pendingUa, referer = pendingRef)
                    )
                    // Every pending value is cleared so that nothing carries over to the next URL.
                    pendingGroup = ""; pendingAltGroup = ""; pendingName = ""; pendingLogo = ""
                    pendingHasInf = false; pendingUa = ""; pendingRef = ""
                }
            }
        }
        return groups.map { (k, items) -> Category(k, k, items) }
    }

    private fun kindFromUrl(url: String): String {
        // The query is dropped before the extension check: ".../a.mp4?token=1" still counts as a
        // movie.
        val u = url.lowercase().substringBefore('?')
        return if (u.contains("/movie/") || u.contains("/series/") ||
            u.endsWith(".mp4") || u.endsWith(".mkv") || u.endsWith(".avi")) "movie" else "live"
    }
}
