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

fun loadLambda49(error: MutableState<String?>, it: String) {
    error.value = it
}
fun loadLambda50(it: String) {
    Unit
}
fun loadLambda52(error: MutableState<String?>, it: String) {
    error.value = it
}
fun loadLambda54(error: MutableState<String?>, it: String) {
    error.value = it
}
fun loadLambda57(error: MutableState<String?>, it: String) {
    error.value = it
}
fun loadLambda58(error: MutableState<String?>, it: String) {
    error.value = it
}
private fun clientHomeFlag(flag: MutableState<Boolean>): Boolean = flag.value

private fun setClientHomeFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun clientHomeAct(
    scope: kotlinx.coroutines.CoroutineScope,
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    block: suspend () -> Unit
) {
    // busy is set before the block starts and cleared only after safe returns, so it stays true
    // for the whole block. Errors reach error through the handler passed to safe.
    scope.launch {
        setClientHomeBusy(busy, true)
        safe(onLogout, { error.value = it }) { block() }
        setClientHomeBusy(busy, false)
    }
}

fun clientHomeCameraResult(
    granted: Boolean,
    cameraUri: MutableState<Uri?>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    onLogout: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>
) {
    // Capture starts only when permission was granted and a target uri exists. Otherwise nothing
    // happens, and neither error nor info is touched.
    val uri = clientHomeLambda38(cameraUri)
    if (granted && uri != null) {
        scope.launch { clientHomeCameraCapture(context, uri, onLogout, busy, error, info) }
    }
}

fun clientHomeBackAction(
    snap: MutableState<Snapshot?>,
    scope: kotlinx.coroutines.CoroutineScope,
    onLogout: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    context: android.content.Context,
    reminderStatus: MutableState<String?>,
    foodMode: MutableState<String?>,
    planText: MutableState<String?>,
    planBusy: MutableState<Boolean>,
    planError: MutableState<String?>
) {
    // info is cleared right away, before the coroutine runs, so an old message is gone while the
    // back flow works.
    setClientHomeInfo(info, null)
    scope.launch {
        clientHomeBackFlow(
            onLogout,
            snap,
            loading,
            error,
            context,
            reminderStatus,
            foodMode,
            planText,
            planBusy,
            planError
        )
    }
}

fun clientHomeSelectEntry(id: MutableState<Entry?>, entry: Entry) {
    setClientHomeEntry(id, entry)
}

fun clientHomeReminderCheck(
    context: android.content.Context,
    info: MutableState<String?>,
    notificationsReady: MutableState<Boolean>
) {
    // Any earlier info message is dropped before the configuration is checked again.
    setClientHomeInfo(info, null)
    // Reminders.isConfigured is read again on each check. When it turns true, the notification
    // prompt item stops being emitted on the next composition.
    setClientHomeFlag(notificationsReady, Reminders.isConfigured(context))
}

fun LazyListScope.clientHomeLambda175(
    entries: List<Entry>,
    day: List<Entry>,
    onLogout: () -> Unit,
    screen: MutableState<String?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    client: MutableState<Client?>,
    dayIndex: Int,
    dayContext: DayContext,
    dayEntries: List<Entry>,
    info: MutableState<String?>,
    daysOpen: MutableState<Boolean>,
    notificationsReady: MutableState<Boolean>,
    nutrition: Nutrition,
    target: Int,
    todayCalories: Int,
    nutritionInfo: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    editing: MutableState<Entry?>,
    allEntries: MutableState<List<Entry>>,
    photoLauncher: ManagedActivityResultLauncher<*, *>,
    photoBusy: MutableState<Boolean>,
    photoError: MutableState<String?>,
    reminderEntry: MutableState<Entry?>,
    mealTimes: Map<String, Long>,
    recentOpen: MutableState<Boolean>,
    expandedTimeline: MutableState<Entry?>,
    accessCode: MutableState<String?>,
    accessBusy: MutableState<Boolean>
) {
    // Title row with the reminders and sign-out buttons, then error and first-load progress
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                todayTitle(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = {
                setClientHomeInfo(screen, "reminders")
            }) {
                Text("Reminders")
            }
            TextButton(onClick = onLogout) { Text("Sign out") }
        }
        clientHomeLambda17(error)?.let { text ->
            Text(text, color = MaterialTheme.colorScheme.error)
        }
        // The spinner shows only while nothing is loaded yet. Once a client exists, later reloads
        // keep the content on screen instead of swapping it for progress.
        if (clientHomeLambda20(loading) && clientHomeLambda2(client) == null) {
            CircularProgressIndicator()
        }
    }

    // Every item from here down needs a loaded client. Until one exists, only the title row, the
    // error and the progress indicator are listed.
    if (clientHomeLambda2(client) != null) {
        item { clientHomeLambda106(dayIndex, dayContext, dayEntries, info, daysOpen, this) }
    }

    // The notification prompt is listed only while notificationsReady is false.
    if (clientHomeLambda2(client) != null && !clientHomeFlag(notificationsReady)) {
        item { clientHomeLambda111(notificationsReady, screen, this) }
    }

    if (clientHomeLambda2(client) != null) {
        item {
            clientHomeLambda124(
                nutrition,
                target,
                todayCalories,
                nutritionInfo,
                day,
                scope,
                onLogout,
                context,
                editing,
                allEntries,
                error,
                this
            )
        }
        item {
            clientHomeLambda129(
                context,
                photoLauncher,
                editing,
                photoBusy,
                info,
                photoError,
                this
            )
        }
        // The recent-entries block is skipped entirely when entries is empty.
        if (entries.isNotEmpty()) {
            item {
                clientHomeLambda150(
                    screen,
                    reminderEntry,
                    entries,
                    mealTimes,
                    scope,
                    onLogout,
                    dayContext,
                    context,
                    recentOpen,
                    editing,
                    allEntries,
                    error,
                    client,
                    photoError,
                    info,
                    this
                )
            }
        }
        item { clientHomeLambda151(day, this) }
        // Lazy list keys must be unique within the list. Two entries in day that map to the same
        // key from clientHomeLambda152 make Compose throw at runtime.
        items(day, key = { clientHomeLambda152(it) }) { entry ->
            clientHomeListItem(expandedTimeline, entry)
        }
        // Only part of the loaded entries is listed for today
        if (clientHomeLambda5(allEntries).size > day.size) {
            item { clientHomeLambda157(screen, this) }
        }
        item { clientHomeLambda162(accessCode, accessBusy, screen, this) }
        item { clientHomeLambda167(client, this) }
        // The nutrition item is added only when the current client has nutritionEnabled.
        clientHomeLambda2(client)?.let { current ->
            if (current.nutritionEnabled) {
                item { clientHomeLambda170(screen, this) }
            }
        }
        item {
            clientHomeLambda174(
                scope,
                onLogout,
                context,
                loading,
                error,
                client,
                info,
                allEntries,
                accessCode,
                reminderEntry,
                nutritionInfo,
                this
            )
        }
    }
}
