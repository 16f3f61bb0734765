/*
 * A named, identified group whose item list is optional.
 */
package com.quarinor.player

/**
 * Items default to null, which differs from an empty list.
 */
data class Category(
    val id: String,
    val name: String,
    val items: List<Item>? = null,
)
