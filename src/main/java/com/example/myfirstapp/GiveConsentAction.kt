/*
 * Records consent via safe and applies any non-null Analyses to the screen states, with busy set
 * while the call runs.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

suspend fun giveConsentAction(
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<Analyses?>,
    values: MutableState<Map<String, String>>,
    date: MutableState<String>,
    showManual: MutableState<Boolean>,
) {
    busy.value = true
    val r = safe(onLogout, { error.value = it }) { giveConsent() }
    if (r != null) applyAnalyses(data, values, date, showManual, r)
    // Cleared only after applying, so busy also stays true while applyAnalyses runs.
    busy.value = false
}
