/*
 * Builds a callback that, when invoked, writes e into toDelete.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

private fun toDeleteSetter(e: Entry, toDelete: MutableState<Entry?>): () -> Unit {
    return { toDelete.value = e }
}
