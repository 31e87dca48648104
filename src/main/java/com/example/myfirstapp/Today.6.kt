package com.example.myfirstapp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myfirstapp.ui.theme.displayFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Converting used first makes this a floating division, so 3 used of 4 gives 0.75 rather than 0. A
 * total of 0 yields Infinity, or NaN when used is also 0, instead of throwing.
 */
private fun Client.ratio() = used.toFloat() / total

@Composable
private fun HistoryScreen(entries: List<Entry>, onBack: () -> Unit, onDelete: (Entry) -> Unit) {
    // While this screen is composed, the system back gesture calls onBack just like the on-screen
    // button does.
    BackHandler(onBack = onBack)
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back button and title share one list item, so they scroll away with the entries.
        item {
            TextButton(onClick = onBack) { Text("← Назад") }
            Text("Мой дневник", fontSize = 24.sp, fontFamily = displayFont)
        }
        diaryItems(entries, onDelete)
    }
}

/**
 * Exposes the private ratio extension to the rest of the module.
 */
internal fun clientUsageRatio(client: Client) = client.ratio()

@Composable
private fun nutritionCardItem(note: MutableState<String>) {
    NutritionCard { setNote(note, it) }
}

@Composable
private fun refreshButton(
    scope: CoroutineScope,
    onLogout: () -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    client: MutableState<Client?>,
    entries: MutableState<List<Entry>>,
    progress: MutableState<Progress>,
    plan: MutableState<Plan>,
    catalog: MutableState<Catalog>,
    tab: MutableState<String>,
    message: MutableState<String>,
) {
    // The button is disabled while busy is true, so taps during a running refresh cannot start
    // another one.
    OutlinedButton(
        onClick = { scope.launch { refreshClientHome(onLogout, busy, client, entries, context, progress, plan, catalog, tab, message) } },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) { Text(if (busy.value) "Обновляем…" else "Обновить") }
}

private fun hideDialog(open: MutableState<Boolean>) {
    open.value = false
}

private fun clearPlanItem(item: MutableState<PlanItem?>) {
    setPlanItem(item, null)
}

private fun clearMessage(message: MutableState<String?>) {
    setMessage(message, null)
}

private fun clearMessageAndSubmit(
    scope: CoroutineScope,
    message: MutableState<String?>,
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    client: MutableState<Client?>,
    entries: MutableState<List<Entry>>,
    context: Context,
    plan: MutableState<Plan>,
    catalog: MutableState<Catalog?>,
    tab: MutableState<String>,
    note: MutableState<String>,
    calories: MutableState<String>,
) {
    // The old message is cleared at once, before the coroutine starts, so it never stays visible
    // while the submit runs.
    clearMessage(message)
    scope.launch {
        submitClientHome(
            onLogout,
            busy,
            client,
            entries,
            context,
            plan,
            catalog,
            tab,
            note,
            calories,
        )
    }
}

private fun closeDialog(open: MutableState<Boolean>) {
    open.value = false
}

private fun clearEntry(entry: MutableState<Entry?>) {
    setEntry(entry, null)
}

@Composable
private fun entryActions(
    scope: CoroutineScope,
    onLogout: () -> Unit,
    entry: Entry,
    selected: MutableState<Entry?>,
    calories: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The dialog is closed before the save starts. The entry passed in is saved even though the
    // selection is already null.
    TextButton(onClick = {
        clearEntry(selected)
        runAction(scope, onLogout, busy, message) { saveEntry(entry, calories) }
    }) { Text("Сохранить") }
}

@Composable
private fun clearEntryButton(selected: MutableState<Entry?>) {
    TextButton(onClick = { clearEntry(selected) }) { Text("Отмена") }
}

private fun setClient(target: MutableState<Client?>, value: Client?) {
    target.value = value
}

private fun setEntries(target: MutableState<List<Entry>>, value: List<Entry>) {
    target.value = value
}

private fun setProgress(target: MutableState<Progress>, value: Progress) {
    target.value = value
}

private fun setPlan(target: MutableState<Plan?>, value: Plan?) {
    target.value = value
}

private fun setCatalog(target: MutableState<Catalog?>, value: Catalog?) {
    target.value = value
}

private fun setQuery(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setNote(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setMessage(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setEntry(target: MutableState<Entry?>, value: Entry?) {
    target.value = value
}

private fun setPhotoUri(target: MutableState<Uri?>, value: Uri?) {
    target.value = value
}

private fun setStudio(target: MutableState<Studio>, value: Studio) {
    target.value = value
}

private fun setPlanItem(target: MutableState<PlanItem?>, value: PlanItem?) {
    target.value = value
}
