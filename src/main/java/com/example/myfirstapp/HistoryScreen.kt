/*
 * Shows a scrolling diary history screen with a back button and title header, followed by the rows
 * for the given entries. The system back gesture and the header button both call the same onBack.
 * The rest of the file is small helpers that write a value, often null, into a Compose
 * MutableState. Writing into that state makes the composables that read it recompose.
 */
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
import com.example.myfirstapp.ui.theme.DisplayFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Float division, so used 3 of total 4 gives 0.75; a zero total yields Infinity or NaN rather than
 * throwing.
 */
private fun Client.ratio() = used.toFloat() / total

@Composable
internal fun HistoryScreen(entries: List<Entry>, onBack: () -> Unit, onDelete: (Entry) -> Unit) {
    // Registers onBack for the system back gesture, so it leaves the screen exactly like the
    // header button.
    BackHandler(onBack = onBack)
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header sits in a list item, so it scrolls away with the entries instead of staying
        // fixed.
        item {
            TextButton(onClick = onBack) { Text("← Назад") }
            Text("Мой дневник", fontSize = 24.sp, fontFamily = DisplayFont)
        }
        // The entry rows are added after the header within this same lazy list, and onDelete is
        // passed on unchanged.
        diaryItems(entries, onDelete)
    }
}

/**
 * Makes the private ratio extension reachable from outside this file.
 */
internal fun clientUsageRatio(client: Client) = client.ratio()

/**
 * Behaves the same as closeDialog below.
 */
private fun hideDialog(open: MutableState<Boolean>) {
    open.value = false
}

private fun clearPlanItem(item: MutableState<PlanItem?>) {
    setPlanItem(item, null)
}

private fun clearMessage(message: MutableState<String?>) {
    setMessage(message, null)
}

private fun closeDialog(open: MutableState<Boolean>) {
    open.value = false
}

private fun clearEntry(entry: MutableState<Entry?>) {
    setEntry(entry, null)
}

/**
 * Cancelling only clears the selected entry; no entry is deleted.
 */
@Composable
private fun clearEntryButton(selected: MutableState<Entry?>) {
    TextButton(onClick = { clearEntry(selected) }) { Text("Отмена") }
}

/**
 * Each setter below assigns the value to the state, so composables reading that state recompose.
 */
internal fun setClient(target: MutableState<Client?>, value: Client?) {
    target.value = value
}

internal fun setEntries(target: MutableState<List<Entry>>, value: List<Entry>) {
    target.value = value
}

internal fun setProgress(target: MutableState<Progress?>, value: Progress?) {
    target.value = value
}

internal fun setPlan(target: MutableState<Plan?>, value: Plan?) {
    target.value = value
}

internal fun setCatalog(target: MutableState<Catalog?>, value: Catalog?) {
    target.value = value
}

private fun setQuery(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setNote(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setMessage(target: MutableState<String?>, value: String?) {
    target.value = value
}

internal fun setEntry(target: MutableState<Entry?>, value: Entry?) {
    target.value = value
}

private fun setPhotoUri(target: MutableState<Uri?>, value: Uri?) {
    target.value = value
}

internal fun setStudio(target: MutableState<Studio?>, value: Studio?) {
    target.value = value
}

private fun setPlanItem(target: MutableState<PlanItem?>, value: PlanItem?) {
    target.value = value
}

internal fun setLoading(target: MutableState<Boolean>, value: Boolean) { target.value = value }

internal fun setError(target: MutableState<String?>, value: String?) { target.value = value }
