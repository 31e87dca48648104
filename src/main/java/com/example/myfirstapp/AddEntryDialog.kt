/*
 * Collects one new diary entry in a dialog and hands it to addEntryDialogSave. The remembered
 * states hold the text, the drink volume, the picked food with its typed amount, the photo bytes
 * and the busy and error flags. FoodPicker fills food and amount, and the camera and gallery
 * launchers feed prepareJpeg, which fills photo. Save turns the food and amount into nutrition at
 * click time and passes the same state holders to addEntryDialogSave, which reports through busy,
 * error and the callbacks.
 */
package com.example.myfirstapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** A new diary entry ("food" or "drink"): text, nutrition from the food picker, a drink's volume, an optional photo. */
@Composable
fun AddEntryDialog(kind: String, onDismiss: () -> Unit, onSaved: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only "drink" counts as a drink; any other kind gets the food layout, an empty text and no
    // volume.
    val drink = kind == "drink"
    val text = remember { mutableStateOf(if (drink) "Вода" else "") }
    val volume = remember { mutableStateOf<Int?>(if (drink) GLASS_ML else null) }
    val food = remember { mutableStateOf<Food?>(null) }
    // Holds the text that was last filled in automatically, starting with the initial text. A food
    // pick replaces the text only while it still equals this value, so typed text is never
    // overwritten.
    var autoText by remember { mutableStateOf(text.value) }
    // Kept as typed and parsed on each use, so blank or non-numeric input reaches portionNutrition
    // and FoodPicker as null.
    var amount by remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // TakePicture reports only a saved flag, so the uri given to the camera is kept here for the
    // result callback.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    // A failed read only sets the error message, and any earlier photo stays in place. A
    // successful read replaces it.
    fun usePhoto(uri: Uri) = scope.launch {
        runCatching { prepareJpeg(context, uri) }.onSuccess { photo.value = it }.onFailure { error.value = "Не удалось открыть фото" }
    }
    // The photo is used only when the camera reports it saved and a uri was stored.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        cameraUri?.takeIf { saved }?.let { usePhoto(it) }
    }
    // A cancelled pick delivers a null uri and is ignored.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { usePhoto(it) } }

    // On save, no picked food gives Nutrition.ZERO; otherwise the current amount, or null if
    // unparsable, goes to portionNutrition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = !busy.value, onClick = {
                val nutrition = food.value?.let { portionNutrition(it, amount.toDoubleOrNull()) } ?: Nutrition.ZERO
                scope.launch { addEntryDialogSave(onLogout, context, onSaved, busy, error, kind, nutrition, text, volume, photo) }
            }, content = Labels.save)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = Labels.cancel) },
        title = { Text(if (drink) "Напиток" else "Запись в дневник") },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(text.value, { text.value = it }, label = { Text(if (drink) "Что выпили" else "Что съели") }, modifier = Modifier.fillMaxWidth())
                // Typing a non-number sets volume to null, and the field then shows empty.
                if (drink) OutlinedTextField(
                    volume.value?.toString() ?: "", { volume.value = it.toIntOrNull() }, label = { Text("Объём, мл") }, singleLine = true,
                )
                FoodPicker(food, amount.toDoubleOrNull(), onLogout) { f ->
                    if (text.value == autoText) { text.value = f.title; autoText = f.title }
                    // Each pick resets the amount to that food's portion, whatever was typed
                    // before.
                    amount = amountText(f.portion)
                }
                // The amount field appears only once a food is picked, labelled with that food's
                // unit.
                food.value?.let { f ->
                    OutlinedTextField(amount, { amount = it }, label = { Text("Количество, ${f.unit}") }, singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A fresh uri is made for every press and stored before launch, so the result
                    // callback reads the uri for this shot.
                    OutlinedButton(onClick = {
                        val uri = newCameraUri(context)
                        cameraUri = uri
                        camera.launch(uri)
                    }, content = Labels.takePhoto)
                    OutlinedButton(onClick = { gallery.launch("image/*") }, content = Labels.gallery)
                }
                // remember(bytes) decodes a photo once, and again only when new bytes arrive.
                photo.value?.let { bytes ->
                    Image(remember(bytes) { decodeForDisplay(bytes, 600) }, "Фото", modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp), contentScale = ContentScale.Fit)
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
