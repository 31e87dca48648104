/*
 * Shows the entry at the given list index in EntryRow, with a delete callback that markForDeletion
 * builds from that entry and the shared toDeleteState.
 */
package com.example.myfirstapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ClientHomeItemContent(
    private val items: List<Entry>,
    private val toDeleteState: MutableState<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // markForDeletion runs only when the item first appears or changes; the function it
        // returns is kept across recompositions.
        val onDeleteClick: () -> Unit = remember(item) { markForDeletion(item, toDeleteState) }
        EntryRow(item, onDeleteClick)
    }
}
