/*
 * Robolectric tests of the master's side: the client list, adding a client and sharing its code,
 * the studio profile, the client card's course and flags, replacing and revoking codes, and
 * viewing a client's diary, questionnaire and analyses. launch signs in as master. see draws
 * frames and scrolls down while its text is missing. press then picks a semantics click after
 * scrolling and a real tap otherwise. eventually polls for eight seconds, idling the device
 * between tries, and asClient swaps the global Api.token and restores it afterwards.
 */
package com.example.myfirstapp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Device
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MasterTest {
    private val session = TestSession()
    private var device: Device? = null

    /**
     * The device closes before the session it talks to.
     */
    @After fun tearDown() { device?.close(); session.close() }

    /**
     * Storing the device lets tearDown close it and lets eventually idle it.
     */
    private fun launch() = session.launchAsMaster().also { device = it }

    /** Draws a frame (Compose lays out on draw, which this host doesn't do by itself). */
    private fun Device.frame() = activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    /** Waits for [text], scrolling lists down to it; true when it had to scroll. */
    private fun Device.see(text: String, partial: Boolean = false): Boolean {
        // scrolled reports back to press whether any try missed the text.
        var scrolled = false
        eventually {
            // On a miss, every node offering ScrollBy is scrolled 300 px down, and scrolled
            // becomes true as soon as there is any node at all. let { null } then keeps eventually
            // polling.
            frame(); has(text, partial).takeIf { it } ?: nodes().forEach { it.config.getOrNull(SemanticsActions.ScrollBy)?.action?.invoke(0f, 300f); scrolled = true }.let { null }
        }
        return scrolled
    }

    /** A real touch; after a scroll (positions settle only on the next frames here) a click as a screen reader would. */
    private fun Device.press(text: String) {
        // After scrolling, the node's OnClick action is invoked directly, because tap positions
        // settle only on later frames. Without scrolling, a frame is drawn and a real tap is made.
        if (see(text)) { node(text).config[SemanticsActions.OnClick].action!!(); idle() } else { frame(); tap(text) }
    }

    private fun <T> asClient(code: String, block: suspend () -> T): T {
        val token = session.clientToken(code)
        // The previous token is restored in finally, so a failing block still leaves the master's
        // token in place.
        return runBlocking { val saved = Api.token; Api.token = token; try { block() } finally { Api.token = saved } }
    }

    private fun <T : Any> eventually(check: () -> T?): T {
        // The deadline is fixed before the first try, and check always runs at least once.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            check()?.let { return it }
            // The failure message lists the screen's texts.
            if (System.currentTimeMillis() > end) error("not met; have: ${device?.screenTexts()}")
            device?.idle()
        }
    }

    /**
     * The client is read back from the server as master, to check what the card saved.
     */
    private fun client(id: Int) = session.asMaster { Api.client(id) }

    /**
     * A course of 10 with one visit shows 9 of 10 left in the list.
     */
    @Test fun clientsListShowsCourseAndVisit() {
        val (c, _) = session.newClient("Анна Петрова")
        session.asMaster { Api.setCourse(c.id, 10); Api.visit(c.id) }
        val d = launch()
        d.see("Анна Петрова")
        d.see("Осталось 9 из 10", partial = true)
    }

    /**
     * Submitting with a blank name keeps the "new client" form open. Then Олег is created as male,
     * and his six-digit code is shared through a chooser wrapping ACTION_SEND. Only that one
     * client exists afterwards, and the code yields a token.
     */
    @Test fun addClientShowsCodeAndBlankNameCreatesNothing() {
        val d = launch()
        d.press("Добавить клиента"); d.press("Создать")
        d.see("Новый клиент")
        d.type("Имя", "Олег"); d.press("Мужчина"); d.press("Создать")
        d.see("Код для входа")
        val code = d.screenTexts().first { it.matches(Regex("\\d{6}")) }
        d.press("Отправить")
        // The started activity is a chooser, whose EXTRA_INTENT holds the send intent.
        val sent = shadowOf(d.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
        d.press("Готово"); d.gone("Код для входа")
        val clients = session.asMaster { Api.clients() }
        assertEquals(listOf("Олег" to true), clients.map { it.name to it.male })
        // Throws unless the shown code is a working login code.
        session.clientToken(code)
    }

    /**
     * Renaming the master in the studio profile changes the contact line the client sees on home.
     */
    @Test fun studioProfileNameReachesClientHome() {
        val (_, code) = session.newClient()
        val d = launch()
        d.press("👤 Мой профиль для клиентов")
        d.see("Елена")
        d.type("Имя мастера", "Светлана"); d.press("Сохранить")
        d.gone("Настройки студии")
        d.close()
        device = session.launchAsClient(code)
        device!!.see("Связаться: Светлана")
    }

    /**
     * Choosing 10 sessions asks before restarting the counter. A visit lowers it to 9, and
     * Отменить brings it back to 10. Cancelling the 5-session choice keeps the total at 10. The
     * two toggles turn on male and nutrition, which start off.
     */
    @Test fun clientCardCourseVisitGenderNutrition() {
        val (c, _) = session.newClient("Анна", nutrition = false)
        val d = launch()
        d.press("Анна")
        d.press("10 сеансов")
        d.see("Счётчик начнётся заново, прежний остаток обнулится.")
        d.press("Да")
        d.see("Осталось 10 из 10", partial = true)
        d.press("Сеанс прошёл"); d.see("Осталось 9 из 10", partial = true)
        d.press("Отменить"); d.see("Осталось 10 из 10", partial = true)
        d.press("5 сеансов"); d.press("Отмена")
        d.press("Мужчина"); d.press("Расчёт КБЖУ")
        eventually { client(c.id).takeIf { it.male && it.nutritionEnabled } }
        assertEquals(10, client(c.id).total)
    }

    /**
     * A new code makes the server refuse the old one with 403 and accept the new one. Deleting the
     * client then makes the earlier client token fail with 401.
     */
    @Test fun newCodeRefusesOldAndDeleteRevokesToken() {
        val (c, oldCode) = session.newClient("Анна")
        // The token is taken before the code changes, so it can be tried again after the client is
        // deleted.
        val token = session.clientToken(oldCode)
        val d = launch()
        d.press("Анна")
        d.press("Новый код для входа")
        d.see("Код для входа")
        val code = d.screenTexts().first { it.matches(Regex("\\d{6}")) }
        assertEquals(403, (runCatching { session.clientToken(oldCode) }.exceptionOrNull() as ApiException).status)
        session.clientToken(code)
        d.press("Готово")
        d.press("Удалить клиента"); d.see("Удалить клиента?"); d.press("Удалить")
        d.see("Клиенты"); d.gone("Анна")
        assertTrue(session.asMaster { Api.clients() }.none { it.id == c.id })
        // The global token is set to the deleted client's token, so myClient is called as that
        // client.
        Api.token = token
        assertEquals(401, (runCatching { runBlocking { Api.myClient() } }.exceptionOrNull() as ApiException).status)
    }

    /**
     * A food entry with a photo, added by the client, shows in the master's view of the diary with
     * its day, kcal and photo.
     */
    @Test fun clientDiaryAsTheMasterSeesIt() {
        val (_, code) = session.newClient("Анна")
        asClient(code) {
            val e = Api.addEntry("food", "Омлет", null, Nutrition(230.0, 15.0, 17.0, 2.0))
            Api.uploadPhoto(e.id, Device.jpeg())
        }
        val d = launch()
        d.press("Анна")
        d.see("Омлет", partial = true)
        d.see("Сегодня"); d.see("230 ккал", partial = true); d.see("Фото")
    }

    /**
     * The questionnaire shows the client's saved answers, and the copy button puts on the
     * clipboard exactly the text the server returns from clientBrief.
     */
    @Test fun questionnaireShownAndBriefCopied() {
        val (c, code) = session.newClient("Анна")
        asClient(code) { Api.savePreferences(Preferences(listOf("fish"), "орехи", "home", 4, "без сахара", null, 1990)) }
        val d = launch()
        d.press("Анна"); d.press("Анкета")
        d.see("Не ест: Рыба и морепродукты"); d.see("Аллергии: орехи")
        d.see("Готовка: Готовлю дома каждый день"); d.see("Приёмов пищи в день: 4"); d.see("Год рождения: 1990")
        d.press("📋 Скопировать анкету (без имени)")
        val clip = d.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is polled, because the copy lands only after the tap is handled.
        val text = eventually { clip.primaryClip?.getItemAt(0)?.text?.toString() }
        assertEquals(session.asMaster { Api.clientBrief(c.id) }, text)
    }

    /**
     * Stored hemoglobin shows as 130 г/л. "+ Базовый" requests four analyses and "Снять все"
     * clears them, both checked on the server. The photo section shows too.
     */
    @Test fun analysesShownAndRequested() {
        val (c, code) = session.newClient("Анна")
        asClient(code) { Api.giveConsent(); Api.saveAnalyses("2025-01-10", mapOf("hemoglobin" to 130.0)); Api.uploadAnalysisPhoto(Device.jpeg()) }
        val d = launch()
        d.press("Анна"); d.press("Анализы")
                d.see("130 г/л", partial = true)
        d.press("+ Базовый")
        eventually { session.asMaster { Api.clientAnalyses(c.id) }.requested.takeIf { it.size == 4 } }
        d.press("Снять все")
        eventually { session.asMaster { Api.clientAnalyses(c.id) }.requested.takeIf { it.isEmpty() } }
        d.see("Фото анализов")
    }
}
