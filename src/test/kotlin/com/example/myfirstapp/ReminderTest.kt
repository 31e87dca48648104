/*
 * Tests client reminders on Robolectric: the home screen's offer card, the settings switches and
 * time picker, scheduling through AlarmManager, ReminderReceiver firing a slot, and notification
 * actions. alarms and notifications read the system services' shadows on every access.
 * slotsScheduled maps the scheduled alarms back to slot names and asserts that each one targets
 * ReminderReceiver with ACTION_FIRE. Tests without a screen write the session with
 * TestSession.signIn and call Reminders or the receiver directly. POST_NOTIFICATIONS is granted on
 * the application shadow before anything that should post.
 */
package com.example.myfirstapp

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.Device
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReminderTest {
    private val session = TestSession()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var device: Device? = null
    /**
     * A getter, so each read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Returns a set, so only distinct slot names are compared. Water slots appear as water#0 to
     * water#2.
     */
    private fun slotsScheduled() = alarms.map { shadowOf(it.operation).savedIntent }
        .onEach { assertEquals(Reminders.ACTION_FIRE, it.action); assertEquals(ReminderReceiver::class.java.name, it.component!!.className) }
        .map { it.getStringExtra("slot") }.toSet()

    @After fun tearDown() { device?.close(); session.close() }

    /**
     * Waiting for the client's name lets callers act only after the home screen has loaded.
     */
    private fun clientHome(): Device {
        val (_, code) = session.newClient("Мария Иванова")
        return session.launchAsClient(code).also { device = it; it.node("Мария Иванова") }
    }

    @Test fun offerCardOpensSettingsWhereSwitchesAndTimesSchedule() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val d = clientHome()
        d.scrollTo("Настроить"); d.tap("Настроить")
        d.node("Утреннее взвешивание")
        // Switches are the nodes with a toggleable state, one per Reminders.DEFS entry, so their
        // indexes follow that list.
        fun switches() = d.nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        assertEquals(Reminders.DEFS.size, switches().size)
        d.tap(switches()[4])                                 // weight on
        d.tap(switches()[3])                                 // water on: three slots
        assertEquals(setOf("weight", "water#0", "water#1", "water#2"), slotsScheduled())
        d.tap("08:00 · изменить")
        // The picker is a platform TimePickerDialog, so it is driven through the dialog shadow
        // rather than Compose.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 15)
        // Idling after the click lets the app store the time before the label is checked.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); d.idle()
        d.node("07:15 · изменить")
        // The new time is read back from Reminders as hour to minute.
        assertEquals(7 to 15, Reminders.time(app, "weight"))
        d.tap("← Назад")
        d.node("Мария Иванова")
        assertFalse(d.has("🔔 Напоминания"))               // configured now: the offer is gone
    }

    @Test fun offerCardTurnsOnTheDefaultRemindersAndGoes() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val d = clientHome()
        d.scrollTo("Включить"); d.tap("Включить")
        // Включить turns on the default set: three meals and three water slots, with no weight.
        assertEquals(setOf("breakfast", "lunch", "dinner", "water#0", "water#1", "water#2"), slotsScheduled())
        d.gone("🔔 Напоминания")
    }

    @Test fun switchAsksForNotificationPermissionFirst() {
        val d = clientHome()
        d.scrollTo("Настроить"); d.tap("Настроить")
        d.node("Уведомления выключены — напоминания не будут видны.")
        // Without the permission, tapping the first switch (breakfast) starts a permission request
        // instead of turning it on.
        d.tap(d.nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null })
        assertFalse(Reminders.isOn(app, "breakfast"))        // off until the dialog answers
        val asked = shadowOf(d.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result is delivered by hand, with 0 as PackageManager.PERMISSION_GRANTED, after
        // granting on the shadow.
        d.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0)); d.idle()
        assertTrue(Reminders.isOn(app, "breakfast"))
        assertEquals(setOf("breakfast"), slotsScheduled())
    }

    @Test fun checkButtonShowsLunchAndWaterWithTheMastersName() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The master's studio name appears in the home line and as the subtext of each test
        // notification.
        session.asMaster { Api.saveStudio(Studio("Ольга", "+79990000000", "")) }
        val d = clientHome()
        d.node("Вас ведёт мастер Ольга")
        d.scrollTo("Настроить"); d.tap("Настроить"); d.tap("Проверить уведомления")
        val shown = notifications
        // The check posts two notifications in order, lunch then water. Titles are read from the
        // standard android.title extra.
        assertEquals(listOf("Время обеда", "\uD83D\uDCA7 Пора выпить воды"), shown.map { it.extras.getString("android.title") })
        assertTrue(shown.all { it.extras.getString("android.subText") == "Вас ведёт Ольга" })
        // The water notification carries the single one-glass action.
        assertEquals("+ стакан", shown[1].actions.single().title)
    }

    @Test fun homeSchedulesEnabledSlotsAndLogoutCancelsThem() {
        Reminders.enableDefaults(app)                        // no client session yet: nothing scheduled
        assertTrue(alarms.isEmpty())
        val d = clientHome()
        // Opening the home screen as a client schedules the defaults enabled before the login.
        assertEquals(setOf("breakfast", "lunch", "dinner", "water#0", "water#1", "water#2"), slotsScheduled())
        val water = alarms.map { shadowOf(it.operation).savedIntent.getStringExtra("slot") to it.triggerAtTime }.toMap()
        // Water slots fire at local hours 11, 14 and 17, in index order.
        listOf(11, 14, 17).forEachIndexed { i, h ->
            assertEquals(h, Calendar.getInstance().apply { timeInMillis = water["water#$i"]!! }.get(Calendar.HOUR_OF_DAY))
        }
        d.tap("Выйти")
        // Logging out leaves no alarm scheduled.
        assertTrue(alarms.isEmpty())
    }

    @Test fun firedMealReminderIsSkippedAfterFoodAndScheduledAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A client session is written to preferences without launching any screen.
        session.signIn("client", session.clientToken(session.newClient().second))
        val fire = Intent(app, ReminderReceiver::class.java).setAction(Reminders.ACTION_FIRE).putExtra("slot", "dinner")
        // onReceive is called directly with the fire intent.
        ReminderReceiver().onReceive(app, fire)
        assertEquals("Ужин", notifications.single().extras.getString("android.title"))
        assertEquals(setOf("dinner"), slotsScheduled())      // next day's alarm for the fired slot
        assertTrue(alarms.single().triggerAtTime > System.currentTimeMillis())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Food is marked as logged 90 minutes ago.
        Reminders.markFoodLogged(app, System.currentTimeMillis() - 90 * 60_000L)
        ReminderReceiver().onReceive(app, fire)
        assertTrue(notifications.isEmpty())                  // food 1.5 h ago: meal reminder skipped
        // putExtra changes fire itself, so this call fires the weight slot.
        ReminderReceiver().onReceive(app, fire.putExtra("slot", "weight"))
        assertEquals(1, notifications.size)                  // other reminders still come
    }

    @Test fun nextAtLeavesThirtySecondsOrGoesToTomorrow() {
        session.signIn("client", "t")
        val now = System.currentTimeMillis()
        // next is the coming minute at zero seconds: at most 60 s ahead, and possibly within 30 s
        // of now.
        val next = Calendar.getInstance().apply { add(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        Reminders.setTime(app, "weight", next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE))
        Reminders.scheduleSlot(app, "weight")
        // If next is within 30 s, the alarm moves a day later. For example, at 12:00:45 next is
        // 12:01:00, only 15 s ahead, so the alarm fires at 12:01 tomorrow.
        val expected = next.timeInMillis + if (next.timeInMillis <= now + 30_000) 86_400_000L else 0L
        assertEquals(expected, alarms.single().triggerAtTime)
    }

    @Test fun waterActionPostsAGlassAndReplacesTheNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, code) = session.newClient()
        val token = session.clientToken(code)
        session.signIn("client", token)
        Reminders.show(app, "water#0")
        val action = notifications.single().actions.single()
        // The glass action is a broadcast PendingIntent, not an activity.
        assertTrue(shadowOf(action.actionIntent).isBroadcast)
        action.actionIntent.send()
        val end = System.currentTimeMillis() + 8000
        // Runs the main looper for up to 8 s while the title still begins with the water title's
        // leading character, until the notification is replaced.
        while (notifications.single().extras.getString("android.title")!!.startsWith("\uD83D\uDCA7") && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertTrue(notifications.single().extras.getString("android.title")!!.startsWith("Записано: стакан воды"))
        // Switches Api to the client to read the entries. tearDown's close() clears the token.
        Api.token = token
        val water = kotlinx.coroutines.runBlocking { Api.myEntries() }.single()
        // One glass is stored as a single drink entry of 250 ml.
        assertEquals("drink" to 250, water.kind to water.volumeMl)
    }

    @Test fun photoActionOpensTheCameraOnceTheClientIsLoaded() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        session.signIn("client", session.clientToken(session.newClient().second))
        Reminders.show(app, "breakfast")
        val open = shadowOf(notifications.single().actions.single().actionIntent)
        // Unlike water, the meal action opens an activity with open set to photo.
        assertTrue(open.isActivity)
        assertEquals("photo", open.savedIntent.getStringExtra("open"))
        // Launches the saved intent just as tapping the action would.
        val d = Device().launch(open.savedIntent).also { device = it }
        d.node("Мария Иванова")
        // The camera is requested once the home screen shows the client, and AppActions.pending is
        // null after that.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(d.activity).nextStartedActivityForResult.intent.action)
        assertEquals(null, AppActions.pending)
    }
}
