/*
 * Reads and writes Compose MutableState holders for client, progress, plan, photo, catalog, studio
 * and entry data, plus Boolean flags and text. Each reader returns the holder's current value, and
 * each writer replaces it, so composables reading through these helpers are recomposed when the
 * holder changes.
 */
package com.example.myfirstapp

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Yields null while the holder is empty, so callers must handle a missing client.
 */
internal fun readClient(state: MutableState<Client?>): Client? = state.value

internal fun readProgress(state: MutableState<Progress?>): Progress? = state.value

internal fun readPlan(state: MutableState<Plan?>): Plan? = state.value

/**
 * The holder type is non-nullable, so unlike the client, progress and plan readers this never
 * yields null.
 */
private fun readCatalog(state: MutableState<Catalog>): Catalog = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning value records a snapshot change, which is what makes readers of this holder recompose.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readPlanItem(state: MutableState<PlanItem?>): PlanItem? = state.value

internal fun readPhoto(state: MutableState<Uri?>): Uri? = state.value

private fun readLabel(state: MutableState<String?>): String? = state.value

private fun readSelectedEntry(state: MutableState<Entry?>): Entry? = state.value

private fun readOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNote(state: MutableState<String>): String = state.value

private fun readStudio(state: MutableState<Studio>): Studio = state.value

/**
 * Returns the held list reference itself, so readers observe only a replaced list, not changes
 * inside it.
 */
private fun readEntries(state: MutableState<List<Entry>>): List<Entry> = state.value
