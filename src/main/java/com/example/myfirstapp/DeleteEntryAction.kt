/*
 * Deletes an entry through the Api, then removes every list item with that id from the shared
 * state.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

class DeleteEntryAction(
    private val entry: Entry,
    private val entries: MutableState<List<Entry>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        Api.deleteEntry(entry.id)
        entries.value = entries.value.filter { it.id != entry.id }
    }
}
