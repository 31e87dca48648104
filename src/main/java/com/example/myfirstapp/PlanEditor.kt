package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Shows a loaded plan in the editor: the plan itself, its note and its target as field text. */
fun setPlan(plan: MutableState<Plan?>, note: MutableState<String>, target: MutableState<String>, value: Plan) {
    plan.value = value
    note.value = value.note
    target.value = value.targetKcal?.toString() ?: ""
}
