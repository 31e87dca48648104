/*
 * Copies the selected day's items to each day listed in to, then shows the returned plan.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

suspend fun copyDayAndReload(
    clientId: Int,
    to: List<Int>,
    day: MutableState<Int>,
    plan: MutableState<Plan?>,
    note: MutableState<String>,
    target: MutableState<String>,
) {
    val result = Api.copyPlanDay(clientId, day.value, to)
    // Applies the copy call's response directly, with no second fetch.
    setPlan(plan, note, target, result)
}
