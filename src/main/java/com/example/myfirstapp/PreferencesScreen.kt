/*
 * A client's food questionnaire. It loads the catalog of choices and the saved answers once on
 * entry, keeps each answer in its own state, and hands them all to preferencesSaveFlow when the
 * button is pressed. The form is hidden until the saved answers have loaded, so empty defaults
 * never appear as if they were the client's answers. Food groups and cooking styles come from the
 * catalog; meals a day are fixed at 2 to 6.
 */
package com.example.myfirstapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The client's questionnaire: excluded food groups, allergies, cooking, meals a day, notes, birth year. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PreferencesScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // If loading fails the catalog stays null, and the food group and cooking lists render empty.
    var catalog by remember { mutableStateOf<Catalog?>(null) }
    // Becomes true only after saved preferences arrive, not after the catalog.
    var loaded by remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val excluded = remember { mutableStateOf<Set<String>>(emptySet()) }
    val allergies = remember { mutableStateOf("") }
    val cooking = remember { mutableStateOf("") }
    // 0 means no choice made; the chips run 2..6, so 0 selects none of them.
    val meals = remember { mutableStateOf(0) }
    val notes = remember { mutableStateOf("") }
    var year by remember { mutableStateOf("") }

    // Runs once. A catalog failure does not stop the preferences load, and error keeps the last
    // message reported.
    LaunchedEffect(Unit) {
        catalog = safe(onLogout, { error.value = it }) { loadCatalog() }
        // Missing cooking, meal count and birth year fall back to "", 0 and "".
        safe(onLogout, { error.value = it }) { loadMyPreferences() }?.let { p ->
            excluded.value = p.excluded.toSet()
            allergies.value = p.allergies
            cooking.value = p.cooking.orEmpty()
            meals.value = p.meals ?: 0
            notes.value = p.notes
            year = p.birthYear?.toString().orEmpty()
            loaded = true
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = Labels.back)
            Text("Предпочтения", fontWeight = FontWeight.Bold, fontSize = 22.sp)
        }
        // && binds tighter than ||: the bar shows while the first load is pending with no error,
        // or at any time while saving.
        if (!loaded && error.value == null || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Returning here hides the form while loading and after a failed preferences load.
        if (!loaded) return@Column

        Text("Что не едите", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            catalog?.foodGroups.orEmpty().forEach { g ->
                val on = g.key in excluded.value
                FilterChip(
                    selected = on,
                    onClick = { excluded.value = if (on) excluded.value - g.key else excluded.value + g.key },
                    label = { Text(g.name) },
                )
            }
        }
        OutlinedTextField(
            allergies.value, { allergies.value = it }, Modifier.fillMaxWidth(),
            label = Labels.allergies,
        )

        Text("Как готовите", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Column {
            catalog?.cooking.orEmpty().forEach { c ->
                Row(
                    Modifier.fillMaxWidth().selectable(cooking.value == c.key) { cooking.value = c.key },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = cooking.value == c.key, onClick = null)
                    Text(c.name, Modifier.padding(start = 8.dp))
                }
            }
        }

        Text("Приёмов пищи в день", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (2..6).forEach { n ->
                FilterChip(selected = meals.value == n, onClick = { meals.value = n }, label = { Text("$n") })
            }
        }

        OutlinedTextField(
            year, { year = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth(),
            label = Labels.birthYear,
            supportingText = Labels.birthYearHint,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        OutlinedTextField(
            notes.value, { notes.value = it }, Modifier.fillMaxWidth(),
            label = Labels.notes,
            minLines = 2,
        )
        Button(
            onClick = {
                scope.launch {
                    // The year goes as an Int: an empty field gives null, while a partial entry
                    // such as "19" gives 19.
                    preferencesSaveFlow(onLogout, context, busy, error, year.toIntOrNull(), excluded, allergies, cooking, meals, notes)
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            content = Labels.proceed,
        )
    }
}
