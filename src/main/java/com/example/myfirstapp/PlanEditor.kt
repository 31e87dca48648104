/*
 * The master's editor for one client's nutrition plan, with dialogs for adding an item and
 * importing plan text. PlanEditorScreen keeps the plan, its note, its target text and the selected
 * day in MutableState objects and passes them to suspend helpers, which write fresh values back;
 * setPlan writes a loaded plan into those three states. Screen actions run through act, which
 * launches on the screen scope, raises the progress flag and clears the error before the work and
 * lowers the flag after it. The meal list from the catalog is loaded before the plan, and it
 * decides which sections are drawn. The dialog string picks which of the three dialogs is open,
 * and each one reloads the plan states when it finishes.
 */
package com.example.myfirstapp

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.launch

/** Shows a loaded plan in the editor: the plan itself, its note and its target as field text. */
fun setPlan(plan: MutableState<Plan?>, note: MutableState<String>, target: MutableState<String>, value: Plan) {
    plan.value = value
    note.value = value.note
    // A missing target becomes an empty field rather than the text "null"; a target of 1800
    // becomes "1800".
    target.value = value.targetKcal?.toString() ?: ""
}

/**
 * Index i stands for day number i + 1, so day 1 is the first label and day 7 the last.
 */
private val DAYS = listOf("ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")

/** The master's plan editor for one client: items by day and meal, copying days, note and target, text import/export. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlanEditorScreen(clientId: Int, name: String, onBack: () -> Unit, onLogout: () -> Unit) {
    // The system back gesture does the same as the header's back button.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val plan = remember { mutableStateOf<Plan?>(null) }
    val note = remember { mutableStateOf("") }
    val target = remember { mutableStateOf("") }
    // The selected day is 1-based (1..7) and is compared with each item's day; the tab row gets
    // day - 1 as its index.
    val day = remember { mutableStateOf(1) }
    // Until the catalog arrives this list is empty, and no meal sections or items are drawn at
    // all.
    var meals by remember { mutableStateOf<List<Option>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds "add", "copy", "import" or null; the when below has a branch only for those three
    // strings, so any other value shows no dialog.
    var dialog by remember { mutableStateOf<String?>(null) }

    // Errors reported by safe land in error, and busy is lowered once safe returns. All actions
    // share the one busy flag, and nothing stops a second action from starting while one is
    // running.
    fun act(block: suspend () -> Unit) = scope.launch {
        busy = true
        error = null
        safe(onLogout, { error = it }) { block() }
        busy = false
    }
    // Runs again whenever clientId changes. The catalog comes first so the meal sections exist; if
    // that call throws, the block stops before the plan is loaded.
    LaunchedEffect(clientId) {
        act {
            meals = masterPlanCatalog().meals
            reloadMasterPlan(clientId, plan, note, target)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, content = Labels.back)
                Text("План питания · $name", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        }
        // The bar gets its own list item only while an action is running.
        if (busy) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        item {
            TabRow(selectedTabIndex = day.value - 1) {
                DAYS.forEachIndexed { i, d ->
                    Tab(selected = day.value == i + 1, onClick = { day.value = i + 1 }) { Text(d, modifier = Modifier.padding(vertical = 12.dp), maxLines = 1) }
                }
            }
        }
        // Items are filtered to the selected day once, then split by meal below. An item whose
        // meal key matches no catalog meal is never drawn.
        val items = plan.value?.items.orEmpty().filter { it.day == day.value }
        meals.forEach { meal ->
            item { Text(meal.name, fontWeight = FontWeight.SemiBold, fontSize = 16.sp) }
            // LazyColumn rejects duplicate keys, so item ids must be unique within the day's list.
            items(items.filter { it.meal == meal.key }, key = { it.id }) { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Without an amount the title stands alone; with an amount but no unit the
                        // line ends in a trailing space.
                        Text(p.title + (p.amount?.let { a -> ", ${amountText(a)} ${p.unit.orEmpty()}" } ?: ""))
                        p.nutrition?.let { n -> Text(formatNutrition(n), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
                    }
                    // The helper deletes the item and then refreshes plan, note and target from
                    // the server.
                    TextButton(onClick = { act { deleteItemAndRefresh(clientId, p, plan, note, target) } }, content = Labels.remove)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These buttons only open a dialog; the work starts from inside it.
                Button(onClick = { dialog = "add" }, content = Labels.addItem)
                OutlinedButton(onClick = { dialog = "copy" }, content = Labels.copy)
            }
        }
        item {
            Surface(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, tonalElevation = 3.dp) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(note.value, { note.value = it }, label = Labels.planNote, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(target.value, { target.value = it }, label = Labels.targetKcal, singleLine = true)
                    // The target is sent as raw field text; saveMasterPlanMeta decides how to read
                    // it and updates the plan states.
                    Button(onClick = { act { saveMasterPlanMeta(clientId, note, target, plan) } }, content = Labels.save)
                }
            }
        }
        item {
            Column {
                OutlinedButton(onClick = { dialog = "import" }, content = Labels.importPlanText)
                // Both copy actions receive the context, which they need to reach the clipboard,
                // and run through act like any server call.
                OutlinedButton(onClick = { act { copyPlanText(context, clientId) } }, content = Labels.copyPlanText)
                OutlinedButton(onClick = { act { copyBrief(context, clientId) } }, content = Labels.copyBrief)
            }
        }
    }

    // The add branch hands the day state to addItemAndReload, so a new item goes to the day whose
    // tab is open.
    when (dialog) {
        "add" -> PlanItemAddDialog(meals, onLogout, { dialog = null }) { meal, title, amount, unit, nutrition ->
            addItemAndReload(clientId, meal, title, amount, unit, nutrition, day, plan, note, target)
        }
        "copy" -> {
            // This state is remembered inside the copy branch, so it is forgotten when the dialog
            // closes and the next copy dialog starts with no days chosen.
            var to by remember { mutableStateOf(setOf<Int>()) }
            // The dialog closes first, and the copy then runs through act, so its progress and
            // errors appear on the screen.
            fun copy(days: List<Int>) {
                dialog = null
                // The current day is passed as the source and the list of days as the targets.
                act { copyDayAndReload(clientId, days, day, plan, note, target) }
            }
            AlertDialog(
                onDismissRequest = { dialog = null },
                confirmButton = {
                    Row {
                        // Targets every day except the one being copied; from day 3 that is [1, 2,
                        // 4, 5, 6, 7].
                        TextButton(onClick = { copy((1..7).filter { it != day.value }) }, content = Labels.allDays)
                        // Disabled until at least one day is chosen; sorting sends the days in
                        // ascending order, whatever order they were tapped in.
                        TextButton(enabled = to.isNotEmpty(), onClick = { copy(to.sorted()) }, content = Labels.copy)
                    }
                },
                dismissButton = { TextButton(onClick = { dialog = null }, content = Labels.cancelCopy) },
                title = { Text("Скопировать ${DAYS[day.value - 1]} на дни") },
                text = {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        (1..7).filter { it != day.value }.forEach { d ->
                            FilterChip(selected = d in to, onClick = { to = if (d in to) to - d else to + d }, label = { Text(DAYS[d - 1]) })
                        }
                    }
                },
            )
        }
        "import" -> PlanImportDialog(clientId, onLogout, { dialog = null }) { scope.launch { safe(onLogout, { error = it }) { reloadMasterPlan(clientId, plan, note, target) } } }
    }
}

/** Adds an item to the plan: meal, title, amount, unit, and nutrition from the food picker. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PlanItemAddDialog(
    meals: List<Option>, onLogout: () -> Unit, onDismiss: () -> Unit,
    onAdd: suspend (Option, String, Double?, String, Nutrition?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Defaults to the first meal. With an empty meal list it is null, and the add button stays
    // disabled.
    var meal by remember { mutableStateOf(meals.firstOrNull()) }
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("г") }
    // Kept as a MutableState because FoodPicker writes the chosen food into it directly.
    val food = remember { mutableStateOf<Food?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy && meal != null, onClick = {
                scope.launch {
                    busy = true
                    error = null
                    // Nutrition is scaled to the typed amount only when a food was picked; an
                    // amount that isn't a number reaches portionNutrition as null.
                    val nutrition = food.value?.let { portionNutrition(it, amount.toDoubleOrNull()) }
                    // meal!! relies on the button being enabled only while a meal is selected.
                    // onAdd receives the amount as a number, or null if it doesn't parse.
                    val added = safe(onLogout, { error = it }) { onAdd(meal!!, title, amount.toDoubleOrNull(), unit, nutrition) }
                    busy = false
                    // The dialog closes only when safe returns a result; a null keeps it open with
                    // the error shown below the fields.
                    if (added != null) onDismiss()
                }
            }, content = Labels.add)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.cancelAdd) },
        title = { Text("Добавить в план") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    meals.forEach { m -> FilterChip(selected = meal == m, onClick = { meal = m }, label = { Text(m.name) }) }
                }
                // Picking a food fills title, amount and unit from it, and the user can still edit
                // all three before adding.
                FoodPicker(food, amount.toDoubleOrNull(), onLogout) { f ->
                    title = f.title
                    amount = amountText(f.portion)
                    unit = f.unit
                }
                OutlinedTextField(title, { title = it }, label = { Text("Блюдо") }, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(amount, { amount = it }, label = { Text("Количество") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(unit, { unit = it }, label = { Text("Ед.") }, singleLine = true, modifier = Modifier.weight(1f))
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** Pastes a plan as text: the server checks it first; the same text, once it passed, is applied to the client. */
@Composable
private fun PlanImportDialog(clientId: Int, onLogout: () -> Unit, onDismiss: () -> Unit, onApplied: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<PlanImport?>(null) }
    // Holds the text that the last check ran on, as recorded by importPlanAndApply.
    val checkedText = remember { mutableStateOf<String?>(null) }
    // Ready only while the field still matches the checked text exactly, so any edit after a check
    // switches the button back to checking.
    val ready = checkedText.value != null && checkedText.value == text.value
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy.value && text.value.isNotBlank(), onClick = {
                scope.launch {
                    // One button both checks and applies, depending on ready. After a successful
                    // apply the dialog closes and the screen reloads the plan.
                    importPlanAndApply(onLogout, busy, error, clientId, ready, text, context, result, checkedText) { onDismiss(); onApplied() }
                }
            }) { Text(if (ready) "Загрузить" else "Проверить") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.close) },
        title = Labels.pastePlan,
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first clipboard item is used, coerced to text; an empty or missing clip
                // leaves the field unchanged.
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.let { text.value = it.getItemAt(0).coerceToText(context).toString() }
                }, content = Labels.pasteFromClipboard)
                OutlinedTextField(text.value, { text.value = it }, placeholder = Labels.planSample, minLines = 5, modifier = Modifier.fillMaxWidth())
                result.value?.let { r ->
                    Text("Блюд: ${r.itemCount}, дней: ${r.days}" + if (r.ok && !r.applied) " — можно загружать" else "")
                    r.errors.forEach { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
