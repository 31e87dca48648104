/*
 * Holds a plan's note, an optional kcal target and its list of items.
 */
package com.example.myfirstapp

data class Plan(
    val note: String,
    val targetKcal: Int?,
    val items: List<PlanItem>
)
