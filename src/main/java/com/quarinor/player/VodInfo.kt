package com.quarinor.player

/** Metadata + backdrop for a VOD/series title. */
data class VodInfo(val plot: String, val meta: String, val backdrop: String, val credits: String,
                   val year: String = "", val runtime: String = "", val rating: String = "",
                   val cast: String = "", val genre: String = "", val director: String = "")
