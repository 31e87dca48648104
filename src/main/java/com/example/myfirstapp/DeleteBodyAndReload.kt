package com.example.myfirstapp

import androidx.compose.runtime.MutableState

// Видалити запис і оновити екран прогресу у відповідь
internal suspend fun deleteBodyAndReload(onLogout: () -> Unit, error: MutableState<String?>, base: String, r: BodyRecord, progress: MutableState<Progress?>, heightText: MutableState<String>) {
    val p = safe(onLogout, { error.value = it }) { deleteBodyRequest(base, r) }
    if (p != null) {
        progress.value = p
        // Height text is refreshed from the returned progress, keeping it in step with p.heightCm.
        heightText.value = fmt(p.heightCm)
    }
}
