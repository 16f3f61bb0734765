/*
 * Pairs a season number with its episodes, for series details and the player's season list.
 */
package com.quarinor.player

/**
 * As a data class, equality compares both the number and the episodes list.
 */
data class Season(val number: Int, val episodes: List<Item>)
