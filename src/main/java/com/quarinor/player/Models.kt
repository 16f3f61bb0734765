/*
 * Helpers for catalog loading, search matching, JSON iteration, date reformatting and source
 * identity. loadCatalog caches one Catalog per section in Session under a shared mutex, and
 * searchCatalog reads through that cache.
 */
package com.quarinor.player

import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes loadCatalog so a cache check and its fill never interleave across coroutines.
 */
private val catalogLock = Mutex()
fun Source.isDemo(): Boolean = origin == "panel" && username == "demo" && server.trimEnd(*charArrayOf()).endsWith("/demo")
fun normalize(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex(""), "").lowercase(Locale.ROOT)
fun matches(title: String, query: String): Boolean {
    val normalizedTitle = normalize(title)
    // Every non-blank query token must occur in the normalized title; a query with no tokens
    // matches any title.
    return normalize(query).split(*charArrayOf()).filter { it.isNotBlank() }.all { normalizedTitle.contains(it) }
}

suspend fun loadCatalog(section: String): Catalog = catalogLock.withLock {
    // withLock still releases the mutex on this early return.
    Session.catalogs[section]?.let { return it }
    // Without a source the empty catalog is returned but not cached.
    val source = Session.source ?: return Catalog(emptyList())
    // Non-xtream sources: the "live" section keeps live items, every other section keeps the rest
    val items = if (source.type == "xtream") XtreamApi.items(source, section, null) else
        Session.m3uCategories.flatMap { it.items ?: emptyList() }.filter { (it.kind == "live") == (section == "live") }
    withContext(Dispatchers.Default) { Catalog(items) }.also { Session.catalogs[section] = it }
}

suspend fun searchCatalog(section: String): List<Item> = loadCatalog(section).items

fun joinMeta(vararg parts: String): String = parts.filter { it.isNotBlank() }.joinToString("")

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Reorders the first ten characters from year-month-day into day/month/year; shorter strings come
 * back unchanged.
 */
fun isoToBr(date: String): String = if (date.length >= 10) "${date.substring(8,10)}/${date.substring(5,7)}/${date.substring(0,4)}" else date

fun Source.profileKey(): String = when {
    // A non-blank pid takes priority over every other field.
    pid.isNotBlank() -> pid
    type == "" -> url
    else -> username.lowercase(Locale.ROOT)
}
