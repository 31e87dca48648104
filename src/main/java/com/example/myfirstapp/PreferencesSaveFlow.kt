/*
 * Saves the screen's preference states through Api.savePreferences wrapped in safe. busy is set
 * for the duration of the call, and a short toast appears only when the result is non-null.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun preferencesSaveFlow(onLogout: () -> Unit, context: Context, busy: MutableState<Boolean>, error: MutableState<String?>, year: Int?, excluded: MutableState<Set<String>>, allergies: MutableState<String>, cooking: MutableState<String>, meals: MutableState<Int>, notes: MutableState<String>) {
    busy.value = true
    // Clears any earlier error before the new attempt.
    error.value = null
    val saved = safe(onLogout, { error.value = it }) {
        // updatedAt is sent as null, and year fills birthYear.
        Api.savePreferences(
            Preferences(excluded.value.toList(), allergies.value, cooking.value, meals.value, notes.value, null, year)
        )
    }
    busy.value = false
    if (saved != null) Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
}
