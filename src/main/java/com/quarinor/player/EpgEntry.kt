package com.quarinor.player

/** Um programa da grade EPG: título e horários de início e fim. */
data class EpgEntry(val title: String, val start: String, val end: String)
