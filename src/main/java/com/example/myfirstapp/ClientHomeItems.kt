package com.example.myfirstapp

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

// Items of the client home list: the hero greeting card, the reminders offer card.
internal fun LazyListScope.heroItem(
    hour: Int,
    day: DayContext,
    badges: List<Badge>,
    studioState: MutableState<Studio?>,
    showContact: MutableState<Boolean>,
) {
    // Reading studioState.value inside the item block, rather than before it, lets a studio change
    // recompose only this card.
    item {
        // onContact only ever sets showContact to true; nothing in this item sets it back to
        // false.
        HeroCard(
            title        = greeting(hour, day.firstName),
            message      = dailyMessage(day),
            studio       = studioState.value ?: Studio.DEFAULT,
            badges       = badges,
            onContact    = { showContact.value = true },
        )
    }
}

internal fun LazyListScope.reminderOfferItem(
    offerDismissed: MutableState<Boolean>,
    screen: MutableState<String?>,
) {
    item {
        // Dismissing only sets offerDismissed; this function still emits the card every time it is
        // called.
        RemindersOfferCard(
            onEnabled        = { offerDismissed.value = true },
            onSettings       = { screen.value = "reminders" },
        )
    }
}
