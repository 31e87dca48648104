/*
 * Runs one studio save for a form: it marks the form busy, clears the old error, and saves name,
 * phone and telegram through safe. Any error text goes into the error state.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class StudioSaveEffect(
    private val onLogout: () -> Unit,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val telegram: MutableState<String>,
) {
    suspend fun save() {
        busy.value = true
        error.value = null
        val saved = safe(onLogout, { error.value = it }, StudioSaver(name, phone, telegram))
        busy.value = false
        // The toast and dismiss happen only when safe returns a studio; busy is reset either way.
        if (saved != null) {
            Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
    }
}
