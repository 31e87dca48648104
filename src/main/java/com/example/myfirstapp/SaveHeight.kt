/*
 * Sends the height to the server. A non-null result replaces the shown progress and closes height
 * editing; a null result leaves all three states unchanged.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

// Зберегти зріст і оновити екран прогресу
internal suspend fun saveHeight(onLogout: () -> Unit, error: MutableState<String?>, base: String, h: Double?, progress: MutableState<Progress?>, heightText: MutableState<String>, editHeight: MutableState<Boolean>) {
    val p = safe(onLogout, { error.value = it }) { setHeightRequest(base, h) }
    if (p != null) {
        progress.value = p
        // Uses the server's returned height, not the value typed in.
        heightText.value = fmt(p.heightCm)
        editHeight.value = false
    }
}
