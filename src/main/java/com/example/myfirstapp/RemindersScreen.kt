/*
 * Builds the reminder UI in Compose: an opt-in card that turns on the default reminders, and a
 * settings screen with a switch and a time for each reminder. Both go through
 * rememberNotificationPermission. It asks for POST_NOTIFICATIONS on Android 13+ only when
 * Reminders.canNotify reports notifications blocked, then passes the granted flag to a callback
 * supplied by the caller. Reminder settings are read and written through Reminders rather than
 * held in Compose state, so the settings screen bumps a tick counter after each write to make the
 * list read them again. A switch turned on while permission is missing is held in pendingKey and
 * saved only once the permission result arrives.
 */
package com.example.myfirstapp

import android.Manifest
import android.app.TimePickerDialog
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myfirstapp.ui.theme.DisplayFont
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Pads both parts to two digits, e.g. hm(7, 5) gives "07:05"; used both for single times and for
 * the water list.
 */
private fun hm(h: Int, m: Int): String = "%02d:%02d".format(h, m)

// ISO-8601 UTC timestamp → epoch millis, or null if it can't be parsed.
fun isoToMillis(iso: String): Long? = try {
    // Input without the fractional seconds or the trailing Z does not match this pattern, so
    // parsing throws and the catch returns null; a new formatter is built on every call.
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(iso)?.time
} catch (_: Exception) { null }

/** Returns an action that asks for notification permission on Android 13+ if needed, then reports to [onResult]. */
@Composable
fun rememberNotificationPermission(onResult: (Boolean) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The launcher has to be registered during composition, not inside the click action; its
    // result goes straight to onResult.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onResult(it) }
    // Keyed on context, launcher and onResult, so the returned action is rebuilt when any of them
    // changes and does not call an outdated callback.
    return remember(context, launcher, onResult) {
        {
            // Below API 33 there is no runtime notification permission to ask for, so those
            // devices always take the else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !Reminders.canNotify(context)
            ) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // Reports canNotify instead of a fixed true, so where notifications are blocked in
                // system settings the caller still gets false.
                onResult(Reminders.canNotify(context))
            }
        }
    }
}

/** Opt-in card: turns on the default reminders and asks for notification permission. */
@Composable
fun RemindersOfferCard(onEnabled: () -> Unit, onSettings: () -> Unit) {
    val context = LocalContext.current
    // The defaults are enabled whether or not permission was granted; a denial only adds a toast,
    // and onEnabled runs in both cases.
    val onResult = remember(context, onEnabled) {
        { granted: Boolean ->
            Reminders.enableDefaults(context)
            if (!granted) {
                Toast.makeText(
                    context, "Разрешите уведомления в настройках телефона",
                    Toast.LENGTH_LONG
                ).show()
            }
            onEnabled()
        }
    }
    val requestPermission = rememberNotificationPermission(onResult)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("🔔 Напоминания", fontSize = 18.sp)
            Text(
                "Напомним сфотографировать завтрак, обед и ужин и выпить воды. " +
                    "Если вы уже записали еду, напоминание не придёт.",
                fontSize = 14.sp
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping this starts the permission flow; enableDefaults runs only later, in
                // onResult above.
                Button(
                    onClick = requestPermission,
                    modifier = Modifier.weight(1f),
                    contentPadding = PairPadding
                ) { Text("Включить") }
                OutlinedButton(
                    onClick = onSettings,
                    modifier = Modifier.weight(1f),
                    contentPadding = PairPadding
                ) { Text("Настроить") }
            }
        }
    }
}

/** Settings screen: toggle and time for each reminder. */
@Composable
fun RemindersScreen(onBack: () -> Unit) {
    // The system back gesture and the on-screen back button both end in onBack.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    var tick by remember { mutableStateOf(0) } // bump to re-read prefs
    // Read once when the screen enters composition and afterwards updated only by the permission
    // callback, so a change made in system settings while the screen is open is not picked up.
    var notifyEnabled by remember { mutableStateOf(Reminders.canNotify(context)) }
    // Key of the reminder whose switch was turned on while notifications were blocked; it waits
    // here for the permission result.
    var pendingKey by remember { mutableStateOf<String?>(null) }

    // The pending reminder is switched on even if permission is denied, so the switch keeps the
    // user's choice; tick++ then redraws the list with the saved value.
    val onResult = remember(context) {
        { granted: Boolean ->
            notifyEnabled = granted
            pendingKey?.let { Reminders.setOn(context, it, true) }
            pendingKey = null
            tick++
            if (!granted) Toast.makeText(
                context, "Разрешите уведомления в настройках телефона",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    val requestNotifications = rememberNotificationPermission(onResult)

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        TextButton(onClick = onBack) { Text("← Назад") }
        Text("Напоминания", fontSize = 24.sp, fontFamily = DisplayFont)
        Text(
            "Приходят на этот телефон в течение 10 минут после выбранного времени — " +
                "так Android бережёт батарею. Если еда записана в последние 2 часа, " +
                "напоминание о еде не придёт.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
        )

        // The warning card shows only while notifyEnabled is false, and its button runs the same
        // permission flow again.
        if (!notifyEnabled) {
            Spacer(Modifier.height(8.dp))
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer
                )
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text("Уведомления выключены — напоминания не будут видны.",
                        fontSize = 14.sp)
                    TextButton(onClick = requestNotifications) { Text("Разрешить") }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // key(tick) throws away and recomposes the list whenever tick changes; the isOn and time
        // reads below are not observable state, so this is how they pick up new writes.
        key(tick) {
            Reminders.DEFS.forEach { def ->
                val on = Reminders.isOn(context, def.key)
                val (h, m) = Reminders.time(context, def.key)
                // Water shows the fixed WATER_TIMES list instead of its stored time, e.g. entries
                // (9, 0) and (13, 30) show as "09:00, 13:30", and its text cannot be tapped.
                val timeText = if (def.key == "water") {
                    Reminders.WATER_TIMES.joinToString(", ") { hm(it.first, it.second) }
                } else hm(h, m)

                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(def.title, fontSize = 16.sp)
                            Text(
                                if (def.key == "water") timeText else "$timeText · изменить",
                                color = MaterialTheme.colorScheme.primary, fontSize = 14.sp,
                                modifier = if (def.key == "water") Modifier else Modifier.clickable {
                                    // The picker opens at the stored hour and minute in 24-hour
                                    // mode; the chosen time is saved, and tick++ redraws the row.
                                    TimePickerDialog(context, { _, hh, mm ->
                                        Reminders.setTime(context, def.key, hh, mm)
                                        tick++
                                    }, h, m, true).show()
                                }
                            )
                        }
                        // Turning a switch on without permission hands the write to onResult
                        // through pendingKey; turning it off, or on while permission is held,
                        // saves right away.
                        Switch(checked = on, onCheckedChange = { wantOn ->
                            if (wantOn && !Reminders.canNotify(context)) {
                                pendingKey = def.key
                                requestNotifications()
                            } else {
                                Reminders.setOn(context, def.key, wantOn)
                                tick++
                            }
                        })
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Test: show a lunch and a water reminder right away so the user can see
        // what the notification looks like (asks for permission first if needed).
        OutlinedButton(onClick = {
            if (!Reminders.canNotify(context)) { requestNotifications(); return@OutlinedButton }
            Reminders.show(context, "lunch", true)
            Reminders.show(context, "water#0", true)
        }, modifier = Modifier.fillMaxWidth()) { Text("Проверить уведомления") }
    }
}
