/*
 * Passes the dialog's current text and volume state to Api.addEntry as a new diary entry.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Сохранить запись дневника. Объём передаётся только для напитка. */
internal suspend fun addEntryRequest(
    kind: String,
    nutrition: Nutrition,
    text: MutableState<String>,
    volume: MutableState<Int?>
): Entry? {
    val note = text.value
    // Any kind other than "drink" sends a null volume, even when the field holds a number.
    val volumeMl = if (kind == "drink") volume.value else null
    return Api.addEntry(kind, note, volumeMl, nutrition)
}
