/*
 * Tracks a person's body progress: weight and measure records, height, a healthy weight range and,
 * for the client herself, weighings from connected scales. ProgressScreen loads a Progress for
 * base and keeps it in a MutableState, with heightText mirroring its height; each helper that gets
 * a new Progress writes both states. BodyEntryDialog collects a new record and reports through
 * suspend callbacks that return an error text, or null on success, so the dialog can show the text
 * or close. ProgressCard is a compact summary with buttons to open the dialog and the full screen.
 */
package com.example.myfirstapp

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import kotlinx.coroutines.launch

/** Height (or a weight) as field text: 170.0 → "170", 170.5 → "170.5", null → "". */
fun fmt(h: Double?): String = h?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: ""

/**
 * Trims the text and accepts a decimal comma, so " 72,5 " gives 72.5; anything unparsable gives
 * null.
 */
private fun num(s: String) = s.trim().replace(',', '.').toDoubleOrNull()

/** Pulls new scale weights into [progress]; unless [silent], says what came of it in [error]. */
@Suppress("UNUSED_PARAMETER")
suspend fun syncScales(context: Context, onLogout: () -> Unit, syncing: MutableState<Boolean>, error: MutableState<String?>, progress: MutableState<Progress?>, heightText: MutableState<String>, silent: Boolean) {
    // Nothing can be synced before progress has loaded, and in that case no state is touched.
    val current = progress.value ?: return
    syncing.value = true
    // A null result is taken to mean there were no new weighings.
    val synced = Scales.syncIfConnected(context, current)
    syncing.value = false
    if (synced != null) {
        progress.value = synced
        // The height text is refreshed as well, since synced progress replaces the whole value,
        // height included.
        heightText.value = fmt(synced.heightCm)
    }
    // The error state also carries plain status messages here; silent calls leave it untouched.
    if (!silent) error.value = if (synced == null) "Новых взвешиваний нет" else "Взвешивания с весов добавлены"
}

/** Latest weight and its change since the first record, with the weight and progress buttons. */
@Composable
fun ProgressCard(progress: Progress?, onWeight: () -> Unit, onProgress: () -> Unit) {
    // Records without a weight are skipped. The code reads the first weight as the latest and the
    // last as the earliest.
    val weights = progress?.records?.mapNotNull { it.weightKg }.orEmpty()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("⚖️ Вес", fontSize = 18.sp)
            Text(weights.firstOrNull()?.let { "${fmt(it)} кг" } ?: "Пока нет записей", fontSize = 16.sp)
            if (weights.size > 1) {
                // The difference is rounded before the sign is chosen: latest 70.2 and earliest
                // 72.0 give −1.8, shown as "−1.8 кг", and an equal pair shows no sign.
                val d = round1(weights.first() - weights.last())
                Text("С первой записи: ${if (d > 0) "+" else if (d < 0) "−" else ""}${fmt(Math.abs(d))} кг",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // Shown only once progress has loaded and height is unknown; it opens the same dialog
            // as recording a weight, which then asks for height.
            if (progress != null && progress.heightCm == null) TextButton(onClick = onWeight, content = ProgressLabels.askHeight)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onWeight, modifier = Modifier.weight(1f), contentPadding = PairPadding, content = ProgressLabels.recordWeight)
                OutlinedButton(onClick = onProgress, modifier = Modifier.weight(1f), contentPadding = PairPadding, content = ProgressLabels.showProgress)
            }
        }
    }
}

/** Today's weight (with −/+ steps from the last one), measures, and height while it is unknown. */
@Composable
fun BodyEntryDialog(progress: Progress?, onDismiss: () -> Unit, onSave: suspend (Double?, Map<String, Double>) -> String?, onSaveHeight: suspend (Double) -> String?) {
    val scope = rememberCoroutineScope()
    // Prefilled with the first weight found in the records, or empty when none has one.
    var weight by remember { mutableStateOf(fmt(progress?.records?.firstNotNullOfOrNull { it.weightKg })) }
    val measures = remember { mutableStateMapOf<String, String>() }
    var height by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Also true when progress is null, so the height field shows in that case too.
    val askHeight = progress?.heightCm == null
    // Steps by 0.1 and rounds to one decimal, keeping repeated floating-point sums from drifting;
    // an unparsable field is left as it is.
    val step = { d: Double -> num(weight)?.let { weight = fmt(round1(it + d)) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ProgressLabels.todayRecord,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = { step(-0.1) }, content = ProgressLabels.minus)
                    OutlinedTextField(weight, { weight = it }, label = { Text("Вес, кг") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = { step(0.1) }, content = ProgressLabels.plus)
                }
                MEASURES.forEach { m ->
                    OutlinedTextField(measures[m.key] ?: "", { measures[m.key] = it }, label = { Text("${m.name}, см") }, singleLine = true)
                }
                if (askHeight) {
                    OutlinedTextField(height, { height = it }, label = ProgressLabels.dialogHeight, supportingText = ProgressLabels.heightHint, singleLine = true)
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !busy.value, onClick = {
                scope.launch {
                    // Blank or unparsable measure fields are dropped, so only real numbers are
                    // sent.
                    val m = measures.mapNotNull { (k, v) -> num(v)?.let { k to it } }.toMap()
                    // Height goes along only while it is being asked for; otherwise null is
                    // passed.
                    bodyEntryDialogSave(num(height).takeIf { askHeight }, onSaveHeight, num(weight), m, onSave, onDismiss, busy, error)
                }
            }, content = ProgressLabels.save)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ProgressLabels.cancel) },
    )
}

/** Weight and measures over time, height and healthy weight range; for the client herself ([own]) also the scales. */
@Composable
fun ProgressScreen(title: String, base: String, own: Boolean, onBack: () -> Unit, onLogout: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = remember { mutableStateOf<Progress?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val heightText = remember { mutableStateOf("") }
    val editHeight = remember { mutableStateOf(false) }
    val syncing = remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }

    // Keyed by base. If loading fails, progress stays null and the screen shows the error beside a
    // spinning bar.
    LaunchedEffect(base) {
        val p = safe(onLogout, { error.value = it }) { progressLoad(base) } ?: return@LaunchedEffect
        progress.value = p
        heightText.value = fmt(p.heightCm)
        // The start-up sync runs only after progress is set, since the sync merges into it.
        if (own) syncOnStart(context, onLogout, syncing, error, progress, heightText)
    }
    // Syncs only if every permission in Scales.PERMISSIONS was granted; a partial grant does
    // nothing.
    val connect = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
        if (granted.containsAll(Scales.PERMISSIONS)) scope.launch {
            syncScalesStep(context, onLogout, syncing, error, progress, heightText)
        }
    }
    // Saves through the dialog: the new progress is shown, an error text goes back to the dialog.
    val apply: suspend (suspend () -> Progress) -> String? = { call ->
        var r: String? = "Ошибка"
        safe(onLogout, { r = it }) { call() }?.let { progress.value = it; heightText.value = fmt(it.heightCm); r = null }
        r
    }

    // Read once here, so the whole list is built from one snapshot of the progress.
    val p = progress.value
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, content = ProgressLabels.back)
                Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            }
        }
        // The bar shows while loading or syncing; after a failed load it stays up next to the
        // error.
        if (p == null || syncing.value) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        if (p != null) item {
            val h = p.heightCm
            // The height is shown as text until it is unknown or the user taps edit, which
            // switches to the input field.
            if (h != null && !editHeight.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Рост: ${fmt(h)} см", fontSize = 16.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { editHeight.value = true }, content = ProgressLabels.edit)
                }
                // The range uses BMI 18.5 to 25 times height in metres squared: 160 cm gives
                // 47.4–64 kg.
                val m = h / 100.0
                Text("Норма веса: ${fmt(round1(18.5 * m * m))}–${fmt(round1(25 * m * m))} кг",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(heightText.value, { heightText.value = it }, label = ProgressLabels.height, singleLine = true, modifier = Modifier.weight(1f))
                    // The typed height is parsed with num; saveHeight gets null if it doesn't
                    // parse.
                    Button(onClick = {
                        scope.launch { saveHeight(onLogout, error, base, num(heightText.value), progress, heightText, editHeight) }
                    }, content = ProgressLabels.save)
                }
            }
        }
        // Disabled until progress has loaded.
        item { Button(onClick = { adding = true }, enabled = p != null, content = ProgressLabels.recordWeightAndMeasures) }
        // Scale connection is offered only on the person's own screen.
        if (own) item { OutlinedButton(onClick = { connect.launch(Scales.PERMISSIONS) }, content = ProgressLabels.connectScales) }
        // Record ids serve as LazyColumn keys and must be unique.
        items(p?.records.orEmpty(), key = { it.id }) { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A YYYY-MM-DD date is reordered to DD.MM.YYYY before dayLabel; records from
                    // the scales get an extra tag.
                    Text(listOfNotNull(dayLabel(r.date.split('-').reversed().joinToString(".")), r.weightKg?.let { "${fmt(it)} кг" },
                        "⚖ весы".takeIf { r.source == "scale" }).joinToString(" · "), fontSize = 15.sp)
                    // Measures are listed in MEASURES order, and only the keys the record has;
                    // keys not in MEASURES are not shown.
                    if (r.measures.isNotEmpty()) Text(MEASURES.filter { it.key in r.measures }.joinToString(" · ") { "${it.name} ${fmt(r.measures[it.key])}" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                // Deletes the record and reloads progress and the height text.
                TextButton(onClick = { scope.launch { deleteBodyAndReload(onLogout, error, base, r, progress, heightText) } }, content = ProgressLabels.remove)
            }
        }
    }

    if (adding) {
        // Both callbacks go through apply, so a save updates the screen and any error text goes
        // back to the dialog.
        BodyEntryDialog(p, { adding = false }, { w, m -> apply { addBodyRequest(base, w, m) } }, { h -> apply { setHeightRequest(base, h) } })
    }
}
