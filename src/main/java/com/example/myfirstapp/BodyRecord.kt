/*
 * Holds one dated body entry: optional weight, named measurements and a source label.
 */
package com.example.myfirstapp

data class BodyRecord(
    val id: Int,
    val date: String,
    val weightKg: Double?,
    val measures: Map<String, Double>,   // key -> value
    val source: String,
)
