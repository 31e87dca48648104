/*
 * Refetches a client's plan and passes it to setPlan with the plan, note and target state.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

suspend fun reloadMasterPlan(
    clientId: Int,
    plan: MutableState<Plan?>,
    note: MutableState<String>,
    target: MutableState<String>,
) {
    setPlan(plan, note, target, Api.clientPlan(clientId))
}
