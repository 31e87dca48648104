/*
 * Drives the master's meal-plan editor in a Robolectric-launched app against the stub server of a
 * TestSession, then checks through Api what the server stored. Each test seeds data as the master
 * with asMaster, opens the editor with openEditor, acts on the UI by visible text, and compares
 * plan() afterwards. JUnit builds a new instance for each test, so the session and its client are
 * new every time. tearDown closes the Device only if openEditor ran, then closes the session.
 */
package com.example.myfirstapp

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Device

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlanEditorTest {
    private val session = TestSession()
    /**
     * Built in the field initializer, so every test has exactly one client with the name
     * openEditor taps. first is the Client record and second its login code.
     */
    private val client = session.newClient("Ольга Петрова")
    private val id = client.first.id
    /**
     * lateinit because only openEditor assigns it. tearDown checks isInitialized, so a test that
     * never opens the editor does not throw.
     */
    private lateinit var d: Device

    @After
    fun tearDown() {
        if (::d.isInitialized) d.close()
        session.close()
    }

    /**
     * It ends by looking up the add button, so callers act only once the editor shows it.
     */
    private fun openEditor(): Device {
        d = session.launchAsMaster()
        d.tap("Ольга Петрова")
        d.scrollTo("План питания")
        d.tap("План питания")
        d.node("+ Добавить")
        return d
    }

    /**
     * Polls check, calling idle on the Device between attempts, and fails after 8000 ms of
     * wall-clock time. Inside the loop, check(cond) { ... } is the standard-library check, not
     * this parameter, because the parameter takes no arguments.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!check()) { check(System.currentTimeMillis() < end) { "timed out" }; d.idle() }
    }

    /**
     * Reads the plan straight from the server as the master, independent of what the screen shows.
     */
    private fun plan() = session.asMaster { Api.clientPlan(id) }

    /**
     * Puts one 150 g breakfast item on day 1, so the copy and clipboard tests start with a
     * non-empty Monday.
     */
    private fun seed(title: String) = session.asMaster { Api.addPlanItem(id, 1, "breakfast", title, 150.0, "г", null) }

    @Test
    fun addItemFromPickerThenDelete() {
        openEditor()
        d.tap("+ Добавить")
        d.tap("Обед")
        d.tap("Мясо и птица")
        d.tap("Куриная грудка отварная")
        d.type("Количество", "150")
        // The preview is checked before adding. The stored kcal asserted below is 205.5, so the
        // screen shows it rounded to 206.
        d.node("206 ккал · Б 45 · Ж 2.7 · У 0.8")
        d.tap("Добавить")
        d.node("Куриная грудка отварная, 150 г")
        val item = plan().items.single()
        // Picking the Обед section stores meal "lunch" on day 1 with the typed 150.0.
        assertEquals(listOf(1, "lunch", 150.0), listOf(item.day, item.meal, item.amount))
        assertEquals(205.5, item.nutrition!!.kcal, 0.01)
        // After ✕, both the row and the server item must be gone.
        d.tap("✕")
        d.gone("Куриная грудка отварная, 150 г")
        assertEquals(emptyList<PlanItem>(), plan().items)
    }

    @Test
    fun copyDayToChosenAndAllDays() {
        seed("Омлет")
        openEditor()
        d.tap("Скопировать")
        d.tap("СР")
        d.tap("Скопировать")
        d.gone("Скопировать ПН на дни")
        // Choosing only СР copies Monday's item to day 3, giving days [1, 3].
        assertEquals(listOf(1, 3), plan().items.map { it.day })
        d.tap("Скопировать")
        d.tap("Все дни")
        d.gone("Скопировать ПН на дни")
        // "Все дни" must yield exactly one item per day 1..7, so the day 3 copy made earlier is
        // not duplicated.
        assertEquals((1..7).toList(), plan().items.map { it.day })
        d.tap("ВС")
        d.node("Омлет, 150 г")
    }

    @Test
    fun saveNoteAndTargetThatIsNotANumber() {
        // Starts from a stored target of 2000 and an empty note, so the test can see the target
        // cleared.
        session.asMaster { Api.savePlanMeta(id, "", 2000) }
        openEditor()
        d.scrollTo("Комментарий для клиента")
        d.type("Комментарий для клиента", "Больше воды")
        d.type("Ориентир, ккал/день", "около 1800")
        d.tap("Сохранить")
        d.gone("около 1800")
        val p = plan()
        assertEquals("Больше воды", p.note)
        // Non-numeric target text is saved as null rather than leaving 2000 in place.
        assertNull(p.targetKcal)
    }

    @Test
    fun importTextCheckThenApply() {
        openEditor()
        d.scrollTo("📥 Загрузить план текстом")
        d.tap("📥 Загрузить план текстом")
        val sample = "ПН\nЗавтрак: Омлет, 150 г, 230 ккал\nОбед: Гречка с курицей, 300 г\n\nВТ = ПН"
        // type finds a field by a text it currently shows, so the field is found here by the
        // sample and, later, by the previous input.
        d.type(sample, "ПН\nЗавтрак: Омлет, 150 г\nПолдник: Яблоко")
        d.tap("Проверить")
        // An unknown meal name fails the check, and the server plan stays empty: checking alone
        // writes nothing.
        d.node("Неизвестный приём пищи", partial = true)
        assertEquals(emptyList<PlanItem>(), plan().items)
        d.type("ПН\nЗавтрак: Омлет, 150 г\nПолдник: Яблоко", sample)
        d.tap("Проверить")
        // Two Monday dishes plus "ВТ = ПН" copying them give 4 dishes over 2 days. Still nothing
        // is stored until Загрузить.
        d.node("Блюд: 4, дней: 2 — можно загружать")
        assertEquals(emptyList<PlanItem>(), plan().items)
        d.tap("Загрузить")
        d.gone("Вставьте план")
        d.node("Гречка с курицей, 300 г")
        val token = session.clientToken(client.second)
        // Reads the plan as the client by swapping Api.token around myPlan and restoring it in
        // finally, so later master calls keep their token.
        val mine = runBlocking { val saved = Api.token; Api.token = token; try { Api.myPlan() } finally { Api.token = saved } }
        // Monday's two dishes come first, then Tuesday's copies in the same order.
        assertEquals(listOf("Омлет", "Гречка с курицей", "Омлет", "Гречка с курицей"), mine.items.map { it.title })
    }

    @Test
    fun importCheckRemembersTheTextItSent() = runBlocking {
        // importPlanAndApply calls Api directly, so the master token must be set here. close()
        // clears it afterwards.
        Api.token = session.masterToken
        val text = mutableStateOf("ПН\nЗавтрак: Омлет, 150 г")
        val checked = mutableStateOf<String?>(null)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Calls the import routine without the UI. Besides text, id and checked, it gets fresh
        // states and empty lambdas.
        val check = launch { importPlanAndApply({}, mutableStateOf(false), mutableStateOf(null), id, false, text, context, mutableStateOf(null), checked) {} }
        yield()                                     // the check is on its way
        text.value = "ПН\nПолдник: Яблоко"          // edited meanwhile: not what was checked
        // The edit above lands after the check has taken its text, so checked must hold the text
        // that was sent, not the edited one.
        check.join()
        assertEquals("ПН\nЗавтрак: Омлет, 150 г", checked.value)
    }

    @Test
    fun copyPlanTextAndBrief() {
        seed("Омлет")
        openEditor()
        val clipboard = d.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        d.scrollTo("📋 Скопировать анкету (без имени)")
        // The safe calls give null while nothing has been copied yet.
        fun copied() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
        // The expected text comes from the server, so the copy must match Api.planText exactly.
        val text = session.asMaster { Api.planText(id) }
        d.tap("📤 Скопировать текущий план текстом")
        // The clipboard may be filled after the tap returns, so the test polls until it holds the
        // text.
        waitUntil { copied() == text }
        val brief = session.asMaster { Api.clientBrief(id) }
        d.tap("📋 Скопировать анкету (без имени)")
        waitUntil { copied() == brief }
    }
}
