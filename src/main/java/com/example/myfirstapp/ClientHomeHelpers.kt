package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** The text of one badge on the hero card. */
typealias Badge = String

internal fun selectSection(state: MutableState<in String>, s: String) { state.value = s }

internal fun selectTab(state: MutableState<String>, s: String) { state.value = s }

internal fun selectPlanItem(state: MutableState<PlanItem?>, item: PlanItem) { state.value = item }

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

/** Marks the entry for deletion; the confirm dialog does the rest. */
internal fun markForDeletion(entry: Entry, toDelete: MutableState<Any?>): () -> Unit = { toDelete.value = entry }
