/*
 * Composable body of the home-screen card: it rounds the day's calories, compares them with the
 * plan's target when one exists, then shows water progress with undo and add buttons. Both buttons
 * pass the same busy and message states and onRefresh to runAction, along with a block that
 * changes dataState. Both buttons are disabled while isBusy reports true, so a new tap cannot
 * start another action until the shared busy flag clears.
 */
package com.example.myfirstapp

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myfirstapp.ui.theme.DisplayFont
import kotlinx.coroutines.CoroutineScope

// Draws the nutrition and water summary card contents on the home screen.

/** Дневная еда + вода — лаконичный итог для главной. */
@Composable
internal fun NutritionCardContent(
    waterMl: Int,
    goalMl: Int,
    entries: List<Entry>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    dataState: MutableState<List<Entry>>,
    planState: MutableState<Plan?>,
    nutrition: Nutrition,
    context: Context,
    scope: CoroutineScope,
    onRefresh: () -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Rounds to the nearest whole number, so 1234.5 kcal is shown as 1235.
        val kcal = Math.round(nutrition.kcal).toInt()
        // A null target, from no plan or no target in it, selects the else branch, which shows
        // only the calorie count without a bar.
        val targetKcal = readPlan(planState)?.targetKcal
        Text(
            "Съедено",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        if (targetKcal != null) {
            Text(
                "$kcal из $targetKcal ккал",
                fontFamily = DisplayFont,
                fontSize = 26.sp,
            )
            LinearProgressIndicator(
                progress = { (kcal.toFloat() / targetKcal).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
            )
            // rest goes negative once the target is exceeded, which is why the over-target wording
            // computes kcal - targetKcal instead: 2300 of 2000 shows +300.
            val rest = targetKcal - kcal
            val restText = if (kcal <= targetKcal)
                "Ориентир мастера · осталось $rest ккал"
            else
                "Ориентир мастера · +${kcal - targetKcal} ккал сверх"
            Text(
                restText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        } else {
            Text(
                "$kcal ккал",
                fontFamily = DisplayFont,
                fontSize = 26.sp,
            )
        }
        // Tests the unrounded value, so 0.3 kcal still shows the macro line even though the total
        // reads 0. substringAfter drops the text up to the first separator; without one, the whole
        // formatted string is kept.
        if (nutrition.kcal > 0) {
            Text(
                formatNutrition(nutrition).substringAfter(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        Text("💧 Вода: ${liters(waterMl)} из ${liters(goalMl)} л", fontSize = 17.sp)
        // Clamped the same way as the calorie bar, so drinking past the goal shows a full bar.
        LinearProgressIndicator(
            progress = { (waterMl.toFloat() / goalMl).coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                onClick = {
                    val last = entries.firstOrNull { isWater(it) } ?: return@OutlinedButton
                    runAction(scope, onRefresh, busy, message) {
                        removeEntry(last, dataState)
                    }
                },
                enabled = !isBusy(busy) && waterMl > 0,
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier.size(44.dp),
            ) {
                Icon(Icons.Default.Undo, "Отменить последнее")
            }
            Spacer(Modifier.width(6.dp))
            Button(
                onClick = {
                    runAction(scope, onRefresh, busy, message) {
                        // waterMl and goalMl are the values from the latest composition.
                        addWaterEntry(waterMl, goalMl, context, dataState)
                    }
                },
                enabled = !isBusy(busy),
            ) { Text("+250 мл") }
        }
        // The hint is shown regardless of intake, below the buttons.
        WhyHint("Вода помогает телу после LPG-массажа — пейте понемногу в течение дня.")
    }
}
