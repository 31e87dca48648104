/*
 * Loads analyses inside safe, which writes any error message it reports to errorState, then passes
 * a non-null result to applyAnalyses to fill the other states.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

internal suspend fun analysesLoad(
    onLogout: () -> Unit,
    errorState: MutableState<String>,
    dataState: MutableState<Analyses?>,
    valuesState: MutableState<Map<String, String>>,
    dateState: MutableState<String>,
    showManualState: MutableState<Boolean>,
) {
    val data = safe(onLogout, { errorState.value = it }) { loadAnalyses() }
    // A null result from safe leaves the data, values, date and manual-flag states untouched.
    if (data != null) applyAnalyses(dataState, valuesState, dateState, showManualState, data)
}
