/*
 * Models a food with its nutrition, portion and source, and derives a display title.
 */
package com.example.myfirstapp

import kotlin.collections.emptyList

data class Food(
    val id: Int?, val name: String, val cafe: String?, val category: String,
    val portion: Double, val unit: String, val nutrition: Nutrition,
    val source: String, val tags: List<String> = emptyList(),
) {
    /**
     * A null or blank cafe gives the name alone, otherwise for example "Soup (Deli)".
     */
    val title get() = if (cafe.isNullOrBlank()) name else "$name ($cafe)"
}
