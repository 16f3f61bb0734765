package com.quarinor.player

/**
 * Indice di ricerca client-side. Le chiavi di match sono già normalizzate, quindi
 * la ricerca non rinormalizza i titoli a ogni tasto. Scan lineare, nell'ordine del catalogo.
 */
class Catalog(val items: List<Item>) {
    /**
     * Keys line up with items by index and are computed once at construction.
     */
    val keys = Array(items.size) { normalize(items[it].title) }

    fun search(query: String, limit: Int): List<Item> {
        // A blank query gives no tokens and returns nothing.
        val qTokens = normalize(query).split(' ').filter { it.isNotBlank() }
        if (qTokens.isEmpty()) return emptyList()
        val hits = ArrayList<Item>()
        for (i in keys.indices) {
            val key = keys[i]
            // Tutti i token devono comparire, in qualunque ordine/posizione.
            if (!qTokens.all { key.contains(it) }) continue
            hits += items[i]
            // This is checked after adding, so a limit of 0 or below still returns the first
            // match.
            if (hits.size >= limit) break
        }
        return hits
    }
}
