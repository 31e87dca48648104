/*
 * Deletes the photo for id via safe and, when a non-null Analyses comes back, writes it into the
 * four screen states.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

suspend fun deleteAnalysisAction(
    onLogout: () -> Unit,
    error: MutableState<String?>,
    id: Int,
    data: MutableState<Analyses?>,
    values: MutableState<Map<String, String>>,
    date: MutableState<String>,
    showManual: MutableState<Boolean>,
) {
    val r = safe(onLogout, { error.value = it }) { deleteAnalysisPhoto(id) }
    if (r != null) applyAnalyses(data, values, date, showManual, r)
}
