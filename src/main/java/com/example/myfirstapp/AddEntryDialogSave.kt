package com.example.myfirstapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/** Сохранить запись дневника через safe и, если выбрано фото, загрузить его.
 * На время запроса выставляется busy, ошибка сохранения попадает в error. */
internal suspend fun addEntryDialogSave(
    onLogout: () -> Unit,
    context: Context,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    kind: String,
    nutrition: Nutrition,
    text: MutableState<String>,
    volume: MutableState<Int?>,
    photo: MutableState<ByteArray?>
) {
    busy.value = true
    // Clear the previous error before a new attempt, so a stale message does not remain after a
    // retry.
    error.value = null
    val added = safe(onLogout, onError = { error.value = it }) {
        addEntryRequest(kind, nutrition, text, volume)
    }
    val photoBytes = photo.value
    // Фото загружаем сразу после записи, если оно выбрано; при неудаче запись всё равно считается сохранённой.
    if (added != null && photoBytes != null) {
        // An empty onError keeps a failed photo upload out of error; the toast below reports it
        // instead.
        val uploaded = safe(onLogout, onError = {}) { uploadEntryPhoto(added, photoBytes) }
        if (uploaded == null) {
            Toast.makeText(context, "Запись сохранена, но фото не загрузилось", Toast.LENGTH_LONG).show()
        }
    }
    // busy is cleared only after both requests finish, and onSaved runs whenever the entry was
    // created, even if the photo failed.
    busy.value = false
    if (added != null) onSaved()
}
