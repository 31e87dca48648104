/*
 * Deletes on the server first, then drops every list element with that id.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

internal suspend fun removeDoneEntry(done: Entry, entries: MutableState<List<Entry>>) {
    Api.deleteEntry(done.id)
    entries.value = entries.value.filter { it.id != done.id }
}
