/*
 * Thin suspend wrappers used as progress steps: one forwards a height to Api.setHeight against the
 * given base, and the other runs syncScales with its final flag set to true.
 */
package com.example.myfirstapp

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun setHeightStep(base: String, h: Double): Progress = Api.setHeight(base, h)

/**
 * Delegates to syncScales with the last argument fixed to true.
 */
internal suspend fun syncScalesStep(
    context: Context, onLogout: () -> Unit, syncing: MutableState<Boolean>,
    error: MutableState<String?>, progress: MutableState<Progress?>, heightText: MutableState<String>,
) = syncScales(context, onLogout, syncing, error, progress, heightText, true)
