/*
 * Saves a photo from a URI as a new food entry. It prepares a JPEG, creates an entry through the
 * Api, uploads the photo to that entry and puts the saved entry at the front of the shared list.
 * The busy flag is raised at the start and cleared before each normal return. Failures are written
 * to the error state.
 */
package com.example.myfirstapp

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class CameraPhotoSaver(
    private val context: Context,
    private val uri: Uri,
    private val onLogout: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val entries: MutableState<List<Entry>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // If preparing the JPEG throws, no entry exists yet, so the catch block only sets the
            // fixed error message.
            val jpeg = prepareJpeg(context, uri)
            val entry = safe(onLogout, { error.value = it }, {
                Api.addEntry("food", "", null, null)
            })
            if (entry != null) {
                // A failed upload deletes the created entry again, so no empty entry is left and
                // nothing is reported as saved.
                val saved = safe(onLogout, { error.value = it }, {
                    Api.uploadPhoto(entry.id, jpeg)
                }) ?: run {
                    safe(onLogout, {}) { Api.deleteEntry(entry.id) }
                    busy.value = false
                    return
                }
                // The list is replaced rather than changed in place, so the newest entry comes
                // first and state observers see a new value.
                entries.value = listOf(saved) + entries.value
                Toast.makeText(context, "\u0424\u043e\u0442\u043e \u0435\u0434\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            error.value = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0444\u043e\u0442\u043e"
        }
        busy.value = false
    }
}
