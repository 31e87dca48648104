/*
 * Connects screen actions to Compose state holders. Most error handlers write their message into a
 * caller-owned MutableState. runAction runs a suspending block in a new coroutine, with a busy
 * flag raised around it. The camera, entry-selection and reminder helpers turn UI callbacks into
 * updates of those same holders.
 */
package com.example.myfirstapp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun onClientError(error: MutableState<String?>, message: String) {
    error.value = message
}
/**
 * Unlike the other handlers, this one takes no state holder, so the message is discarded.
 */
fun onStudioError(message: String) {
    Unit
}
fun onEntriesError(error: MutableState<String?>, message: String) {
    error.value = message
}
fun onProgressError(error: MutableState<String?>, message: String) {
    error.value = message
}
fun onCatalogError(error: MutableState<String?>, message: String) {
    error.value = message
}
fun onPlanError(error: MutableState<String?>, message: String) {
    error.value = message
}
private fun clientHomeFlag(flag: MutableState<Boolean>): Boolean = flag.value

private fun setClientHomeFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

/**
 * The error sink is declared MutableState<in String>, so callers can pass the same
 * MutableState<String?> that the onXError handlers write to.
 */
internal fun runAction(
    scope: CoroutineScope,
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<in String>,
    block: suspend () -> Unit
) {
    scope.launch {
        // Busy is set inside the coroutine, before block starts, so the UI sees it for the block's
        // whole run.
        setClientHomeFlag(busy, true)
        safe(onLogout, { error.value = it }) { block() }
        setClientHomeFlag(busy, false)
    }
}

fun clientHomeCameraResult(
    saved: Boolean,
    cameraUri: MutableState<Uri?>,
    scope: CoroutineScope,
    context: Context,
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<Entry>>
) {
    // The upload starts only when the camera saved a photo and a target uri exists. Otherwise
    // nothing happens, and neither error nor info is touched.
    val uri = readPhoto(cameraUri)
    if (saved && uri != null) {
        // The saver gets the shared busy, error and entries holders, and is then invoked with the
        // new coroutine's own scope.
        scope.launch { CameraPhotoSaver(context, uri, onLogout, busy, error, entries)(this) }
    }
}

fun clientHomeSelectEntry(id: MutableState<Entry?>, entry: Entry) {
    setEntry(id, entry)
}

fun clientHomeReminderCheck(
    context: Context,
    info: MutableState<String?>,
    notificationsReady: MutableState<Boolean>
) {
    // Each check re-queries Reminders.isConfigured, so notificationsReady holds the result of the
    // latest call.
    setMessage(info, null)
    setClientHomeFlag(notificationsReady, Reminders.isConfigured(context))
}
