/*
 * Robolectric UI tests of the client's plan, preferences and analyses screens, run through a
 * stubs.Device against a TestSession server. Each test seeds data through Api, either as master or
 * with asClient, then launches the app as the client. It taps and types by visible text and polls
 * the server until the change arrives. The helpers chain: press waits through see, see draws
 * frames through frame and retries through eventually, and eventually idles the device between
 * tries and gives up after eight seconds. Api.token is a single global, so asClient swaps it and
 * restores it afterwards.
 */
package com.example.myfirstapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextDecoration
import androidx.test.core.app.ApplicationProvider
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
import java.io.File

/**
 * The 400×1600 dp qualifier gives a tall window, so more of a long screen is laid out without
 * scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class ClientScreensTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own session and a freshly
     * created client.
     */
    private val session = TestSession()
    private var device: Device? = null
    /**
     * client is a pair: first holds the client record whose id is used in master calls, and second
     * is the login code passed to launchAsClient and clientToken.
     */
    private val client = session.newClient()
    private val id = client.first.id

    /**
     * The device is closed before the session it talks to; device stays null if the test never
     * launched.
     */
    @After fun tearDown() { device?.close(); session.close() }

    /**
     * Storing the device lets tearDown close it and lets eventually idle it and report its texts.
     */
    private fun launch() = session.launchAsClient(client.second).also { device = it }

    private fun <T> asClient(block: suspend () -> T): T {
        val token = session.clientToken(client.second)
        // The previous token is restored in finally, so a failing block still leaves master calls
        // with their own token.
        return runBlocking { val saved = Api.token; Api.token = token; try { block() } finally { Api.token = saved } }
    }

    /** Polls the server (or anything) until [check] gives a value. */
    private fun <T : Any> eventually(check: () -> T?): T {
        // The deadline is fixed before the first try, and check always runs at least once.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            check()?.let { return it }
            // The failure message lists the screen's texts, which shows what the UI held when the
            // wait ran out.
            if (System.currentTimeMillis() > end) error("condition not met; have: ${device?.screenTexts()}")
            device?.idle()
        }
    }

    /** Draws every window once: Compose measures and lays out (lazy items compose) when it draws. */
    private fun frame() {
        // The roots come from WindowManagerGlobal's hidden mViews list, read through reflection,
        // so dialogs and popups get drawn too, not just the activity.
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // Only the draw pass matters here, so a 1×1 bitmap is enough as a target.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // The list is copied with toList before iterating, so the loop works on a snapshot of the
        // roots.
        @Suppress("UNCHECKED_CAST")
        (g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList().forEach { it.draw(canvas) }
    }

    /** Waits until [text] is shown, drawing frames meanwhile. */
    private fun Device.see(text: String, partial: Boolean = false) = eventually { frame(); has(text, partial).takeIf { it } }

    /**
     * takeIf turns true into a value and false into null, so eventually keeps polling until the
     * text is gone.
     */
    private fun Device.unsee(text: String) = eventually { frame(); (!has(text)).takeIf { it } }

    /**
     * Waiting with see first keeps tap from running before the node exists.
     */
    private fun Device.press(text: String) { see(text); tap(text) }

    /**
     * The label is awaited by partial match, because a field's shown text can hold more than its
     * label.
     */
    private fun Device.fill(label: String, value: String) { see(label, partial = true); type(label, value) }

    /**
     * Analyses are read as master for this client's id, which gives the server's view independent
     * of the app.
     */
    private fun analyses() = session.asMaster { Api.clientAnalyses(id) }

    /**
     * One breakfast item worth 230 kcal is planned for today. The test opens it, dismisses its
     * dialog and marks it eaten, then expects a diary entry linked by planItemId and a
     * struck-through title.
     */
    @Test fun planShowsTodayOpensItemAndMarksEaten() {
        val item = session.asMaster {
            Api.addPlanItem(id, todayDay(), "breakfast", "Омлет", 150.0, "г", Nutrition(230.0, 15.0, 17.0, 2.0))
        }
        val d = launch()
        d.press("Открыть план")
        d.see("Завтрак"); d.see("150 г"); d.see("230 ккал", partial = true)
        d.press("Омлет")
        d.see("Понятно")
        d.press("Понятно"); d.unsee("Понятно")
        d.press("Съела")
        // The entry is matched by planItemId rather than by text, so it is the one created by the
        // mark-eaten action.
        val entry = eventually { runBlocking { Api.myEntries() }.firstOrNull { it.planItemId == item.id } }
        assertEquals("Омлет", entry.text)
        d.press("← Назад")
        d.see("Омлет")
        // The layout list is cleared and a frame drawn on each try, so firstOrNull reads the
        // current layout and not a stale one.
        val layout = mutableListOf<TextLayoutResult>()
        eventually {
            layout.clear(); frame()
            // GetTextLayoutResult fills the list with the node's text layout, and its style
            // carries the decoration to check.
            d.node("Омлет").config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layout)
            layout.firstOrNull()?.takeIf { it.layoutInput.style.textDecoration == TextDecoration.LineThrough }
        }
    }

    @Test fun preferencesLoadChangeAndSave() {
        // Seed: fish excluded, nut allergy, home cooking, 3 meals, born 1990. Tapping dairy adds
        // it and tapping fish removes it, so excluded must end as ["dairy"].
        asClient { Api.savePreferences(Preferences(listOf("fish"), "орехи", "home", 3, "", null, 1990)) }
        val d = launch()
        d.press("Предпочтения")
        d.see("орехи"); d.see("1990")
        d.press("Молочное"); d.press("Рыба и морепродукты")
        d.press("Заказываю готовую еду")
        d.press("4")
        d.fill("Год рождения", "1985")
        d.fill("Что ещё важно знать (необязательно)", "Работаю в ночь")
        d.press("Продолжить")
        // birthYear 1985 tells the form's save apart from the seeded preferences, which may
        // already have updatedAt set.
        val p = eventually { session.asMaster { Api.clientPreferences(id) }.takeIf { it.updatedAt != null && it.birthYear == 1985 } }
        assertEquals(listOf("dairy"), p.excluded)
        assertEquals("орехи", p.allergies)
        assertEquals("delivery", p.cooking)
        assertEquals(4, p.meals)
        assertEquals("Работаю в ночь", p.notes)
    }

    /**
     * Consent, then three saves. The impossible date 31.02.2025 is rejected with the date message
     * and nothing is stored. The value "13a" is rejected by name. Only "131,5" with 05.03.2025 is
     * stored, as 131.5 on 2025-03-05.
     */
    @Test fun analysesConsentThenValuesWithDate() {
        val d = launch()
        d.press("Анализы")
        d.press("Даю согласие на хранение анализов")
        d.fill("Гемоглобин, г/л", "131,5")
        d.fill("Дата сдачи (ДД.ММ.ГГГГ)", "31.02.2025")
        d.press("Сохранить")
        d.see("Дата — в виде ДД.ММ.ГГГГ", partial = true)
        // Checked right after the date error, this shows that the rejected save wrote no values at
        // all.
        assertTrue(analyses().items.all { it.value == null })
        d.fill("Гемоглобин, г/л", "13a")
        d.fill("Дата сдачи (ДД.ММ.ГГГГ)", "05.03.2025")
        d.press("Сохранить")
        d.see("Неверное значение: Гемоглобин")
        d.fill("Гемоглобин, г/л", "131,5")
        d.press("Сохранить")
        val hb = eventually { analyses().items.first { it.key == "hemoglobin" }.takeIf { it.value != null } }
        assertEquals(131.5, hb.value!!, 0.001)
        assertEquals("2025-03-05", hb.takenOn)
        assertTrue(analyses().consent)
    }

    /**
     * The master requests only glucose, so the form shows its field and hides hemoglobin. A
     * gallery pick uploads one photo, and deleting it empties the server's list.
     */
    @Test fun requestedOnlyAndBlankPhotoFromGallery() {
        asClient { Api.giveConsent() }
        session.asMaster { Api.setRequestedAnalyses(id, listOf("glucose")) }
        // The picked image is a real JPEG file in the app cache, handed back as a file Uri to
        // answer the gallery request.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "blank.jpg")
        file.writeBytes(Device.jpeg())
        val d = launch()
        d.press("Анализы")
        d.see("Глюкоза натощак, ммоль/л")
        assertFalse(d.has("Гемоглобин, г/л"))
        d.press("🖼 Галерея")
        d.answerGallery(Uri.fromFile(file))
        d.see("Фото бланка")
        // Counted once the photo title shows, which assumes the upload has already reached the
        // server.
        assertEquals(1, analyses().photos.size)
        d.see("Ввести значения вручную")
        d.press("Удалить")
        d.unsee("Фото бланка")
        eventually { analyses().photos.isEmpty().takeIf { it } }
    }

    /**
     * Seed: consent, glucose 5.1 on 2025-03-05, and one photo. Cancelling the revoke dialog keeps
     * consent; confirming wipes values and photos and brings the consent prompt back.
     */
    @Test fun revokeAfterConfirmWipesValuesAndPhotos() {
        asClient { Api.giveConsent(); Api.saveAnalyses("2025-03-05", mapOf("glucose" to 5.1)); Api.uploadAnalysisPhoto(Device.jpeg()) }
        val d = launch()
        d.press("Анализы")
        // The stored ISO date 2025-03-05 is expected on screen as 05.03.2025.
        d.see("05.03.2025"); d.see("5.1")
        d.press("Отозвать согласие и удалить анализы")
        d.see("Отозвать согласие?")
        d.press("Отмена"); d.unsee("Отозвать согласие?")
        // Read straight after the dialog closes, this shows that Cancel sent nothing to the
        // server.
        assertTrue(analyses().consent)
        d.press("Отозвать согласие и удалить анализы")
        d.see("Все внесённые анализы", partial = true)
        d.press("Удалить")
        d.see("Даю согласие на хранение анализов")
        val a = analyses()
        assertFalse(a.consent)
        assertTrue(a.items.all { it.value == null } && a.photos.isEmpty())
    }
}
