package com.example.myfirstapp

/** Снимок дня пользователя: время, приёмы пищи, калории и прогресс по плану. */
data class DayContext(
    val hour: Int,
    val firstName: String,
    val entriesToday: Int,
    val streak: Int,
    val weightLost: Double?,
    val total: Int,
    val remaining: Int,
    val planDone: Boolean,
    val master: String = "\u0418\u0440\u0438\u043d\u0430",
    val male: Boolean = false,
    val kcalToday: Int = 0,
    val targetKcal: Int? = null,
    val photosToday: Boolean = false,
    val foodHours: List<Int> = emptyList(),
    val mealsEaten: Set<String> = emptySet(),
) {
    // завтрак: отмечен явно или была еда с 5 до 12 часов
    val hadBreakfast: Boolean
        get() = "breakfast" in mealsEaten || foodHours.any { it in 5 until 12 }

    // обед: отмечен явно или была еда с 12 до 17 часов
    val hadLunch: Boolean
        get() = "lunch" in mealsEaten || foodHours.any { it in 12 until 17 }

    // ужин: отмечен явно или была еда с 17 часов
    val hadDinner: Boolean
        get() = "dinner" in mealsEaten || foodHours.any { it >= 17 }

    /** Превышение цели по калориям; 0, если цели нет или перебор не больше 10% цели. */
    val overTarget: Int
        get() = targetKcal?.let { target ->
            (kcalToday - target).takeIf { it > target / 10 }
        } ?: 0

    /**
     * True only when the plan is done and intake stays within 10% over the target. With target
     * 2000, 2150 kcal still counts (150 is not over 200), but 2250 does not. Without a target only
     * planDone matters.
     */
    val planDoneClean: Boolean
        get() = planDone && overTarget == 0
}
