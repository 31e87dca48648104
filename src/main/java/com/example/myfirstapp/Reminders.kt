/*
 * Stores each reminder's on/off flag and time in the "reminders" preferences, turns every enabled
 * slot into a one-shot inexact alarm aimed at ReminderReceiver, and builds the notification when a
 * slot fires. Every setter writes preferences and then calls scheduleAll, which cancels all slots
 * before rescheduling, and reschedules only for a client session, so alarms follow stored state.
 * show suppresses meal reminders for two hours after markFoodLogged, and the water action posts a
 * glass through Api on an IO coroutine, then reports the outcome in a short-lived notification.
 */
package com.example.myfirstapp

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * On-device reminders that keep a client logging:
 * breakfast/lunch/dinner photo, drinking water, morning weight.
 *
 * Each enabled reminder slot gets one inexact alarm delivered to [ReminderReceiver].
 */
object Reminders {

    /**
     * Alarm broadcasts use ACTION_FIRE with a "slot" extra; the "+ стакан" action uses
     * ACTION_WATER and carries no extras.
     */
    const val ACTION_FIRE = "com.example.myfirstapp.REMINDER_FIRE"
    const val ACTION_WATER = "com.example.myfirstapp.REMINDER_WATER"
    private const val CHANNEL = "reminders"

    data class Def(val key: String, val title: String, val hour: Int, val minute: Int, val onByDefault: Boolean)

    /**
     * Each key also forms the "on_", "h_" and "m_" preference names, and list position sets
     * notificationId, so reordering changes ids (breakfast 1000 through weight 1004).
     */
    val DEFS = listOf(
        Def("breakfast", "Завтрак", 9, 0, onByDefault = true),
        Def("lunch", "Обед", 13, 30, onByDefault = true),
        Def("dinner", "Ужин", 19, 0, onByDefault = true),
        Def("water", "Вода (3 раза в день)", 11, 0, onByDefault = true),
        Def("weight", "Утреннее взвешивание", 8, 0, onByDefault = false)
    )

    private val MEALS = setOf("breakfast", "lunch", "dinner")
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    private const val SKIP_IF_LOGGED_MS = 2 * 60 * 60 * 1000L  // food logged recently → meal reminder is noise

    /** When (hour, minute) a "water" reminder slot fires — one slot per daily portion. */
    val WATER_TIMES = listOf(11 to 0, 14 to 0, 17 to 0)

    private fun prefs(c: Context) = c.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    fun isConfigured(c: Context) = prefs(c).getBoolean("configured", false)
    /**
     * Defaults to false, so nothing is on until enableDefaults or setOn writes a flag, whatever
     * onByDefault says.
     */
    fun isOn(c: Context, key: String) = prefs(c).getBoolean("on_$key", false)
    /**
     * first throws NoSuchElementException for a key not in DEFS; until setTime stores a value, the
     * Def's hour and minute are returned.
     */
    fun time(c: Context, key: String): Pair<Int, Int> {
        val d = DEFS.first { it.key == key }
        return prefs(c).getInt("h_$key", d.hour) to prefs(c).getInt("m_$key", d.minute)
    }

    /**
     * Turning a reminder off also marks the settings configured.
     */
    fun setOn(c: Context, key: String, on: Boolean) {
        prefs(c).edit().putBoolean("on_$key", on).putBoolean("configured", true).apply()
        scheduleAll(c)
    }

    /**
     * A time stored for "water" has no effect on alarms, because slotTime takes water slots from
     * WATER_TIMES.
     */
    fun setTime(c: Context, key: String, hour: Int, minute: Int) {
        prefs(c).edit().putInt("h_$key", hour).putInt("m_$key", minute).apply()
        scheduleAll(c)
    }

    /**
     * Overwrites any earlier on/off choices with onByDefault but keeps stored times.
     */
    fun enableDefaults(c: Context) {
        val e = prefs(c).edit()
        DEFS.forEach { e.putBoolean("on_${it.key}", it.onByDefault) }
        e.putBoolean("configured", true).apply()
        scheduleAll(c)
    }

    /** Notifications blocked until the user grants POST_NOTIFICATIONS on Android 13+. */
    fun canNotify(c: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    // ---- alarms ----------------------

    /** All scheduled slots: one per regular reminder, and one per daily-water portion. */
    private fun allSlots(): List<String> = DEFS.flatMap { d ->
        if (d.key == "water") WATER_TIMES.indices.map { "water#$it" } else listOf(d.key)
    }

    /** The reminder def a slot belongs to ("water#2" → "water"). */
    private fun keyOf(slot: String) = slot.substringBefore('#')

    /**
     * "water#1" parses index 1, giving 14:00; every other slot is read through time().
     */
    fun slotTime(c: Context, slot: String): Pair<Int, Int> =
        if (slot.startsWith("water#")) WATER_TIMES[slot.substringAfter('#').toInt()] else time(c, slot)

    /**
     * The request code is derived from the slot name, so one slot always maps to the same
     * PendingIntent. FLAG_UPDATE_CURRENT then replaces its alarm, and cancelAll can match it.
     */
    private fun alarmIntent(c: Context, slot: String): PendingIntent =
        PendingIntent.getBroadcast(
            c, "alarm-$slot".hashCode(),
            Intent(c, ReminderReceiver::class.java).setAction(ACTION_FIRE).putExtra("slot", slot),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Epoch millis of the next occurrence of slot time after "now+30s". */
    private fun nextAt(hour: Int, minute: Int): Long {
        // Starts from the current date and clock, then pins the time of day to the slot time.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // The 30 s margin pushes near-now times to tomorrow. Example: at 13:29:45, lunch at
        // 13:30:00 is within 30 s, so it is scheduled for tomorrow 13:30.
        if (cal.timeInMillis <= System.currentTimeMillis() + 30_000) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    /**
     * Sets a single non-repeating alarm; the next day's alarm exists only if this or scheduleAll
     * runs again.
     */
    fun scheduleSlot(c: Context, slot: String) {
        val (h, m) = slotTime(c, slot)
        val am = c.getSystemService(AlarmManager::class.java)
        // Inexact 10-minute window: the system may batch it, and no exact-alarm permission is needed.
        am.setWindow(AlarmManager.RTC_WAKEUP, nextAt(h, m), /* windowMs */ 10 * 60_000L, alarmIntent(c, slot))
    }

    /** Re-schedule every enabled reminder slot (only for a signed-in client). */
    fun scheduleAll(c: Context) {
        // Cancelling first ensures disabled slots, and every slot after sign-out, end with no
        // pending alarm.
        cancelAll(c)
        if (!isClientSession(c)) return
        // All water slots share the "water" flag, so the three portions switch on or off together.
        allSlots().filter { isOn(c, keyOf(it)) }.forEach { scheduleSlot(c, it) }
    }

    fun cancelAll(c: Context) {
        val am = c.getSystemService(AlarmManager::class.java)
        // Cancels every known slot, enabled or not, by rebuilding the identical PendingIntent.
        allSlots().forEach { am.cancel(alarmIntent(c, it)) }
    }

    /**
     * Both a token and the "client" role are required.
     */
    private fun isClientSession(c: Context) =
        c.getSharedPreferences("session", Context.MODE_PRIVATE)
            .let { it.getString("token", null) != null && it.getString("role", null) == "client" }

    /** Remembers the latest food log time; meal reminders are skipped shortly after it. */
    fun markFoodLogged(c: Context, atMillis: Long) {
        val sp = prefs(c)
        // The stored time only moves forward, so a late call with an older timestamp cannot
        // shorten the skip window.
        if (atMillis > sp.getLong("last_food", 0)) sp.edit().putLong("last_food", atMillis).apply()
    }

    /**
     * With nothing stored, the default 0 makes the difference huge, so the result is false.
     */
    private fun recentlyLoggedFood(c: Context) =
        System.currentTimeMillis() - prefs(c).getLong("last_food", 0) < SKIP_IF_LOGGED_MS

    private fun ensureChannel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // The channel is created only once, so user changes to it are not overwritten later.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Еда, вода и взвешивание" }
            )
        }
    }

    /** Opens the app on a destination — used by actions too. */
    private fun openApp(c: Context, open: String): PendingIntent =
        PendingIntent.getActivity(
            c, "open-$open".hashCode(),
            Intent(c, MainActivity::class.java).putExtra("open", open)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Show the reminder for a key (or a "water#N" slot), suppressing meal reminders after fresh food. */
    fun show(c: Context, slot: String, force: Boolean = false) {
        val key = keyOf(slot)
        if (!canNotify(c)) return
        // force bypasses only the recent-food check; without notification permission nothing is
        // shown.
        if (!force && key in MEALS && recentlyLoggedFood(c)) return
        ensureChannel(c)
        // The else branch covers "weight" and any unrecognised key.
        val (title, text) = when (key) {
            "breakfast" -> "Доброе утро! Что на завтрак?" to "Сфотографируйте тарелку — одно касание 📷"
            "lunch" -> "Время обеда" to "Сфотографируйте обед — мастер увидит ваш день 📷"
            "dinner" -> "Ужин" to "Сфотографируйте ужин 📷 и не забудьте про воду"
            "water" -> "\uD83D\uDCA7 Пора выпить воды" to "Выпили стакан? Отметьте прямо здесь"
            else -> "⚖ Утреннее взвешивание" to "Натощак — запишите вес за 10 секунд"
        }
        // Falls back to a fixed name when the studio preferences hold no master_name.
        val studio = c.getSharedPreferences("studio", Context.MODE_PRIVATE)
            .getString("master_name", null) ?: "Анна"
        val notif = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText("Вас ведёт $studio")
            .setAutoCancel(true)
            .setContentIntent(openApp(c, "today"))
        // Meals open the photo screen, water logs a glass in the background, and weight opens the
        // weight screen.
        if (key in MEALS) {
            notif.addAction(0, "📷 Сфотографировать", openApp(c, "photo"))
        } else if (key == "water") {
            notif.addAction(
                0, "+ стакан",
                PendingIntent.getBroadcast(
                    c, "water-action".hashCode(),
                    Intent(c, ReminderReceiver::class.java).setAction(ACTION_WATER),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } else if (key == "weight") {
            notif.addAction(0, "Записать вес", openApp(c, "weight"))
        }
        // Ids are per key, so the three water slots replace one another's notification instead of
        // stacking.
        try { NotificationManagerCompat.from(c).notify(notificationId(key), notif.build()) }
        catch (_: SecurityException) { /* notifications revoked at runtime */ }
    }

    /**
     * Example: "dinner" is index 2, giving 1002; an unknown key gives -1, which is raised to 0, so
     * it shares 1000 with breakfast.
     */
    private fun notificationId(key: String) = 1000 + (DEFS.indexOfFirst { it.key == key }).coerceAtLeast(0)

    /**
     * Records one glass of water straight from the "+ стакан" notification action,
     * shows a short result notification and then calls [done].
     */
    fun addWaterFromNotification(c: Context, done: () -> Unit) {
        val sp = c.getSharedPreferences("session", Context.MODE_PRIVATE)
        val token = sp.getString("token", null)
        // Without a client session, done runs at once and no request is made.
        if (token == null || sp.getString("role", null) != "client") return done()
        // The stored server address, when present, is applied before the token.
        sp.getString("server", null)?.let { Api.baseUrl = it }
        Api.token = token
        // done runs on the IO coroutine after the network call and result notification, whether or
        // not the call succeeded.
        CoroutineScope(Dispatchers.IO).launch {
            val ok = try {
                // Any exception from the call counts as failure and selects the failure text.
                Api.addEntry("drink", "Вода", GLASS_ML, Nutrition.ZERO)
                true
            } catch (_: Exception) { false }
            // Short-lived result notification.
            if (canNotify(c)) {
                ensureChannel(c)
                val n = NotificationCompat.Builder(c, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(if (ok) "Записано: стакан воды \uD83D\uDCA7" else "Не получилось записать воду")
                    .setContentText(if (ok) "Отлично, так держать!" else "Откройте приложение и попробуйте ещё раз")
                    .setAutoCancel(true)
                    .setTimeoutAfter(5_000)
                    .setContentIntent(openApp(c, "today"))
                    .build()
                // Reusing the water id replaces the reminder with the result, which
                // setTimeoutAfter removes after 5,000 ms.
                try { NotificationManagerCompat.from(c).notify(notificationId("water"), n) }
                catch (_: SecurityException) {}
            }
            done()
        }
    }
}
