/*
 * Manages the client's blood analyses: consent, typed values with a date, photos of lab blanks,
 * and revoking consent. The server result lives in data, and applyAnalyses copies it into the
 * editable states (values as text, date as dd.MM.uuuu, and whether the manual form shows).
 * Loading, photo upload, photo delete, consent, save and revoke all end by handing a fresh
 * Analyses to applyAnalyses, directly or through the action helpers. Until consent is given only
 * the explanation and the consent button are shown. Typed values and the date are checked on the
 * client before saveAnalysesAction is called.
 */
package com.example.myfirstapp

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/**
 * STRICT resolving rejects impossible dates such as 31.02.2025; uuuu is needed because strict mode
 * with yyyy would also demand an era. Each two-letter field takes exactly two digits, so 5.3.2025
 * fails.
 */
private val DAY = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)

/** Puts loaded analyses into the screen: values as field texts, the date as ДД.ММ.ГГГГ; the manual form shows unless only blank photos were sent. */
fun applyAnalyses(data: MutableState<Analyses?>, values: MutableState<Map<String, String>>, date: MutableState<String>, showManual: MutableState<Boolean>, r: Analyses) {
    data.value = r
    // Items without a value are left out. A whole number loses its ".0", so 5.0 shows as "5" and
    // 5.25 stays "5.25".
    values.value = r.items.mapNotNull { i -> i.value?.let { i.key to it.toString().removeSuffix(".0") } }.toMap()
    // Takes the first item that has a date. ISO 2025-03-05 becomes 05.03.2025, an unparsable date
    // is kept as it came, and no date gives an empty field.
    date.value = r.items.firstNotNullOfOrNull { it.takenOn }?.let { runCatching { LocalDate.parse(it).format(DAY) }.getOrDefault(it) }.orEmpty()
    // The form hides only when photos exist and every value is null, for example just after a
    // blank photo was uploaded.
    showManual.value = r.photos.isEmpty() || r.items.any { it.value != null }
}

/** The client's blood tests: consent, values with the date, photos of the lab blanks, revoking consent. */
@Composable
fun AnalysesScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no load error; action errors go to error instead.
    val loadError = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf<Analyses?>(null) }
    val values = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val date = remember { mutableStateOf("") }
    val showManual = remember { mutableStateOf(false) }
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    var confirmRevoke by remember { mutableStateOf(false) }

    // Runs once for as long as the screen stays in composition.
    LaunchedEffect(Unit) { analysesLoad(onLogout, loadError, data, values, date, showManual) }

    // busy stays true from reading the file until the server reply is applied. An unreadable file
    // sets an error and sends nothing.
    fun upload(uri: Uri) = scope.launch {
        busy.value = true
        val bytes = runCatching { prepareJpeg(context, uri) }.getOrNull()
        if (bytes == null) error.value = "Не удалось прочитать фото"
        else safe(onLogout, { error.value = it }) { analysesUpload(bytes) }?.let { applyAnalyses(data, values, date, showManual, it) }
        busy.value = false
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraUri?.takeIf { saved }?.let(::upload)
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::upload) }

    // Read once per composition, so every check below sees the same snapshot.
    val d = data.value
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, content = Labels.back)
                Text("Анализы", fontWeight = FontWeight.Bold, fontSize = 22.sp)
            }
        }
        // && binds tighter than ||, so the bar shows while busy, or while nothing is loaded and no
        // load error has appeared yet.
        if (busy.value || d == null && loadError.value.isEmpty()) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // While the form is shown, error appears inside the form next to Save, so the top line
        // shows only the load error. With the form hidden, error takes precedence over the load
        // error.
        val formShown = d?.consent == true && showManual.value
        (error.value?.takeUnless { formShown } ?: loadError.value.ifEmpty { null })?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        // Before the first load succeeds, only the header, progress bar and any error are listed.
        if (d == null) return@LazyColumn
        if (!d.consent) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Анализы крови помогают мастеру подобрать питание. Они хранятся только с вашего согласия, отозвать его можно в любой момент.")
                    Button(
                        onClick = { scope.launch { giveConsentAction(onLogout, busy, error, data, values, date, showManual) } },
                        enabled = !busy.value,
                    ) { Text("Даю согласие на хранение анализов") }
                }
            }
            return@LazyColumn
        }
        // The heading appears when anything is requested, but the names listed come from d.shown.
        if (d.requested.isNotEmpty()) item {
            Text("Мастер просит сдать: " + d.shown.joinToString { it.name }, fontWeight = FontWeight.SemiBold)
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Фото бланков", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The uri is stored before launching so the result callback can find the file.
                    OutlinedButton(
                        onClick = { newCameraUri(context).also { cameraUri = it }.let(camera::launch) },
                        modifier = Modifier.weight(1f), contentPadding = PairPadding,
                        content = Labels.takePhoto,
                    )
                    OutlinedButton(
                        onClick = { gallery.launch("image/*") },
                        modifier = Modifier.weight(1f), contentPadding = PairPadding,
                        content = Labels.gallery,
                    )
                }
            }
        }
        // Keying by photo id keeps each row's loaded bitmap when other photos are added or
        // removed.
        items(d.photos, key = { it }) { id ->
            AnalysisPhoto(id) { scope.launch { deleteAnalysisAction(onLogout, error, id, data, values, date, showManual) } }
        }
        if (!showManual.value) item {
            TextButton(onClick = { showManual.value = true }) { Text("Ввести значения вручную") }
        } else {
            // Each edit builds a new map with one key replaced, so the state change is seen and
            // recomposes.
            items(d.shown, key = { it.key }) { a ->
                OutlinedTextField(
                    values.value[a.key].orEmpty(), { values.value = values.value + (a.key to it) },
                    Modifier.fillMaxWidth(), label = { Text("${a.name}, ${a.unit}") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }
            item {
                OutlinedTextField(
                    date.value, { date.value = it }, Modifier.fillMaxWidth(),
                    label = Labels.takenOn, singleLine = true,
                )
            }
            item {
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // A blank date passes as "" and a bad one becomes null. A value is bad if it is
                // non-blank and not a number once a comma becomes a dot, so "4,5" is accepted as
                // 4.5.
                Button(
                    onClick = {
                        val iso = if (date.value.isBlank()) "" else runCatching { LocalDate.parse(date.value.trim(), DAY).toString() }.getOrNull()
                        val bad = d.shown.firstOrNull { a -> values.value[a.key].orEmpty().let { it.isNotBlank() && it.replace(',', '.').trim().toDoubleOrNull() == null } }
                        when {
                            // The date is checked first, so its message wins when both the date
                            // and a value are wrong.
                            iso == null -> error.value = "Дата — в виде ДД.ММ.ГГГГ, например 05.03.2025"
                            bad != null -> error.value = "Неверное значение: ${bad.name}"
                            else -> {
                                // Blank fields drop out, so only filled values for keys in d.shown
                                // are sent.
                                val parsed = d.shown.mapNotNull { a -> values.value[a.key]?.replace(',', '.')?.trim()?.toDoubleOrNull()?.let { a.key to it } }.toMap()
                                scope.launch { saveAnalysesAction(onLogout, context, busy, error, iso, parsed, data, values, date, showManual) }
                            }
                        }
                    },
                    enabled = !busy.value,
                    content = Labels.save,
                )
            }
        }
        // Reachable only with consent given, since the non-consent branch returned earlier.
        item { TextButton(onClick = { confirmRevoke = true }, content = Labels.revokeConsent) }
    }

    // The dialog closes before the request starts, so a second tap cannot send it twice.
    if (confirmRevoke) AlertDialog(
        onDismissRequest = { confirmRevoke = false },
        confirmButton = {
            TextButton(
                onClick = {
                    confirmRevoke = false
                    scope.launch {
                        busy.value = true
                        // The reply goes through applyAnalyses like every other action, refreshing
                        // data and the form. A failure leaves the screen as it was and shows the
                        // error.
                        safe(onLogout, { error.value = it }) { revokeConsent() }?.let { applyAnalyses(data, values, date, showManual, it) }
                        busy.value = false
                    }
                },
                content = Labels.confirmDelete,
            )
        },
        dismissButton = { TextButton(onClick = { confirmRevoke = false }, content = Labels.cancel) },
        title = Labels.revokeConsentQuestion,
        text = Labels.revokeConsentWarning,
    )
}

/**
 * Shows one blank photo by id together with its delete button.
 */
@Composable
private fun AnalysisPhoto(id: Int, onDelete: () -> Unit) {
    // Keyed by id, so a row reused for another photo starts empty rather than showing the old
    // image.
    var photo by remember(id) { mutableStateOf<ImageBitmap?>(null) }
    // Any failure in fetching or decoding, including an API error, leaves the image empty; the
    // delete button still shows.
    LaunchedEffect(id) { photo = runCatching { decodePhotoForDisplay(Api.analysisPhoto(id)) }.getOrNull() }
    Column(Modifier.fillMaxWidth()) {
        photo?.let { Image(it, "Фото бланка", Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit) }
        TextButton(onClick = onDelete, content = Labels.deletePhoto)
    }
}
