/*
 * Tests the client's weight and measurement flow: recording from the home screen, the progress
 * screen, and weights imported through the HealthConnect stub. Each test creates a client via
 * TestSession, may seed records as the master, and launches the app as the client. It finds texts
 * with see, which redraws the window until the text appears and scrolls lazy lists when asked.
 * Results are checked on screen and through Api.progress read as the master. device is kept in a
 * field so tearDown can close it before the session.
 */
package com.example.myfirstapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Device
import stubs.HealthConnect
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressTest {
    private val session = TestSession()
    private var device: Device? = null

    @After
    fun tearDown() { device?.close(); session.close() }

    // Device.idle() runs no layout pass (the window is laid out only when drawn), so a lazy list adds, drops or
    // scrolls rows only after a draw: this waits for [done], drawing the window each round.
    private fun Device.await(scroll: Boolean = false, done: Device.() -> Boolean) {
        val v = activity.window.decorView
        // Runs at most 80 rounds and returns quietly if done never holds, leaving the failure to
        // the caller's next lookup.
        repeat(80) {
            // Pending snapshot writes are published first, so composition sees state changed by
            // the test before idling.
            Snapshot.sendApplyNotifications(); idle()
            v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
            if (done()) return
            // Calls every ScrollBy action found with 600 px downward, moving each scrollable list
            // one step per round.
            if (scroll) nodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy)?.action }.forEach { it(0f, 600f) }
            idle(); Thread.sleep(50)
        }
    }
    /**
     * The node is looked up with no timeout because await has already waited for it.
     */
    private fun Device.see(text: String, scroll: Boolean = false): SemanticsNode { await(scroll) { has(text) }; return node(text, timeoutMs = 0) }

    /**
     * Gives the local date ago days back in ISO form, matching the dates compared against
     * Api.progress records.
     */
    private fun day(ago: Long) = LocalDate.now().minusDays(ago).toString()
    /**
     * Adds a stub reading at noon local time, which keeps the instant inside that local date.
     */
    private fun scale(ago: Long, kg: Double) { HealthConnect.weights += LocalDate.now().minusDays(ago).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant() to kg }

    @Test
    fun weightAndMeasureFromHomeAskHeightOnceAndSetTheWaterGoal() {
        val (c, code) = session.newClient()
        // An older 50 kg record shows which weight the water goal follows: 50 kg × 30 ml = 1500
        // ml, the 1,5 l seen first.
        session.asMaster { Api.addBody("/clients/${c.id}", 50.0, emptyMap()) }
        val d = session.launchAsClient(code).also { device = it }
        d.see("💧 Вода: 0 из 1,5 л", scroll = true)
        d.see("Записать вес", scroll = true)
        d.tap("Записать вес")
        d.node("Запись на сегодня")
        d.type("Вес, кг", "72.5")
        d.type("Талия, см", "70")
        d.type("Рост, см", "300")
        d.tap("Сохранить")
        // 300 cm is out of range, so saving is refused with the range message and the form stays
        // open.
        d.node("Рост — от 50 до 260 см")
        d.type("Рост, см", "168")
        d.tap("Сохранить")
        d.gone("Запись на сегодня")
        // 72.5 kg × 30 ml = 2175 ml → 9 glasses: the newest weight, not the older 50 kg.
        d.see("💧 Вода: 0 из 2,25 л", scroll = true)
        val p = session.asMaster { Api.progress("/clients/${c.id}") }
        assertEquals(168.0, p.heightCm)
        assertEquals(72.5, p.records.first().weightKg)
        assertEquals(mapOf("waist" to 70.0), p.records.first().measures)
        d.see("Записать вес", scroll = true)
        d.tap("Записать вес")
        d.node("Запись на сегодня")
        // Height is asked only while none is stored. After 168 was saved, the field is gone.
        assertFalse(d.has("Рост, см"))
        // The weight field starts from the last saved weight, and + raises it by 0.1, to 72.6.
        assertEquals("72.5", d.texts(d.node("Вес, кг")).last())
        d.tap("+")
        d.node("72.6")
    }

    @Test
    fun progressScreenListsRecordsNewestFirstSetsHeightAndDeletes() {
        val (c, code) = session.newClient()
        // Two records on the same day. The later one, 61 kg, also carries hips 98.
        session.asMaster { Api.addBody("/clients/${c.id}", 60.0, emptyMap()); Api.addBody("/clients/${c.id}", 61.0, mapOf("hips" to 98.0)) }
        val d = session.launchAsClient(code).also { device = it }
        d.see("Динамика", scroll = true)
        d.tap("Динамика")
        // Newest first: the 61 kg row lies above the 60 kg row.
        assertTrue(d.see("Сегодня · 61 кг").boundsInRoot.top < d.see("Сегодня · 60 кг").boundsInRoot.top)
        d.node("Бёдра (ягодицы) 98")
        // No weight norm is shown until a height is set.
        assertFalse(d.has("Норма веса", partial = true))
        d.type("Рост, см", "170")
        d.tap("Сохранить")
        d.see("Рост: 170 см")
        d.see("Норма веса: 53.5–72.3 кг")
        d.tap("Изменить")
        d.type("Рост, см", "180")
        d.tap("Сохранить")
        d.see("Рост: 180 см")
        d.tap("✕")
        // Removal reaches the lazy list only after a layout pass, so await redraws until the row
        // leaves.
        d.await { !has("Сегодня · 60 кг") }
        assertFalse(d.has("Сегодня · 60 кг"))
        val p = session.asMaster { Api.progress("/clients/${c.id}") }
        assertEquals(180.0, p.heightCm)
        // The server keeps only the 61 kg record and the latest height, 180.
        assertEquals(listOf(61.0), p.records.map { it.weightKg })
    }

    @Test
    @Config(shadows = [HealthConnect::class])
    fun connectScalesImportsTheirWeights() {
        HealthConnect.install()
        // Readings for yesterday at 70 and today at 69.5 exist before launch. Access is granted
        // only by answerPermissions after the tap.
        scale(1, 70.0); scale(0, 69.5)
        val (c, code) = session.newClient()
        val d = session.launchAsClient(code).also { device = it }
        d.see("Динамика", scroll = true)
        d.tap("Динамика")
        d.see("Подключить весы")
        d.tap("Подключить весы")
        HealthConnect.answerPermissions(d.activity, grant = true)
        d.see("Сегодня · 69.5 кг · ⚖ весы")
        d.see("Вчера · 70 кг · ⚖ весы")
        val p = session.asMaster { Api.progress("/clients/${c.id}") }
        // Records are listed newest first with local dates, each carrying the scale value.
        assertEquals(listOf(day(0) to 69.5, day(1) to 70.0), p.records.map { it.date to it.weightKg })
    }

    @Test
    @Config(shadows = [HealthConnect::class])
    fun onLoadOnlyNewDaysAndChangedWeightsAreImportedSilently() {
        HealthConnect.install()
        val (c, code) = session.newClient()
        // Earlier imports for days 3, 2 and 1 are stored as the client. Their record ids are kept
        // per date in before.
        runBlocking { Api.token = session.clientToken(code); Api.importScale(listOf(day(3) to 72.0, day(2) to 70.0, day(1) to 69.5)) }
        val before = session.asMaster { Api.progress("/clients/${c.id}") }.records.associate { it.date to it.id }
        // Day 3 changes from 72 to 71, day 2 is equal, day 1 differs by 0.03, and day 0 is new.
        scale(3, 71.0); scale(2, 70.0); scale(1, 69.53); scale(0, 69.0)
        val d = session.launchAsClient(code).also { device = it }
        // Access is granted up front, so the import happens on load, with no tap.
        HealthConnect.grant(d.activity)
        d.see("Динамика", scroll = true)
        d.tap("Динамика")
        d.see("Сегодня · 69 кг · ⚖ весы")
        val p = session.asMaster { Api.progress("/clients/${c.id}") }.records
        // Day 1 stays 69.5; the 69.53 reading is not taken.
        assertEquals(listOf(69.0, 69.5, 70.0, 71.0), p.map { it.weightKg })
        // Unchanged days (70.0, and 69.53 against 69.5) keep their records; the changed day is replaced.
        assertEquals(before[day(2)], p[2].id)
        assertEquals(before[day(1)], p[1].id)
        // p is newest first, so index 3 is day 3, whose record was replaced.
        assertTrue(before[day(3)] != p[3].id)
        assertFalse(d.has("Новых взвешиваний нет"))
    }
}
