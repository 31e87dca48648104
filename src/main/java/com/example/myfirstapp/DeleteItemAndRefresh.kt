/*
 * Deletes one plan item by its id, then reloads the client's plan into the shared state.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

suspend fun deleteItemAndRefresh(
    clientId: Int,
    item: PlanItem,
    plan: MutableState<Plan?>,
    note: MutableState<String>,
    target: MutableState<String>,
) {
    Api.deletePlanItem(clientId, item.id)
    setPlan(plan, note, target, Api.clientPlan(clientId))
}
