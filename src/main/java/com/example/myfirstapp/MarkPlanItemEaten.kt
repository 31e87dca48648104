/*
 * Marks a plan item eaten through Api, prepends the returned entry, then recomputes today's kcal
 * to decide on a plan-complete toast.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

internal suspend fun markPlanItemEaten(
    item: PlanItem,
    dayContext: DayContext,
    todayPlan: List<PlanItem>,
    context: Context,
    entries: MutableState<List<Entry>>,
    eaten: Map<Int, Entry>
) {
    val created = Api.markEaten(item.id)
    entries.value = listOf(created) + entries.value
    // Item kcal is rounded before adding, and missing nutrition adds 0; for example, 1500 plus
    // 412.6 gives 1913.
    val newTotal = dayContext.kcalToday + (item.nutrition?.kcal ?: 0.0).roundToInt()
    val newCtx = dayContext.copy(kcalToday = newTotal)
    // eaten predates this call, so the current item is matched by id.
    if (newCtx.overTarget == 0 && todayPlan.all { it.id == item.id || it.id in eaten }) {
        Toast.makeText(context, "Весь план на сегодня выполнен ✨", Toast.LENGTH_LONG).show()
    }
}
