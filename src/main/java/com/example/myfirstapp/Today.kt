/*
 * Builds a client's home screen: ClientHome loads data once through clientHomeReload, keeps it in
 * remembered MutableState holders, and on every recomposition works out today's figures (food
 * eaten, water, plan completion, streak, weight trend) from the loaded entries and progress
 * records. Those figures feed a LazyColumn of cards. A nullable screen code can switch the whole
 * composable to a sub-screen, and back clears the code and reloads. Dialogs for deleting, adding,
 * body measures, plan items and contact are drawn over the list and write their results into the
 * same holders. Helpers receive the raw holders rather than the delegated values, so they can both
 * read and update shared state.
 */
package com.example.myfirstapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Volume of one glass in millilitres; the drink button label shows it, and the water goal is
 * rounded to a whole number of glasses.
 */
internal const val GLASS_ML = 250

/**
 * An entry counts as today's only when dayOf(createdAt) returns exactly this string.
 */
private fun todayKey(): String =
    SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())

/**
 * Russian weekday and month names come out in lower case, so the first character is upper-cased
 * for the header.
 */
private fun todayTitle(): String =
    SimpleDateFormat("EEEE, d MMMM", Locale("ru")).format(Date())
        .replaceFirstChar { it.uppercase() }

/**
 * Only drink entries whose trimmed text, lower-cased with Russian rules, starts with "вода" count
 * toward water volume; other drinks are ignored.
 */
internal fun isWater(e: Entry): Boolean =
    e.kind == "drink" && e.text.trim().lowercase(Locale("ru")).startsWith("вода")

/**
 * Locale.US guarantees a dot before it is swapped for a comma, and trailing zeros are trimmed:
 * 2000 gives "2", 1500 gives "1.50", then "1.5", then "1,5", and 1333 gives "1,33".
 */
internal fun liters(ml: Int): String =
    (ml / 1000.0).let { if (it % 1.0 == 0.0) it.toInt().toString() else "%.2f".format(Locale.US, it).trimEnd('0').trimEnd('.').replace('.', ',') }

/**
 * Paired declarations keep a holder for passing to helpers and a delegated var for local reads and
 * writes; both point to the same state.
 */
@Composable
fun ClientHome(onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val clientState = remember { mutableStateOf<Client?>(null) }
    var client by clientState
    val entriesState = remember { mutableStateOf<List<Entry>>(emptyList()) }
    var entries by entriesState
    val progressState = remember { mutableStateOf<Progress?>(null) }
    var progress by progressState
    val planState = remember { mutableStateOf<Plan?>(null) }
    val plan by planState
    val catalogState = remember { mutableStateOf<Catalog?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    // Открытый экран: null — экран «Сегодня», иначе код открытого подэкрана.
    val screenState = remember { mutableStateOf<String?>(null) }
    var screen by screenState
    // Вид записи, для которой открыт диалог добавления в дневник.
    var adding by remember { mutableStateOf<String?>(null) }
    // Запись дневника, выбранная для удаления.
    var selectedEntry by remember { mutableStateOf<Entry?>(null) }
    val recordingBodyState = remember { mutableStateOf(false) }
    var recordingBody by recordingBodyState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Куда камера сохраняет снимок.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    val studioState = remember { mutableStateOf<Studio?>(null) }
    val studio = studioState.value ?: Studio.DEFAULT
    val showContactState = remember { mutableStateOf(false) }
    var showContact by showContactState
    // Пункт плана, открытый в диалоге.
    var planItem by remember { mutableStateOf<PlanItem?>(null) }

    // Loads client, studio, entries, progress (with the scales), then catalog and plan when nutrition is on.
    suspend fun load() = clientHomeReload(onLogout, loadingState, errorState, clientState, context, studioState, entriesState, progressState, catalogState, planState)

    // Запланировать напоминания и подгрузить всю домашнюю сводку.
    LaunchedEffect(Unit) {
        Reminders.scheduleAll(context)
        load()
    }

    // Настроены ли напоминания.
    val remindersOnState = remember { mutableStateOf(Reminders.isConfigured(context)) }
    var remindersOn by remindersOnState
    // Runs again whenever a new entries list is set. It passes the newest food timestamp to the
    // reminders; timestamps that don't parse are dropped, and with no food entries nothing is
    // called.
    LaunchedEffect(entries) {
        // Логирование приёма передвигает напоминание о еде.
        entries.filter { it.kind == "food" }.mapNotNull { isoToMillis(it.createdAt) }
            .maxOrNull()?.let { Reminders.markFoodLogged(context, it) }
    }

    // The result callback reads cameraUri, so every launch must set cameraUri first; a cancelled
    // shot or a missing URI saves nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = cameraUri
        if (saved && uri != null) {
            scope.launch {
                // The saver is built with the shared holders and then invoked with the launched
                // coroutine's scope.
                CameraPhotoSaver(context, uri, onLogout, busyState, errorState, entriesState)(this)
            }
        }
    }

    // Отложенное действие приложения: выполняется, когда клиент загружен.
    LaunchedEffect(AppActions.pending, client) {
        // Keyed on both the pending action and client, so an action that arrives before the client
        // loads waits and runs once the client appears. Clearing pending first stops it from
        // repeating; an unknown action is cleared and ignored.
        val action = AppActions.pending ?: return@LaunchedEffect
        if (client == null) return@LaunchedEffect
        AppActions.pending = null
        screen = null
        when (action) {
            "photo" -> {
                val uri = newCameraUri(context)
                cameraUri = uri
                camera.launch(uri)
            }
            "weight" -> recordingBody = true
        }
    }

    // Возврат с подэкрана на «Сегодня» с перечитыванием данных.
    val back: () -> Unit = {
        screen = null
        scope.launch { load() }
    }

    // Declared before the screen routing, so it also appears over the history screen, which
    // selects entries through it. On success the entry is removed from the local list without a
    // reload; on failure safe reports the error and the list stays as it was.
    selectedEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = { selectedEntry = null },
            confirmButton = {
                TextButton(onClick = {
                    selectedEntry = null
                    scope.launch {
                        busy = true
                        val deleted = safe(onLogout, { error = it }) { Api.deleteEntry(entry.id) }
                        if (deleted != null) entries = entries.filter { it.id != entry.id }
                        busy = false
                    }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { selectedEntry = null }) { Text("Отмена") }
            },
            title = { Text("Удалить запись?") },
            text = { Text("Запись будет удалена из дневника.") },
        )
    }

    // Each branch returns early, so none of the today UI or the dialogs below it are composed
    // while a sub-screen is open. The reminders screen closes without calling back, so it skips
    // the reload and only rereads the reminders flag.
    when (screen) {
        "plan" -> {
            ClientPlanScreen(back, onLogout, client?.male == true)
            return
        }
        "analyses" -> {
            AnalysesScreen(back, onLogout)
            return
        }
        "progress" -> {
            ProgressScreen("Мой прогресс", "/me", true, back, onLogout)
            return
        }
        "prefs" -> {
            PreferencesScreen(back, onLogout)
            return
        }
        "history" -> {
            HistoryScreen(entries, back) { selectedEntry = it }
            return
        }
        "reminders" -> {
            RemindersScreen {
                screen = null
                remindersOn = Reminders.isConfigured(context)
            }
            return
        }
        else -> Unit
    }

    // Everything from here is recalculated on each recomposition from the current entries,
    // progress and plan.
    val today = todayKey()
    val todayEntries = entries.filter { dayOf(it.createdAt) == today }
    // Maps a plan item id to today's entry linked to it; if two entries link the same item, the
    // later one in the list wins.
    val planById = todayEntries.mapNotNull { e -> e.planItemId?.let { it to e } }.toMap()
    // Entries without nutrition are skipped, and an empty day sums to Nutrition.ZERO.
    val eaten = todayEntries.mapNotNull { it.nutrition }
        .fold(Nutrition.ZERO) { acc, n -> acc.plus(n) }
    val volume = todayEntries.filter { isWater(it) }
        .sumOf { it.volumeMl ?: 0 }
    // Норма воды по весу: 30 мл/кг, округлено до стакана, в пределах 1,5–3 л; без веса — 2 л.
    val weight = progress?.records?.firstNotNullOfOrNull { it.weightKg }
    // Takes the first record that has a weight. For example, 70 kg gives 2100/250 = 8.4, rounded
    // to 8 glasses, which is 2000 ml. 45 kg gives 5 glasses, 1250 ml, raised to 1500. 110 kg gives
    // 13 glasses, 3250 ml, capped at 3000.
    val goal = if (weight != null) ((weight * 30.0 / GLASS_ML).roundToInt() * GLASS_ML).coerceIn(1500, 3000) else 2000

    val todays = plan?.items?.filter { it.day == todayDay() } ?: emptyList()
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val streak = diaryStreak(entries)
    val wv = progress?.records?.mapNotNull { it.weightKg } ?: emptyList()
    // Needs at least two weights; the chip below shows a positive value with a minus sign as a
    // loss. For example, first 80 and last 82 give 2.0, shown as "−2 кг".
    val trend = if (wv.size > 1) wv.last() - wv.first() else null
    // An empty plan never counts as done; otherwise every item for today needs a linked entry.
    val planDone = todays.isNotEmpty() && todays.all { planById.containsKey(it.id) }

    // Food hours are read from formatVisit's text, between the first space and the next colon;
    // entries where that text is not an integer are left out. Calories are rounded to a whole
    // number, and with no client the name passed in is empty.
    val day = DayContext(
        hour,
        firstNameOf(client?.name ?: ""),
        todayEntries.size,
        streak,
        trend,
        client?.total ?: 0,
        client?.remaining ?: 0,
        planDone,
        studio.masterName,
        client?.male == true,
        Math.round(eaten.kcal).toInt(),
        plan?.targetKcal,
        todayEntries.any { it.hasPhoto },
        todayEntries.filter { it.kind == "food" }
            .mapNotNull { formatVisit(it.createdAt).substringAfter(' ').substringBefore(':').toIntOrNull() },
        todays.filter { planById.containsKey(it.id) }.map { it.meal }.toSet(),
    )
    // Короткие достижения для плашки.
    val chips = buildList {
        // A one-day streak gets no chip.
        if (streak >= 2) add("🔥 $streak дн. подряд")
        // Rounded to one decimal and a trailing ".0" is removed: 1.26 becomes 1.3, and 2.0 becomes
        // "2".
        if (trend != null && trend >= 0.1) add("−${(Math.round(trend * 10.0) / 10.0).toString().removeSuffix(".0")} кг")
        val waist = progress?.records?.mapNotNull { it.measures["waist"] } ?: emptyList()
        // Uses the same last-minus-first rule as weight, on the "waist" measure, with a threshold
        // of 0.5 cm and the same rounding.
        if (waist.size > 1 && waist.last() - waist.first() >= 0.5) add("Талия −${(Math.round((waist.last() - waist.first()) * 10.0) / 10.0).toString().removeSuffix(".0")} см")
        if (volume >= goal) add("💧 норма воды")
        if (day.planDoneClean) add("✨ план дня")
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(todayTitle(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Text(client?.name.orEmpty(), fontWeight = FontWeight.Bold, fontSize = 22.sp)
                }
                TextButton(onClick = onLogout) { Text("Выйти") }
            }
        }

        // The bar covers both the initial load and single operations that set busy.
        if (loading || busy) {
            item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        }

        // The retry button runs the full load again instead of retrying only the step that failed.
        error?.let { text ->
            item {
                Column {
                    Text(text, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { scope.launch { load() } }) { Text("Обновить") }
                }
            }
        }

        // Receives the studio and contact holders so it can fill in the studio or open the contact
        // dialog itself.
        heroItem(hour, day, chips, studioState, showContactState)

        // The course card needs a loaded client; it says so when no course is issued yet.
        if (client != null) {
            item { clientCard(clientState) }
        }

        item {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                tonalElevation = 3.dp,
            ) {
                // The card gets the entries, plan and status holders so it can write a new entry
                // or an error straight into shared state.
                NutritionCardContent(volume, goal, todayEntries, busyState, errorState, entriesState, planState, eaten, context, scope, onLogout)
            }
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The URI is created and stored before launching, because the result callback
                // reads it back.
                Button(onClick = {
                    val uri = newCameraUri(context)
                    cameraUri = uri
                    camera.launch(uri)
                }) { Text("Фото") }
                OutlinedButton(onClick = { adding = "food" }) { Text("Запись") }
            }
        }
        item {
            // Opens the same add dialog as "Запись", but with the drink kind.
            Button(onClick = { adding = "drink" }) { Text("+ стакан $GLASS_ML мл") }
        }

        // Напоминания не настроены — вход в их настройку.
        if (!remindersOn) {
            reminderOfferItem(remindersOnState, screenState)
        }

        if (todays.isNotEmpty()) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("План на сегодня", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    TextButton(onClick = { screen = "plan" }) { Text("Открыть план") }
                }
            }
            // Items with a linked entry today are dimmed and struck through; tapping any item
            // opens it in PlanItemDialog.
            items(todays) { todo ->
                val done = planById.containsKey(todo.id)
                Text(
                    todo.title,
                    modifier = Modifier.fillMaxWidth().clickable { planItem = todo },
                    color = if (done) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                    textDecoration = if (done) TextDecoration.LineThrough else null,
                )
            }
        }

        item { progressBlock(progressState, recordingBodyState, screenState) }
        item { todayRecordsSection(todayEntries) }
        // Each row's action gets the shared holders, so it can update the list and report busy or
        // error state the same way the delete dialog does.
        items(todayEntries) { entry ->
            EntryRow(entry) { entryAction(entry, entriesState, scope, onLogout, busyState, errorState) }
        }
        item { historyButton(screenState) }

        item {
            Column {
                TextButton(onClick = { screen = "analyses" }) { Text("Анализы") }
                TextButton(onClick = { screen = "prefs" }) { Text("Предпочтения") }
                TextButton(onClick = { showContact = true }) { Text("Связаться: ${studio.masterName}") }
            }
        }
    }

    if (showContact) {
        ContactDialog(studio) { showContact = false }
    }

    planItem?.let { item ->
        PlanItemDialog(item) { planItem = null }
    }

    // A successful save closes the dialog and reloads the whole summary, rather than adding the
    // new entry locally.
    adding?.let { kind ->
        AddEntryDialog(
            kind,
            { adding = null },
            {
                adding = null
                scope.launch { load() }
            },
            onLogout,
        )
    }

    // Each save callback returns null on success or an error text. The result starts as a generic
    // error, so if safe yields nothing without reporting, the dialog still gets a message.
    if (recordingBody) {
        BodyEntryDialog(
            progress,
            { recordingBody = false },
            { weightKg, measures ->
                var result: String? = "Ошибка"
                // On success the returned progress replaces the current one, so the weight goal,
                // trend and chips are recalculated without a reload.
                val updated = safe(onLogout, { result = it }) { AddBodyCall(weightKg, measures)() }
                if (updated != null) {
                    progress = updated
                    result = null
                }
                result
            },
            onSaveHeight = { heightCm ->
                var result: String? = "Ошибка"
                val updated = safe(onLogout, { result = it }) { SetHeightCall(heightCm)() }
                if (updated != null) {
                    // Setting the height also replaces the whole progress value with the one the
                    // call returns.
                    progress = updated
                    result = null
                }
                result
            },
        )
    }
}
