/*
 * One plan entry with day, meal and title, plus optional amount, unit and nutrition.
 */
package com.example.myfirstapp

data class PlanItem(
    val id: Int, val day: Int, val meal: String, val title: String,
    val amount: Double?, val unit: String?, val nutrition: Nutrition?,
    val recipe: String = ""
)
