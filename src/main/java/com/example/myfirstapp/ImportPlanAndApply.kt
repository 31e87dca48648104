/*
 * Sends the edited plan text for a client to the server and stores the reply in Compose state;
 * busy is set for the call, the sent text counts as checked only when the reply is ok, and an
 * applied reply shows a toast and calls onApplied.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun importPlanAndApply(
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    clientId: Int,
    ready: Boolean,
    text: MutableState<String>,
    context: Context,
    result: MutableState<PlanImport?>,
    checkedText: MutableState<String?>,
    onApplied: () -> Unit,
) {
    busy.value = true
    error.value = null
    val sent = text.value
    val imported = safe(onLogout, { error.value = it }) { Api.importPlan(clientId, sent, ready) }
    busy.value = false
    // A null result leaves result and checkedText as they were; only busy and error change.
    if (imported != null) {
        result.value = imported
        // Remember which text passed the check: the one sent, not what the field holds now
        checkedText.value = if (imported.ok) sent else null
        if (imported.applied) {
            Toast.makeText(context, "План загружен клиентке", Toast.LENGTH_SHORT).show()
            onApplied()
        }
    }
}
