// Stand-in for the studio's server: JSON helpers, plan text export/import and the questionnaire brief
// (stubs/, not part of the app).
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** An answer other than 200: becomes {"error": message} with this status. */
internal class HttpError(val status: Int, message: String) : Exception(message)

internal fun reject(status: Int, message: String): Nothing = throw HttpError(status, message)

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

/** Now as the app's formatVisit reads it: "2025-01-31T09:05:00.000Z". */
internal fun nowIso(): String = ISO.format(Instant.now())

// --- Readers that behave the same on Android's org.json and Maven Central's (NULL and absent mean null). ---

internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else opt(k).toString()

internal fun JSONObject.num(k: String): Double? {
    if (isNull(k)) return null
    val v = opt(k)
    val d = if (v is Number) v.toDouble() else v.toString().trim().replace(',', '.').toDoubleOrNull()
    if (d == null || d.isNaN() || d.isInfinite()) reject(400, "Неверное число в поле «$k»")
    return d
}

internal fun JSONObject.int(k: String): Int? = num(k)?.let {
    if (it % 1.0 != 0.0) reject(400, "В поле «$k» нужно целое число")
    it.toInt()
}

internal fun JSONObject.bool(k: String): Boolean? = when (val v = if (isNull(k)) null else opt(k)) {
    null -> null
    is Boolean -> v
    else -> v.toString().toBooleanStrictOrNull() ?: reject(400, "В поле «$k» нужно true или false")
}

internal fun JSONObject.putN(k: String, v: Any?): JSONObject = put(k, v ?: JSONObject.NULL)

internal fun JSONObject.copy() = JSONObject(toString())

internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

internal fun JSONArray.strs(): List<String> = List(length()) { get(it).toString() }

/** Writes kcal/protein/fat/carbs from src into dst: all null without kcal, otherwise missing ones as 0. */
internal fun putNutrition(dst: JSONObject, src: JSONObject): JSONObject {
    val kcal = src.num("kcal")
    for (k in listOf("kcal", "protein", "fat", "carbs")) {
        val v = if (kcal == null) null else src.num(k) ?: 0.0
        if (v != null && v < 0) reject(400, "Значение «$k» не может быть отрицательным")
        dst.putN(k, v)
    }
    return dst
}

// --- Plan as text: "ПН" headers, "Завтрак: Омлет, 150 г, 230 ккал" lines, "ВТ = ПН" copies. ---

internal val DAYS = listOf("ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
private val DAY_NAMES = listOf("понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье")
private val KCAL = Regex("""(\d+(?:[.,]\d+)?)\s*ккал\.?""")
private val AMOUNT = Regex("""(\d+(?:[.,]\d+)?)\s*(г|гр|кг|мл|л|шт)\.?""")

/** 1..7 for "ПН"/"пн"/"Понедельник" (a trailing ':' allowed), else null. */
internal fun dayNumber(s: String): Int? {
    val t = s.trim().trimEnd(':', '.').trim().lowercase()
    val i = DAYS.indexOfFirst { it.lowercase() == t }.takeIf { it >= 0 } ?: DAY_NAMES.indexOf(t)
    return if (i >= 0) i + 1 else null
}

private fun fmt(d: Double) = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

/** The plan's items (already in day/meal order) as text the import reads back; identical days become "ВТ = ПН". */
internal fun planToText(items: List<JSONObject>, mealNames: Map<String, String>): String {
    val lines = (1..7).associateWith { d ->
        items.filter { it.getInt("day") == d }.map { i ->
            val amount = i.num("amount")?.let { ", ${fmt(it)} ${i.str("unit") ?: "г"}" }.orEmpty()
            val kcal = i.num("kcal")?.let { ", ${Math.round(it)} ккал" }.orEmpty()
            "${mealNames[i.getString("meal")] ?: i.getString("meal")}: ${i.getString("title")}$amount$kcal"
        }
    }
    return (1..7).filter { lines[it]!!.isNotEmpty() }.joinToString("\n\n") { d ->
        val same = (1 until d).firstOrNull { lines[it] == lines[d] }
        if (same != null) "${DAYS[d - 1]} = ${DAYS[same - 1]}" else (listOf(DAYS[d - 1]) + lines[d]!!).joinToString("\n")
    }
}

internal class PlanParse(val items: List<JSONObject>, val errors: List<JSONObject>)

/** Parses the import text; meals are (key, name) pairs from the catalog. Items carry day/meal/title/amount/unit/kcal. */
internal fun parsePlanText(text: String, meals: List<Pair<String, String>>): PlanParse {
    val items = mutableListOf<JSONObject>()
    val errors = mutableListOf<JSONObject>()
    val copies = mutableListOf<Triple<Int, Int, Int>>()   // line, to, from
    fun err(line: Int, msg: String) { errors += JSONObject().put("line", line).put("message", msg) }
    var day: Int? = null
    text.lines().forEachIndexed { i, raw ->
        val n = i + 1
        val line = raw.trim()
        if (line.isEmpty()) return@forEachIndexed
        if (line.contains('=')) {
            val (to, from) = line.split('=', limit = 2).map { dayNumber(it) }
            if (to == null || from == null) err(n, "Не понял копирование дня: пишите так: «ВТ = ПН»")
            else { copies += Triple(n, to, from); day = to }
            return@forEachIndexed
        }
        dayNumber(line)?.let { day = it; return@forEachIndexed }
        val colon = line.indexOf(':')
        if (colon < 0) return@forEachIndexed err(n, "Не понял строку «$line»: нужен день (ПН…ВС) или «Приём: блюдо, 150 г, 230 ккал»")
        val d = day ?: return@forEachIndexed err(n, "Сначала укажите день недели (ПН…ВС) отдельной строкой")
        val mealName = line.substring(0, colon).trim()
        val meal = meals.firstOrNull { it.second.equals(mealName, true) || it.first.equals(mealName, true) }?.first
            ?: return@forEachIndexed err(n, "Неизвестный приём пищи «$mealName»: можно ${meals.joinToString(", ") { it.second }}")
        val parts = line.substring(colon + 1).split(',').map { it.trim() }.toMutableList()
        var kcal: Double? = null
        var amount: Double? = null
        var unit: String? = null
        while (parts.size > 1) {
            val p = parts.last().lowercase()
            val k = KCAL.matchEntire(p)
            val a = AMOUNT.matchEntire(p)
            if (k != null && kcal == null) kcal = k.groupValues[1].replace(',', '.').toDouble()
            else if (a != null && amount == null) { amount = a.groupValues[1].replace(',', '.').toDouble(); unit = a.groupValues[2] }
            else break
            parts.removeAt(parts.lastIndex)
        }
        val last = parts.last()
        if (parts.size > 1 && ("ккал" in last.lowercase() || last.toDoubleOrNull() != null))
            return@forEachIndexed err(n, "Не понял «$last»: пишите количество как «150 г», калории как «230 ккал»")
        val title = parts.joinToString(", ")
        if (title.isEmpty()) return@forEachIndexed err(n, "Не указано блюдо")
        items += JSONObject().put("day", d).put("meal", meal).put("title", title)
            .putN("amount", amount).putN("unit", unit).putN("kcal", kcal)
    }
    for ((n, to, from) in copies) {
        val src = items.filter { it.getInt("day") == from }
        if (src.isEmpty()) err(n, "В дне ${DAYS[from - 1]} нет блюд — нечего копировать")
        else if (to != from) items += src.map { it.copy().put("day", to) }
    }
    if (items.isEmpty() && errors.isEmpty()) err(0, "В тексте нет ни одного блюда")
    return PlanParse(items.sortedBy { it.getInt("day") }, errors.sortedBy { it.getInt("line") })
}

// --- The questionnaire brief the master copies (no client name in it). ---

internal fun briefText(gender: String, prefs: JSONObject?, catalog: JSONObject): String {
    fun name(list: String, key: String) =
        catalog.getJSONArray(list).objects().firstOrNull { it.getString("key") == key }?.getString("name") ?: key
    val out = mutableListOf("Анкета клиента", "Пол: " + if (gender == "m") "мужской" else "женский")
    if (prefs == null) return (out + "Анкета ещё не заполнена.").joinToString("\n")
    val year = prefs.int("birth_year")
    out += "Год рождения: " + (year?.let { "$it, возраст: ${LocalDate.now().year - it}" } ?: "не указан")
    val excluded = prefs.getJSONArray("excluded").strs().map { name("food_groups", it) }
    out += "Не ест: " + excluded.joinToString(", ").ifEmpty { "ограничений нет" }
    out += "Аллергии и непереносимость: " + prefs.getString("allergies").ifBlank { "нет" }
    out += "Готовка: " + (prefs.str("cooking")?.let { name("cooking", it) } ?: "не указано")
    out += "Приёмов пищи в день: " + (prefs.int("meals")?.takeIf { it > 0 }?.toString() ?: "не указано")
    prefs.getString("notes").takeIf { it.isNotBlank() }?.let { out += "Заметки: $it" }
    return out.joinToString("\n")
}
