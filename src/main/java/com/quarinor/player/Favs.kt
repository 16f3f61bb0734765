/*
 * Keeps favourite items for the current source profile under a key built from that profile's key,
 * and matches items by itemId. Every call rereads the stored list. toggle rewrites the list
 * newest-first, capped at MAX. Without a current source, reads return an empty list and toggle
 * writes nothing and returns false.
 */
package com.quarinor.player

import android.content.Context

object Favs {
    const val MAX = 200

    private fun key() = Session.source?.let { "fav:" + it.profileKey() }

    fun list(ctx: Context): List<Item> {
        val k = key() ?: return emptyList()
        return ctx.readArray(k).objects().map { itemFromJson(it) }
    }

    fun has(ctx: Context, it: Item): Boolean {
        val id = itemId(it)
        return list(ctx).any { itemId(it) == id }
    }

    // Alterna; retorna true se ficou favorito
    fun toggle(ctx: Context, it: Item): Boolean {
        val k = key() ?: return false
        val id = itemId(it)
        val cur = list(ctx)
        val fav = cur.any { itemId(it) == id }
        // The item is removed before it is re-added at the front, so it is never stored twice.
        // Once more than 200 items are held, the oldest ones drop off the end.
        val next = (if (fav) cur.filter { itemId(it) != id } else listOf(it) + cur.filter { itemId(it) != id })
            .take(MAX)
        ctx.writeArray(k, next.map { it.toSlimJson() })
        return !fav
    }

    fun live(ctx: Context) = list(ctx).filter { it.kind == "live" }
    fun vod(ctx: Context) = list(ctx).filter { it.kind != "live" }
}
