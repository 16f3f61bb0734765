package com.quarinor.player

/** Parsed series details. */
data class SeriesDetail(val info: VodInfo, val seasons: List<Season>)
