/*
 * Marks a plan item as eaten through markEatenEntry inside safe, keeping the item's id in
 * busyItemState while the call runs.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun clientPlanMarkEaten(
    item: PlanItem,
    onLogout: () -> Unit,
    context: Context,
    busyItemState: MutableState<Int?>,
    errorState: MutableState<String>,
) {
    busyItemState.value = item.id
    val saved = safe(onLogout, { errorState.value = it }) { markEatenEntry(item) }
    // Cleared after safe returns, whether or not it produced a result, and before the toast is
    // shown.
    busyItemState.value = null
    if (saved != null) {
        Toast.makeText(context, "Записано в дневник", Toast.LENGTH_SHORT).show()
    }
}
