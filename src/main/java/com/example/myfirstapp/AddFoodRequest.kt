/*
 * Normalizes the add-food form's raw string state and parsed numbers into one Api.addFood call,
 * returning its result unchanged.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Создать еду на сервере. Пустые числовые поля → 0, без порции → 100,
 * пустое кафе → null. */
internal suspend fun addFoodRequest(
    category: String,
    portionValue: Double?,
    kcalValue: Double?,
    name: MutableState<String>,
    cafe: MutableState<String>,
    protein: MutableState<String>,
    fat: MutableState<String>,
    carbs: MutableState<String>
): Food? {
    val n = name.value.trim()
    val c = cafe.value.trim()
    val restaurant = c.ifBlank { null }
    val portion = portionValue ?: 100.0
    val nutr = Nutrition(
        kcal = kcalValue ?: 0.0,
        protein = protein.value.toDoubleOrNull() ?: 0.0,
        fat = fat.value.toDoubleOrNull() ?: 0.0,
        carbs = carbs.value.toDoubleOrNull() ?: 0.0
    )
    return Api.addFood(n, restaurant, category, portion, nutr)
}
