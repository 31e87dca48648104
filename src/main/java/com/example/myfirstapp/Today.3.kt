package com.example.myfirstapp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Items of the client home list: the hero greeting card, the reminders offer card
// and the nutrition card.
internal fun LazyListScope.heroItem(
    hour: Int,
    context: DayContext,
    tasks: List<Task>,
    studioState: MutableState<Studio?>,
    heroVisible: MutableState<Boolean>,
) {
    // Reading studioState.value inside the item block, rather than before it, lets a studio change
    // recompose only this card.
    item {
        // onShuffle only ever sets heroVisible to true; nothing in this item sets it back to
        // false.
        HeroCard(
            greeting     = greeting(hour, context.firstName),
            dailyMessage = dailyMessage(context),
            studio       = studioState.value,
            tasks        = tasks,
            onShuffle    = { heroVisible.value = true },
        )
    }
}

internal fun LazyListScope.reminderOfferItem(
    offerDismissed: MutableState<Boolean>,
    selectedTab: MutableState<String>,
) {
    item {
        // Dismissing only sets offerDismissed; this function still emits the card every time it is
        // called.
        RemindersOfferCard(
            onDismiss        = { offerDismissed.value = true },
            onOpenReminders  = { selectedTab.value = "reminders" },
        )
    }
}

/**
 * Today's nutrition card, filling the width of the list.
 */
internal fun LazyListScope.nutritionItem(
    nutrition:          Nutrition,
    hour:               Int,
    dayOfYear:          Int,
    nutritionExpanded:  MutableState<Boolean>,
    localFoodLog:       MutableList<FoodEntry>,
    scope:              CoroutineScope,
    onScanFood:         () -> Unit,
    appContext:         Context,
    loading:            MutableState<Boolean>,
    error:              MutableState<String?>,
    recording:          MutableState<Boolean>,
) {
    item {
        Card(Modifier.fillMaxWidth()) {
            // States are read inside the item, so changes to expanded, loading, error or recording
            // recompose only this card. onRemoveFood removes the first equal entry and does
            // nothing if none matches.
            NutritionCard(
                nutrition         = nutrition,
                hour              = hour,
                dayOfYear         = dayOfYear,
                localFoodLog      = localFoodLog,
                expanded          = nutritionExpanded.value,
                loading           = loading.value,
                error             = error.value,
                recording         = recording.value,
                scope             = scope,
                context           = appContext,
                onExpandToggle    = { nutritionExpanded.value = !nutritionExpanded.value },
                onScanFood        = onScanFood,
                onRemoveFood      = { entry -> localFoodLog.remove(entry) },
                onRecordingChange = { recording.value = it },
            )
        }
    }
}
