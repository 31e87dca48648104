/*
 * Plain JUnit tests with no Android runner. day builds a DayContext with defaults of 10 o'clock,
 * one entry, photos on and no target, so each assertion changes only the fields it checks.
 */
package com.example.myfirstapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The home's rules that can break unseen: litres, the day's meals and calories, the message of the day, the streak. */
class RulesTest {
    /**
     * The constructor arguments not exposed here stay fixed at 0, null and false.
     */
    private fun day(hour: Int = 10, entries: Int = 1, total: Int = 10, remaining: Int = 5, planDone: Boolean = false,
                    kcal: Int = 0, target: Int? = null, photos: Boolean = true, foodHours: List<Int> = emptyList(),
                    meals: Set<String> = emptySet()) =
        DayContext(hour, "Анна", entries, 0, null, total, remaining, planDone, "Ольга", false, kcal, target, photos, foodHours, meals)

    @Test fun litersTrimZerosAndUseAComma() {
        // Whole litres drop the decimals; fractions keep up to two digits after a comma, so 1250
        // ml gives 1,25.
        assertEquals(listOf("0", "2", "1,5", "1,25", "0,75"), listOf(0, 2000, 1500, 1250, 750).map { liters(it) })
    }

    @Test fun mealsCountByMarkOrByTheHourOfFood() {
        // Food at 11 counts as breakfast but food at 12 does not; it is lunch. Food at 16 is not
        // dinner, while a dinner mark counts regardless of hours.
        assertTrue(day(foodHours = listOf(11)).hadBreakfast)
        assertFalse(day(foodHours = listOf(12)).hadBreakfast)
        assertTrue(day(foodHours = listOf(12)).hadLunch)
        assertTrue(day(meals = setOf("dinner")).hadDinner)
        assertFalse(day(foodHours = listOf(16)).hadDinner)
    }

    @Test fun overTargetCountsOnlyPastTenPercent() {
        // 2200 against 2000 is exactly 10% over and gives 0. 2201 passes the limit, and the whole
        // 201 counts, not only the part past 10%.
        assertEquals(0, day(kcal = 2200, target = 2000).overTarget)
        assertEquals(201, day(kcal = 2201, target = 2000).overTarget)
        assertEquals(0, day(kcal = 5000, target = null).overTarget)
        // A finished plan counts as clean only within that same 10%: 2150 passes, 2250 does not.
        assertTrue(day(planDone = true, kcal = 2150, target = 2000).planDoneClean)
        assertFalse(day(planDone = true, kcal = 2250, target = 2000).planDoneClean)
    }

    @Test fun messageOfTheDayFollowsItsPriorities() {
        // A finished course wins even over calories. Then come overage with plan done, the photo
        // reminder, plain praise, and the time-of-day prompts.
        assertTrue(dailyMessage(day(remaining = 0, kcal = 3000, target = 2000)).startsWith("Курс завершён"))
        assertTrue(dailyMessage(day(kcal = 2500, target = 2000, planDone = true)).startsWith("Сегодня вышло на 500 ккал"))
        assertTrue(dailyMessage(day(planDone = true, photos = false)).contains("Ольге так"))
        assertEquals("Весь план на сегодня выполнен — так держать! ✨", dailyMessage(day(planDone = true)))
        assertTrue(dailyMessage(day(hour = 13, entries = 0)).startsWith("Сфотографируйте, что ели сегодня"))
        assertTrue(dailyMessage(day(hour = 9)).startsWith("Не забудьте позавтракать"))
        assertTrue(dailyMessage(day(hour = 13, foodHours = listOf(9))).startsWith("Пора пообедать"))
        assertTrue(dailyMessage(day(hour = 19, foodHours = listOf(9, 13))).startsWith("Время ужина"))
    }

    @Test fun streakCountsDaysInARowUpToTodayOrYesterday() {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Entries are timestamped daysAgo × 24 h back in UTC ISO form, with the id equal to
        // daysAgo.
        fun entry(daysAgo: Int) = Entry(daysAgo, "food", "", null, null, false, iso.format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L)))
        assertEquals(0, diaryStreak(emptyList()))
        // The missing day 3 stops the run at 3.
        assertEquals(3, diaryStreak(listOf(entry(0), entry(1), entry(2), entry(4))))
        assertEquals(2, diaryStreak(listOf(entry(1), entry(2))))           // today not logged yet: the run still counts
        // A run ending two days ago no longer counts.
        assertEquals(0, diaryStreak(listOf(entry(2), entry(3))))
    }
}
