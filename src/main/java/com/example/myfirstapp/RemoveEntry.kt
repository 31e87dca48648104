/*
 * The local list changes only after Api.deleteEntry returns without throwing.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

internal suspend fun removeEntry(last: Entry, entries: MutableState<List<Entry>>) {
    Api.deleteEntry(last.id)
    entries.value = entries.value.filter { it.id != last.id }
}
