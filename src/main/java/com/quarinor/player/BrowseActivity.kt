package com.quarinor.player

/**
 * Copies only non-empty fields, so a sparse response never erases values already set on the item.
 */
fun applyInfo(item: Item, info: VodInfo) {
    if (info.plot.isNotEmpty()) item.description = info.plot
    if (info.meta.isNotEmpty()) item.meta = info.meta
    if (info.backdrop.isNotEmpty()) item.backdrop = info.backdrop
    if (info.credits.isNotEmpty()) item.credits = info.credits
    if (info.year.isNotEmpty()) item.year = info.year
    if (info.runtime.isNotEmpty()) item.runtime = info.runtime
    if (info.rating.isNotEmpty()) item.ratingText = info.rating
    if (info.cast.isNotEmpty()) item.cast = info.cast
    if (info.genre.isNotEmpty()) item.genre = info.genre
    if (info.director.isNotEmpty()) item.director = info.director
    // Set even when every field was empty.
    item.infoLoaded = true
}
