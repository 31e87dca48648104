/*
 * Posts one drink entry of GLASS_ML through Api and prepends the created entry to the shared list.
 */
package com.example.myfirstapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun addWaterEntry(
    waterMl: Int,
    waterTarget: Int,
    context: Context,
    entries: MutableState<List<Entry>>
) {
    // одно нажатие = стакан 250 мл
    val created = Api.addEntry("drink", "Вода", GLASS_ML, Nutrition.ZERO)
    entries.value = listOf(created) + entries.value
    // waterMl is the total before this tap, so the toast fires only on the tap that first reaches
    // the target.
    if (waterMl < waterTarget && waterMl + GLASS_ML >= waterTarget) {
        Toast.makeText(context, "Норма воды выполнена 💧 Так держать!", Toast.LENGTH_LONG).show()
    }
}
