package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Создать еду через safe: на время запроса выставляется busy, ошибка попадает в error,
 * при успехе созданная еда отдаётся в onCreated. */
internal suspend fun addFoodDialogSave(
    onLogout: () -> Unit,
    onCreated: (Food) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    category: String,
    portionValue: Double?,
    kcalValue: Double?,
    name: MutableState<String>,
    cafe: MutableState<String>,
    protein: MutableState<String>,
    fat: MutableState<String>,
    carbs: MutableState<String>
) {
    busy.value = true
    error.value = null
    val created = safe(onLogout, onError = { error.value = it }) {
        addFoodRequest(category, portionValue, kcalValue, name, cafe, protein, fat, carbs)
    }
    // busy is reset whether or not creation succeeded; onCreated runs only for a non-null result.
    busy.value = false
    if (created != null) onCreated(created)
}
