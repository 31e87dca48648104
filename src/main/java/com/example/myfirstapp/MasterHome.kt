/*
 * Builds the master's side of the app: a client list loaded from Api.clients(), and a per-client
 * card that replaces the list while a client is selected. The card's sub-screens for
 * questionnaire, plan, progress and analyses likewise replace the card through early returns. Each
 * level reloads its data when the user comes back from the level below, so counts and entries
 * reflect changes made there. Network calls go through safe() with onLogout as the unauthorized
 * callback and an error-text setter, and the busy, loading and error flags in each composable
 * drive the progress bar and error line.
 */
package com.example.myfirstapp

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myfirstapp.ui.theme.DisplayFont
import kotlinx.coroutines.launch

/** The master's home: the client list, adding a client, the studio profile; a tapped client opens its card. */
@Composable
fun MasterHome(onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    var clients by remember { mutableStateOf<List<Client>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var opened by remember { mutableStateOf<Client?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Holds the new client's name and login code after a successful create, so CodeDialog can show
    // it; null hides the dialog.
    var created by remember { mutableStateOf<Pair<String, String>?>(null) }
    var studio by remember { mutableStateOf(false) }

    // Clears the error and shows progress, then replaces clients only on a non-null result, so a
    // failed refresh keeps the previous list on screen.
    suspend fun load() {
        loading = true; error = null
        safe(onLogout, { error = it }) { Api.clients() }?.let { clients = it }
        loading = false
    }
    LaunchedEffect(Unit) { load() }

    // While a client is open, its card is the whole screen and the early return skips the list and
    // every dialog below. Going back clears opened and reloads the list, so remaining-session
    // counts changed in the card show up.
    opened?.let { c ->
        ClientDetail(c.id, c.name, { opened = null; scope.launch { load() } }, onLogout)
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Клиенты", fontSize = 24.sp, fontFamily = DisplayFont, modifier = Modifier.weight(1f))
                TextButton(onClick = { scope.launch { load() } }) { RefreshButtonLabel() }
                TextButton(onClick = onLogout) { LogoutButtonLabel() }
            }
            Button(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) { AddClientButtonLabel() }
            OutlinedButton(onClick = { studio = true }, modifier = Modifier.fillMaxWidth()) { ProfileButtonLabel() }
        }
        if (loading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Checked after loading ends, so an empty list does not flash the "no clients" text during
        // a fetch.
        if (!loading && clients.isEmpty()) item { Text("Клиентов пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Keying by client id keeps row identity stable when load() replaces the list.
        items(clients, key = { it.id }) { c ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { opened = c },
                shape = MaterialTheme.shapes.large,
                tonalElevation = 3.dp,
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(c.name, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                    Text("Осталось ${c.remaining} из ${c.total} · визит: ${formatVisit(c.lastVisit)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
        }
    }

    if (adding) {
        // These states are remembered inside the if, so they leave composition when adding turns
        // false, and each opening starts with an empty name and "f".
        var name by remember { mutableStateOf("") }
        var gender by remember { mutableStateOf("f") }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { NewClientLabel() },
            text = {
                Column {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { NameLabel() }, singleLine = true)
                    GenderChoice(gender == "m") { gender = it }
                    // Shares the list's error state, so a failed create shows its message inside
                    // the dialog.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (name.isNotBlank()) scope.launch {
                        // Blank names are ignored and the name is trimmed before sending. Only a
                        // non-null result is destructured into the client and code; it then closes
                        // the dialog, queues the code dialog, and reloads so the new client
                        // appears.
                        safe(onLogout, { error = it }) { Api.createClient(name.trim(), gender) }?.let { (c, code) ->
                            adding = false
                            created = c.name to code
                            load()
                        }
                    }
                }) { CreateButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { CancelButtonLabel() } },
        )
    }

    created?.let { (name, code) -> CodeDialog(name, code) { created = null } }

    if (studio) StudioDialog({ studio = false }, onLogout)
}

/** Woman / man radio pair; [onSelect] gets "f" or "m". */
@Composable
private fun GenderChoice(male: Boolean, onSelect: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The clickable area is the whole row, including the label; RadioButton has a null onClick
        // so the row handles taps. Tapping the option already selected still calls onSelect with
        // the same value.
        Row(Modifier.selectable(!male) { onSelect("f") }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = !male, onClick = null)
            WomanLabel()
        }
        Row(Modifier.padding(start = 16.dp).selectable(male) { onSelect("m") }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = male, onClick = null)
            ManLabel()
        }
    }
}

/** A client's login code, with the system share sheet to send it. */
@Composable
private fun CodeDialog(name: String, code: String, onDone: () -> Unit) {
    val context = LocalContext.current
    // Done and outside taps both call onDone. The other button sends the name and code as plain
    // text through the system chooser and leaves the dialog open.
    AlertDialog(
        onDismissRequest = onDone,
        title = { LoginCodeLabel() },
        text = {
            Column {
                Text(name)
                Text(code, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = { TextButton(onClick = onDone) { DoneButtonLabel() } },
        dismissButton = {
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "$name, ваш код для входа в приложение студии: $code")
                context.startActivity(Intent.createChooser(send, null))
            }) { SendButtonLabel() }
        },
    )
}

/**
 * Shows one client's card, loaded by id. listName fills the title until the client arrives. The
 * card runs every server action through act() and switches to a sub-screen by setting screen.
 */
@Composable
private fun ClientDetail(id: Int, listName: String, onBack: () -> Unit, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects rather than delegated vars because loadClientDetail and the
    // action helpers write into them directly.
    val clientState = remember { mutableStateOf<Client?>(null) }
    val client = clientState.value
    val entriesState = remember { mutableStateOf<List<Entry>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Null shows the card; "plan", "progress", "prefs" and "analyses" pick a sub-screen, and any
    // other value also falls through to the card.
    var screen by remember { mutableStateOf<String?>(null) }
    // Holds the course size (5 or 10) waiting for confirmation; null means no dialog.
    var course by remember { mutableStateOf<Int?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf<String?>(null) }
    val name = client?.name ?: listName

    // Wraps each action in the same pattern: set busy, clear the error, run the block through
    // safe() with onLogout, then clear busy. The block's result is discarded, so actions report
    // back by writing state.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            busy = true; error = null
            safe(onLogout, { error = it }) { block() }
            busy = false
        }
    }
    // Keyed on id, so the card reloads if it is recomposed for a different client.
    LaunchedEffect(id) { act { loadClientDetail(id, clientState, entriesState) } }

    // Returning from any sub-screen reloads the client and diary, since the sub-screen may have
    // changed them.
    val back: () -> Unit = { screen = null; act { loadClientDetail(id, clientState, entriesState) } }
    // Each branch returns Unit from ClientDetail, so the card, its BackHandler and its dialogs are
    // not composed while a sub-screen is shown.
    when (screen) {
        "plan" -> return PlanEditorScreen(id, name, back, onLogout)
        "progress" -> return ProgressScreen(name, "/clients/$id", false, back, onLogout)
        "prefs" -> return ClientPreferencesScreen(id, name, back, onLogout)
        "analyses" -> return ClientAnalysesScreen(id, name, back, onLogout)
    }
    // System back on the card goes to the client list through the same onBack as the button.
    BackHandler(onBack = onBack)

    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            TextButton(onClick = onBack) { AllClientsButtonLabel() }
            Text(name, fontSize = 24.sp, fontFamily = DisplayFont)
            client?.let {
                Text("Осталось ${it.remaining} из ${it.total} · визит: ${formatVisit(it.lastVisit)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (busy) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Actions appear only after the client has loaded, since they read its male and
        // nutritionEnabled flags.
        if (client != null) item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { act { visitClient(id, clientState) } }) { SessionDoneButtonLabel() }
                    OutlinedButton(onClick = { act { undoClientVisit(id, clientState) } }) { CancelOutlinedButtonLabel() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These only open the confirmation dialog; the course is set when it is
                    // confirmed.
                    OutlinedButton(onClick = { course = 5 }) { FiveSessionsButtonLabel() }
                    OutlinedButton(onClick = { course = 10 }) { TenSessionsButtonLabel() }
                }
                GenderChoice(client.male) { g -> act { setClientGender(id, g, clientState) } }
                // The whole row is toggleable and the Switch has a null callback, so one tap sends
                // the inverted flag to setClientNutrition.
                Row(
                    Modifier.fillMaxWidth().toggleable(client.nutritionEnabled) { on -> act { setClientNutrition(id, on, clientState) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Расчёт КБЖУ", modifier = Modifier.weight(1f))
                    Switch(checked = client.nutritionEnabled, onCheckedChange = null)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { screen = "prefs" }) { QuestionnaireButtonLabel() }
                    OutlinedButton(onClick = { screen = "plan" }) { NutritionPlanButtonLabel() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { screen = "progress" }) { BtnText("Прогресс") }
                    OutlinedButton(onClick = { screen = "analyses" }, content = Labels.analyses)
                }
                Row {
                    // A non-null result from newCode lands in code, which opens CodeDialog below.
                    TextButton(onClick = { act { code = Api.newCode(id) } }) { NewLoginCodeButtonLabel() }
                    TextButton(onClick = { act { loadClientDetail(id, clientState, entriesState) } }) { RefreshSessionsButtonLabel() }
                }
                TextButton(onClick = { deleting = true }) { Text("Удалить клиента", color = MaterialTheme.colorScheme.error) }
                Text("Дневник", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            }
        }
        // Renders the diary rows from the loaded entries, below the header item.
        diaryItems(entriesState.value, null)
    }

    // Clears course before starting the action, so the dialog closes at once while busy shows
    // progress.
    course?.let { n ->
        AlertDialog(
            onDismissRequest = { course = null },
            title = { Text("Новый курс: $n сеансов?") },
            text = { CounterResetNoticeLabel() },
            confirmButton = { TextButton(onClick = { course = null; act { setClientCourse(id, n, clientState) } }) { YesButtonLabel() } },
            dismissButton = { TextButton(onClick = { course = null }) { CancelDialogButtonLabel() } },
        )
    }
    // Delete is confirmed first; deleteClientAndBack receives onBack so it can return to the list
    // after deleting.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { DeleteClientQuestionLabel() },
            text = { DeleteWarningLabel() },
            confirmButton = { TextButton(onClick = { deleting = false; act { deleteClientAndBack(id, onBack) } }) { DeleteButtonLabel() } },
            dismissButton = { TextButton(onClick = { deleting = false }) { CancelDeleteButtonLabel() } },
        )
    }
    code?.let { CodeDialog(name, it) { code = null } }
}

/** A sub-screen of the client card: back button, title, then [content]. */
@Composable
private fun SubScreen(title: String, onBack: () -> Unit, busy: Boolean, error: String?, content: LazyListScope.() -> Unit) {
    // Every sub-screen maps system back to the same onBack as its back button.
    BackHandler(onBack = onBack)
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            TextButton(onClick = onBack, content = Labels.back)
            Text(title, fontSize = 24.sp, fontFamily = DisplayFont)
        }
        if (busy) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Runs after the header, progress and error items, so the screen's own rows come last.
        content()
    }
}

@Composable
private fun ClientPreferencesScreen(id: Int, name: String, onBack: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var prefs by remember { mutableStateOf<Preferences?>(null) }
    var catalog by remember { mutableStateOf<Catalog?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The catalog loads first, then the preferences, one after the other. A catalog failure sets
    // error but the preferences are still fetched.
    LaunchedEffect(id) {
        safe(onLogout, { error = it }) { loadCatalog() }?.let { catalog = it }
        safe(onLogout, { error = it }) { loadClientPreferences(id) }?.let { prefs = it }
    }
    // Busy is derived rather than stored: progress shows until preferences arrive or any error is
    // set.
    SubScreen("Анкета: $name", onBack, prefs == null && error == null, error) {
        // Nothing below the header is shown until the preferences load; the catalog may still be
        // null.
        val p = prefs ?: return@SubScreen
        val c = catalog
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (p.updatedAt == null) Text("Клиент ещё не заполнял анкету.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Each excluded key is shown as its catalog group name, or as the raw key when the
                // catalog or the name is missing. An empty list joins to "" and becomes the dash.
                Text("Не ест: " + p.excluded.joinToString { c?.groupName(it) ?: it }.ifEmpty { "—" })
                Text("Аллергии: " + p.allergies.ifBlank { "—" })
                // The cooking key is shown by its catalog name when one matches, otherwise as the
                // key; a null key shows the dash.
                Text("Готовка: " + (p.cooking?.let { k -> c?.cooking?.firstOrNull { it.key == k }?.name ?: k } ?: "—"))
                Text("Приёмов пищи в день: " + (p.meals?.toString() ?: "—"))
                Text("Год рождения: " + (p.birthYear?.toString() ?: "—"))
                Text("Заметки: " + p.notes.ifBlank { "—" })
                OutlinedButton(onClick = { scope.launch { safe(onLogout, { error = it }) { copyBrief(context, id) } } }, content = Labels.copyBrief)
            }
        }
    }
}

@Composable
private fun ClientAnalysesScreen(id: Int, name: String, onBack: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The analyses, requested and busy states are MutableState objects so requestAnalysesAndApply
    // can write them.
    val analyses = remember { mutableStateOf<Analyses?>(null) }
    var catalog by remember { mutableStateOf<Catalog?>(null) }
    val requested = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts true and is cleared after both loads finish, whichever of them failed.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        safe(onLogout, { error.value = it }) { loadCatalog() }?.let { catalog = it }
        // The checkbox selection starts from the server's requested list.
        safe(onLogout, { error.value = it }) { loadClientAnalyses(id) }?.let { analyses.value = it; requested.value = it.requested.toSet() }
        busy.value = false
    }
    // Does nothing until the catalog has loaded. Otherwise it sets the selection right away,
    // before the request runs, so the checkboxes react at once.
    fun request(keys: Set<String>) {
        val c = catalog ?: return
        requested.value = keys
        scope.launch { requestAnalysesAndApply(c, onLogout, busy, error, requested, id, context, analyses) }
    }
    SubScreen("Анализы: $name", onBack, busy.value, error.value) {
        val a = analyses.value ?: return@SubScreen
        val c = catalog ?: return@SubScreen
        if (!a.consent) item { Text("Согласия на хранение анализов пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        item { Text("Назначить", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
        items(c.analysisSets, key = { "set-" + it.key }) { s ->
            OutlinedButton(onClick = { request(requested.value + s.keys) }, modifier = Modifier.fillMaxWidth()) { BtnText("+ ${s.name}") }
            if (s.about.isNotBlank()) WhyHint(s.about)
        }
        items(a.items, key = { it.key }) { item ->
            val on = item.key in requested.value
            Row(
                Modifier.fillMaxWidth().toggleable(on) { request(if (it) requested.value + item.key else requested.value - item.key) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = on, onCheckedChange = null)
                Column {
                    Text(item.name)
                    item.value?.let { v ->
                        Text("${v.toString().removeSuffix(".0")} ${item.unit}" + (item.takenOn?.let { " · $it" } ?: ""),
                            fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        // Requests the empty set, clearing every selected analysis.
        item { TextButton(onClick = { request(emptySet()) }) { Labels.clearAll() } }
        items(a.photos, key = { "photo-$it" }) { AnalysisPhoto(it) }
    }
}

@Composable
private fun AnalysisPhoto(photoId: Int) {
    // Keyed on photoId, so switching ids drops the old bitmap before the new one loads.
    var photo by remember(photoId) { mutableStateOf<ImageBitmap?>(null) }
    // runCatching turns any failure in the fetch or the decode into null, which leaves the slot
    // empty.
    LaunchedEffect(photoId) { photo = runCatching { decodePhotoForDisplay(Api.analysisPhoto(photoId)) }.getOrNull() }
    photo?.let { Image(it, "Фото анализов", modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp), contentScale = ContentScale.Fit) }
}
