/*
 * Sends a client's selected analysis keys to the server and, on a non-null reply, replaces the
 * local analyses and selection with it and toasts the assigned count.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun requestAnalysesAndApply(
    catalog: Catalog,
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    requested: MutableState<Set<String>>,
    clientId: Int,
    context: Context,
    analyses: MutableState<Analyses?>,
) {
    busy.value = true
    error.value = null
    // Keep the catalog's order for the selected keys
    val ordered = catalog.analyses.map { it.key }.filter { requested.value.contains(it) }
    val result = safe(onLogout, { error.value = it }) { Api.setRequestedAnalyses(clientId, ordered) }
    if (result != null) {
        analyses.value = result
        // The selection is rebuilt from the reply, so it holds only the keys the server returned.
        requested.value = result.requested.toSet()
        Toast.makeText(context, "Назначено: ${result.requested.size}", Toast.LENGTH_SHORT).show()
    }
    busy.value = false
}
