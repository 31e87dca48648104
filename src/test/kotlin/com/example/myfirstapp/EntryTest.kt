/*
 * Robolectric tests of adding diary entries (catalog food with a gallery photo, an own product, a
 * shop product found by barcode, and a drink), plus one pure check of portionNutrition. Each UI
 * test launches the app as the client and steps through the entry sheet by visible text. It then
 * reads what was stored as master through entries(), where single() also asserts that exactly one
 * entry was saved.
 */
package com.example.myfirstapp

import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Device
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntryTest {
    private val session = TestSession()
    private val client = session.newClient()
    private var device: Device? = null

    /**
     * The device closes before the session, and only if a test launched one.
     */
    @After
    fun tearDown() {
        device?.close()
        session.close()
    }

    /**
     * Entries are read as master for the client's id, so the check does not depend on the app's
     * own token.
     */
    private fun entries() = session.asMaster { Api.clientEntries(client.first.id) }

    @Test
    fun foodFromGroupWithGalleryPhotoShowsInTotals() {
        val d = session.launchAsClient(client.second).also { device = it }
        d.scrollTo("Запись")
        d.tap("Запись")
        d.tap("Молочное")
        d.tap("Творог 5%")
        d.type("Количество, г", "200")
        d.node("242 ккал · Б 34 · Ж 10 · У 3.6")
        // A real JPEG in the activity's cache answers the gallery request as a file Uri.
        val file = File(d.activity.cacheDir, "picked.jpg").apply { writeBytes(Device.jpeg()) }
        d.tap("🖼 Галерея")
        d.answerGallery(Uri.fromFile(file))
        d.node("Фото")
        d.tap("Сохранить")
        // gone waits until the entry sheet has closed, which happens after the save.
        d.gone("Запись в дневник")
        d.scrollTo("Съедено")
        d.node("242 ккал")
        val e = entries().single()
        assertEquals("Творог 5%", e.text)
        assertEquals(242.0, e.nutrition!!.kcal, 0.01)
        assertTrue(e.hasPhoto)
    }

    @Test
    fun ownFoodThenShopBarcode() {
        val d = session.launchAsClient(client.second).also { device = it }
        d.scrollTo("Запись")
        d.tap("Запись")
        d.tap("Мои")
        d.tap("+ Свой продукт")
        d.type("Название", "Сырники мамины")
        d.tap("Молочное")
        d.type("Порция, г", "150")
        d.type("Ккал на порцию", "300")
        d.tap("Добавить")
        d.gone("Свой продукт")
        d.node("300 ккал", partial = true)
        d.node("Сырники мамины")
        d.tap("Выбрать другое")
        d.tap("Мои")
        // The own product now appears in the "Мои" list with its portion and energy.
        d.node("150 г: 300 ккал", partial = true)
        d.tap("Магазин")
        d.type("Название или штрих-код", "4600000000019")
        d.tap("Найти")
        d.tap("Творог 9% «Деревенский»")
        d.tap("Сохранить")
        d.gone("Запись в дневник")
        val e = entries().single()
        assertEquals("Творог 9% «Деревенский»", e.text)
        assertEquals(159.0, e.nutrition!!.kcal, 0.01)
    }

    @Test
    fun drinkWithVolume() {
        val d = session.launchAsClient(client.second).also { device = it }
        d.scrollTo("+ стакан 250 мл"); d.tap("+ стакан 250 мл")
        d.type("Объём, мл", "300")
        d.tap("Сохранить")
        d.scrollTo("💧 Вода: 0,3 из 2 л")
        val e = entries().single()
        assertEquals("drink" to 300, e.kind to e.volumeMl)
    }

    @Test
    fun amountScalesPortion() {
        val food = Food(1, "Кефир", null, "dairy", 200.0, "мл", Nutrition(80.0, 6.0, 2.0, 8.0), "studio")
        assertEquals(Nutrition(120.0, 9.0, 3.0, 12.0), portionNutrition(food, 300.0))
        assertEquals(food.nutrition, portionNutrition(food, null))
    }
}
