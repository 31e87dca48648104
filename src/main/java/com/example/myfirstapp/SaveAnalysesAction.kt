/*
 * Saves parsed values under iso via safe, then applies a non-null result to the screen states and
 * shows a short toast.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun saveAnalysesAction(
    onLogout: () -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    iso: String,
    parsed: Map<String, Double>,
    data: MutableState<Analyses?>,
    values: MutableState<Map<String, String>>,
    date: MutableState<String>,
    showManual: MutableState<Boolean>,
) {
    // Clearing error first drops any message from an earlier attempt.
    busy.value = true; error.value = null
    val r = safe(onLogout, { error.value = it }) { saveAnalyses(iso, parsed) }
    // Reset before r is checked, so busy clears even when r is null.
    busy.value = false
    if (r != null) {
        applyAnalyses(data, values, date, showManual, r)
        Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
    }
}
