/*
 * Runs the scale sync at startup in silent mode, handing the screen's state holders to syncScales
 * to update.
 */
package com.example.myfirstapp

import android.content.Context

import androidx.compose.runtime.MutableState

// Тиха синхронізація ваг
internal suspend fun syncOnStart(context: Context, onLogout: () -> Unit, syncing: MutableState<Boolean>, error: MutableState<String?>, progress: MutableState<Progress?>, heightText: MutableState<String>) {
    syncScales(context, onLogout, syncing, error, progress, heightText, silent = true)
}
