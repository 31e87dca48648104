/*
 * Adds an item to the selected day and meal of a client's plan, then reloads that plan.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

suspend fun addItemAndReload(
    clientId: Int,
    meal: Option,
    title: String,
    amount: Double?,
    unit: String,
    nutrition: Nutrition?,
    day: MutableState<Int>,
    plan: MutableState<Plan?>,
    note: MutableState<String>,
    target: MutableState<String>,
) {
    Api.addPlanItem(clientId, day.value, meal.key, title, amount, unit, nutrition)
    // Fetches the whole plan again after the add instead of patching it locally.
    setPlan(plan, note, target, Api.clientPlan(clientId))
}
