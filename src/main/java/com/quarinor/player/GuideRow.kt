/*
 * Display data for one guide row. An empty logo or number hides that view.
 */
package com.quarinor.player

data class GuideRow(
    val name: String,
    val logo: String = "",
    val number: String = "",
)
