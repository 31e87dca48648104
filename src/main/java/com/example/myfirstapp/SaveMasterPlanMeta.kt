/*
 * Saves a client's plan note and target, then applies the plan returned by the save.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

suspend fun saveMasterPlanMeta(
    clientId: Int,
    note: MutableState<String>,
    target: MutableState<String>,
    plan: MutableState<Plan?>,
) {
    // Target text that is not a whole number, such as "12a", is sent as null.
    val result = Api.savePlanMeta(clientId, note.value, target.value.toIntOrNull())
    setPlan(plan, note, target, result)
}
