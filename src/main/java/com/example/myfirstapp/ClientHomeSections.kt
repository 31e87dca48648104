/*
 * Builds pieces of a client's home screen in Compose. Small wrappers switch the screen state to a
 * named section or tab, and the plan and entry actions are launched through runAction. The
 * remaining composables draw today's records, the history button, the progress block and the
 * subscription card. Those composables extend LazyItemScope, so they are called inside a lazy
 * list's item blocks. Shared MutableState objects carry the current screen, client, progress and
 * busy and error flags between these helpers and their callers.
 */
package com.example.myfirstapp

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myfirstapp.ui.theme.DisplayFont
import kotlinx.coroutines.CoroutineScope

// Helpers of the home screen: the plan and food sections, the plan item label and
// actions, the records list, the history button, the progress block and the client
// card.
private fun openPlanSection(screen: MutableState<String>) = selectSection(screen, "plan")

private fun choosePlanItem(item: PlanItem, planItem: MutableState<PlanItem?>) = selectPlanItem(planItem, item)

// Logs the plan item as eaten for the given day, showing progress and errors while it runs.
private fun markPlanItemEaten(
    item: PlanItem,
    day: DayContext,
    list: List<PlanItem>,
    context: Context,
    state: MutableState<List<Entry>>,
    map: Map<Int, Entry>,
    scope: CoroutineScope,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) = runAction(scope, onDone, busy, error) { markPlanItemEaten(item, day, list, context, state, map) }

@Composable
private fun RowScope.ateLabel(client: MutableState<Client?>) {
    // A null client makes the male check false, so byGender gets false whenever no client is
    // loaded.
    Text(byGender(readClient(client)?.male == true, "Съела", "Съел"))
}

// Runs the action for a logged entry, showing progress and errors while it runs.
internal fun entryAction(
    entry: Entry,
    state: MutableState<List<Entry>>,
    scope: CoroutineScope,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) = runAction(scope, onDone, busy, error) { removeDoneEntry(entry, state) }

private fun openFoodTab(screen: MutableState<String>) = selectTab(screen, "food")

@Composable
internal fun LazyItemScope.todayRecordsSection(todayEntries: List<Entry>) {
    Text("Записи за сегодня",
        fontSize = 20.sp, fontFamily = DisplayFont, modifier = Modifier.padding(top = 4.dp))
    // Only the heading and the empty-state hint are drawn here; the entries themselves are not
    // listed by this function.
    if (todayEntries.isEmpty())
        Text("Пока пусто. Сфотографируйте завтрак — это одно касание.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
}

/**
 * The key is the id alone, so two entries with equal ids would produce equal keys.
 */
private fun entryKey(entry: Entry): Any = entry.id

@Composable
internal fun LazyItemScope.historyButton(screen: MutableState<String?>) {
    TextButton(onClick = { selectSection(screen, "history") }, modifier = Modifier.fillMaxWidth())
    { Text("Показать историю") }
}

@Composable
internal fun LazyItemScope.progressBlock(
    progress: MutableState<Progress?>,
    showWeight: MutableState<Boolean>,
    screen: MutableState<String?>
) {
    // The first callback only raises the showWeight flag and leaves the screen as it is; the
    // second switches the screen to the progress section.
    ProgressCard(readProgress(progress), { setFlag(showWeight, true) },
        { selectSection(screen, "progress") })
    WhyHint("Взвешивайтесь утром натощак, раз в 1–3 дня: так цифры честнее, а замеры покажут то, чего не видно на весах.")
}

@Composable
internal fun LazyItemScope.clientCard(client: MutableState<Client?>) {
    // The !! throws if the client state holds null, so this card must only be composed once a
    // client is loaded.
    val c = readClient(client)!!
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("🎫 Абонемент", fontSize = 18.sp)
            // A total of zero is shown as no subscription yet. Any other total, for example
            // remaining 3 and total 10, gives the "3 of 10" text and a progress bar.
            if (c.total == 0) Text("Пока не оформлен — мастер добавит его на сеансе.",
                fontSize = 14.sp)
            else {
                Text("Осталось ${c.remaining} из ${c.total} сеансов", fontSize = 16.sp)
                // The progress is passed as a lambda, so clientUsageRatio is read when the bar
                // draws rather than during composition.
                LinearProgressIndicator(progress = { clientUsageRatio(c) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
            }
            Text("Последний визит: ${formatVisit(c.lastVisit)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}
