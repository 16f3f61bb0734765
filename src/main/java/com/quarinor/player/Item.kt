/*
 * Holds one catalogue entry whose fields mostly default to empty or zero, so callers fill only
 * what a kind needs. The var constructor fields (description, meta, backdrop, credits, infoLoaded)
 * still count toward equality, so changing them changes hashCode.
 */
package com.quarinor.player

data class Item(
    val kind: String,
    val title: String,
    val url: String = "",
    val logo: String = "",
    var description: String = "",
    val seriesId: String = "",
    val streamId: String = "",
    var meta: String = "",
    var backdrop: String = "",
    var credits: String = "",
    val userAgent: String = "",
    val referer: String = "",
    var infoLoaded: Boolean = false,
    val score: Float = 0f,
    val added: Long = 0L,
    val epId: String = "",
    val adult: Boolean = false,
    val showTitle: String = "",
    val catId: String = "",
    val epNum: Int = 0,
    val epName: String = "",
    val epDur: String = "",
) {
    // Extra details kept outside equals/hashCode/copy
    var progress: Int = 0
    /**
     * A copy() starts all of these at their defaults, so they must be set again on the new
     * instance.
     */
    var year: String = ""
    var runtime: String = ""
    var ratingText: String = ""
    var cast: String = ""
    var genre: String = ""
    var director: String = ""
    var resumeAt: Long = 0L
}
