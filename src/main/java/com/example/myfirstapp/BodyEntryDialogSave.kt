/*
 * Saves the dialog in order: height first, then weight and measurements, which are sent only if
 * the height step left no error. The dialog closes only when both steps succeed.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

// Зберегти зріст (якщо задано), потім вагу й виміри; діалог закривається, лише якщо помилок немає
internal suspend fun bodyEntryDialogSave(
    height: Double?,
    onSaveHeight: (suspend (Double) -> String?)?,
    body: Double?,
    m: Map<String, Double>,
    onSave: suspend (Double?, Map<String, Double>) -> String?,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    // When no height is saved, this resets any earlier error to null.
    error.value = if (height != null && onSaveHeight != null) onSaveHeight(height) else null
    // A null weight with an empty map skips the second request.
    if (error.value == null && (body != null || m.isNotEmpty())) {
        error.value = onSave(body, m)
    }
    busy.value = false
    if (error.value == null) onDismiss()
}
