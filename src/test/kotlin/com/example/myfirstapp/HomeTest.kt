/*
 * Robolectric tests of the client home screen: greeting and master, course counter, water and kcal
 * progress, today's plan, the contact sheet, camera photos, history deletion, undo, and launch
 * extras. Most tests seed data through Api as master and as the client, launch the app as the
 * client, and check texts through Device. One test drives CameraPhotoSaver directly against a
 * local HttpServer to check what happens when a photo upload fails. Api.baseUrl and Api.token are
 * globals that these tests set directly.
 */
package com.example.myfirstapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.Device

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    /**
     * A new session per test instance, so every test starts with a fresh server state.
     */
    private val session = TestSession()
    private var device: Device? = null

    /**
     * The device closes before the session it talks to.
     */
    @After fun tearDown() { device?.close(); session.close() }

    /**
     * Points Api at the session server and the client's token for the block, then clears the token
     * once the block returns.
     */
    private fun asClient(code: String, block: suspend () -> Unit) = runBlocking {
        Api.baseUrl = session.server.url; Api.token = session.clientToken(code); block(); Api.token = null
    }

    /**
     * The course has 10 sessions and one visit, so 9 of 10 remain. Eating the 300 kcal breakfast
     * against a 1800 target gives 300 of 1800. A weight of 82 ten days ago followed by 80 now
     * makes the −2 kg badge.
     */
    @Test fun homeShowsHeroCourseWaterKcalAndTodaysPlan() {
        val (c, code) = session.newClient("Анна Петрова")
        session.asMaster {
            Api.setCourse(c.id, 10); Api.visit(c.id)
            Api.savePlanMeta(c.id, "", 1800)
            Api.addPlanItem(c.id, todayDay(), "breakfast", "Овсянка", 200.0, "г", Nutrition(300.0, 10.0, 6.0, 50.0))
            Api.addPlanItem(c.id, todayDay(), "lunch", "Гречка", 250.0, "г", null)
            Api.saveStudio(Studio("Ольга", "+79990000000", "olga"))
        }
        asClient(code) {
            Api.addEntry("drink", "Вода", 500, Nutrition.ZERO)
            Api.markEaten(Api.myPlan().items.first { it.title == "Овсянка" }.id)
            // The scale record is dated ten days back, so it is the first weight and the badge is
            // measured from it.
            Api.importScale(listOf(java.time.LocalDate.now().minusDays(10).toString() to 82.0))
            Api.addBody("/me", 80.0, emptyMap())
        }
        val d = session.launchAsClient(code).also { device = it }
        d.node("Анна Петрова")
        d.node("Вас ведёт мастер Ольга")
        d.node("Добрый", partial = true); d.node("Анна!", partial = true)
        d.node("−2 кг")                                         // badge: the weight since the first record
        d.scrollTo("Осталось 9 из 10 сеансов")
        // Ten 250 ml glasses make the 2,5 l goal shown, and 0,5 l of it comes from the seeded
        // drink.
        d.scrollTo("💧 Вода: 0,5 из 2,5 л")                      // 80 kg × 30 ml = 2.4 l → 10 glasses
        d.scrollTo("300 из 1800 ккал")
        d.scrollTo("Гречка")
        d.tap("Овсянка")
        d.node("Понятно")                                       // the plan item's dialog
        d.tap("Понятно")
        d.scrollTo("💬 Написать Ольге")
        d.tap("💬 Написать Ольге")
        d.node("Ольга на связи"); d.node("Написать в WhatsApp"); d.node("Позвонить")
        d.tap("Написать в Телеграм")
        // The messenger button starts an activity whose data carries the studio's handle "olga".
        assertEquals("https://t.me/olga", shadowOf(d.activity).nextStartedActivity.dataString)
    }

    /**
     * A camera shot creates a food entry with a photo, which history shows and the server reports
     * through hasPhoto.
     */
    @Test fun cameraPhotoBecomesTheNewestEntry() {
        val (_, code) = session.newClient()
        val d = session.launchAsClient(code).also { device = it }
        d.node("Мария Иванова")
        d.scrollTo("Фото"); d.tap("Фото")
        d.answerCamera(Device.jpeg())
        d.scrollTo("Показать историю"); d.tap("Показать историю")
        d.node("Фото еды", partial = true); d.node("Фото")   // the entry and its picture, loaded back from the server
        asClient(code) { assertTrue(Api.myEntries().single().hasPhoto) }
    }

    /**
     * The photo saver is run directly. Its entry is created, the upload fails, and the entry must
     * be deleted again. The list and the Toast stay untouched, and error takes the server's
     * message.
     */
    @Test fun failedPhotoUploadTakesTheEmptyEntryBackAndClaimsNothing() = runBlocking {
        // A server that creates entry 7, then fails its photo upload; it records what is deleted.
        val deleted = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back when building baseUrl.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path other than creating or deleting entry 7, the photo upload included, answers
        // 500 with an error field.
        server.createContext("/") { ex ->
            val (status, body) = when (ex.requestMethod + " " + ex.requestURI.path) {
                "POST /me/entries" -> 200 to """{"id":7,"kind":"food","text":"","has_photo":false,"created_at":""}"""
                "DELETE /me/entries/7" -> 200 to "{}".also { deleted += "7" }
                else -> 500 to """{"error":"Сервер недоступен"}"""
            }
            // The body length is sent up front in the headers, so the client reads an exact-length
            // response.
            val out = body.toByteArray(); ex.sendResponseHeaders(status, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        server.start()
        // The global Api is pointed at this server, so the saver's requests reach it.
        Api.baseUrl = "http://127.0.0.1:${server.address.port}"; Api.token = "token"
        val context = ApplicationProvider.getApplicationContext<Context>()
        val shot = File(context.cacheDir, "shot.jpg").apply { writeBytes(Device.jpeg()) }
        val error = mutableStateOf<String?>(null); val entries = mutableStateOf(emptyList<Entry>())
        CameraPhotoSaver(context, Uri.fromFile(shot), {}, mutableStateOf(false), error, entries)(this)
        server.stop(0)
        // The expected order is: entries still empty, the server's error text, entry 7 deleted,
        // and no Toast shown.
        assertEquals(listOf(emptyList<Entry>(), "Сервер недоступен", listOf("7"), null),
            listOf(entries.value, error.value, deleted, ShadowToast.getTextOfLatestToast()))
    }

    /**
     * Two entries are added, and history lists the newest first. The first ✕ therefore deletes the
     * water, and only the curd remains after confirming.
     */
    @Test fun historyListsEntriesByDayAndDeletesAfterConfirm() {
        val (_, code) = session.newClient()
        asClient(code) { Api.addEntry("food", "Творог", null, Nutrition(150.0, 18.0, 5.0, 6.0)); Api.addEntry("drink", "Вода", 250, Nutrition.ZERO) }
        val d = session.launchAsClient(code).also { device = it }
        d.scrollTo("Показать историю"); d.tap("Показать историю")
        d.node("Мой дневник"); d.node("Сегодня")
        d.node("Творог", partial = true)
        d.tap(d.nodes().first { n -> "✕" in d.texts(n) })   // newest first: the water
        d.node("Удалить запись?")
        d.tap("Удалить")
        d.gone("Вода", partial = true)
        asClient(code) { assertEquals(listOf("Творог"), Api.myEntries().map { it.text }) }
    }

    /**
     * 300 ml seeded plus the 250 ml button gives 0,55 l. Undo removes the newest water and returns
     * to 0,3 l. The row's ✕ then deletes the 300 ml entry, leaving only the curd.
     */
    @Test fun homeUndoRemovesTheNewestWaterAndARowsCrossItsEntry() {
        val (_, code) = session.newClient()
        asClient(code) { Api.addEntry("food", "Творог", null, Nutrition(150.0, 18.0, 5.0, 6.0)); Api.addEntry("drink", "Вода", 300, Nutrition.ZERO) }
        val d = session.launchAsClient(code).also { device = it }
        d.scrollTo("+250 мл"); d.tap("+250 мл")
        d.scrollTo("💧 Вода: 0,55 из 2 л")
        d.tap("Отменить последнее")
        d.scrollTo("💧 Вода: 0,3 из 2 л")
        d.scrollTo("Вода · 300 мл", partial = true)
        d.tap(d.nodes().first { n -> "✕" in d.texts(n) })   // today's newest row: the 300 ml
        d.gone("Вода · 300 мл", partial = true)
        asClient(code) { assertEquals(listOf("Творог"), Api.myEntries().map { it.text }) }
    }

    /**
     * The "open" extra runs only after the client has loaded. "photo" on launch starts the camera,
     * and "weight" on a new intent opens the weight dialog. No pending action is left over after
     * either.
     */
    @Test fun openExtraRunsOnceTheClientIsLoaded() {
        val (_, code) = session.newClient()
        // The session is stored before launch, so the activity starts signed in and can act on its
        // extra.
        session.signIn("client", session.clientToken(code))
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", "photo")
        val d = Device().launch(intent).also { device = it }
        d.node("Мария Иванова")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(d.activity).nextStartedActivityForResult.intent.action)
        // newIntent delivers a second extra to the running activity, and idle lets it be handled.
        d.controller.newIntent(Intent().putExtra("open", "weight")); d.idle()
        d.node("Запись на сегодня")                             // the weight dialog
        assertTrue(AppActions.pending == null)
    }
}
