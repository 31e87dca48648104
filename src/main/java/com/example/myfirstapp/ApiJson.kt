/*
 * Converts JSON from the API into the app's model types and writes nutrition back to JSON. It also
 * wraps API calls with error callbacks and formats numbers, dates and gendered text for display.
 * Required keys are read with getX, which throws JSONException when the key is absent, so one
 * missing field fails the whole conversion. Optional keys go through isNull or optX checks with
 * defaults. formatVisit turns UTC timestamps into local "dd.MM.yyyy HH:mm" text, dayOf keeps its
 * date part, and dayLabel compares that date with today's and yesterday's dates in the same
 * pattern.
 */
package com.example.myfirstapp

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list order sets the order of measure lookups in toProgress, and each key is read from the
 * record as "<key>_cm".
 */
val MEASURES = listOf(
    Option("chest", "Грудь"),
    Option("waist", "Талия"),
    Option("belly", "Живот (по пупку)"),
    Option("hips", "Бёдра (ягодицы)"),
    Option("thigh", "Бедро"),
    Option("arm", "Рука (плечо)"),
)

/**
 * Every field falls back to a default when its key is missing, so this never throws on absent
 * keys.
 */
internal fun JSONObject.toStudio() = Studio(
    masterName = optString("master_name", "Анна"),
    phone = optString("phone", ""),
    telegram = optString("telegram", ""),
)

/**
 * Missing boolean keys give false, and a missing gender gives "f", which byGender treats as the
 * non-male text.
 */
internal fun JSONObject.toClient() = Client(
    id = getInt("id"),
    name = getString("name"),
    total = getInt("sub_total"),
    used = getInt("sub_used"),
    remaining = getInt("remaining"),
    lastVisit = if (isNull("last_visit")) null else getString("last_visit"),
    codeUsed = optBoolean("code_used"),
    nutritionEnabled = optBoolean("nutrition_enabled"),
    healthConsent = optBoolean("health_consent"),
    gender = optString("gender", "f"),
)

/**
 * In org.json, isNull is true both for an absent key and for JSON null, so either case yields null
 * here.
 */
private fun JSONObject.strOrNull(key: String): String? =
    if (isNull(key)) null else getString(key)

internal fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
internal fun JSONArray.options(): List<Option> = List(length()) {
    val o = getJSONObject(it); Option(o.getString("key"), o.getString("name"))
}

/**
 * The keys excluded, allergies and notes are required and throw when absent, while cooking, meals,
 * updated_at and birth_year may be missing or null.
 */
internal fun JSONObject.toPreferences() = Preferences(
    excluded = getJSONArray("excluded").strings(),
    allergies = getString("allergies"),
    cooking = strOrNull("cooking"),
    meals = if (isNull("meals")) null else getInt("meals"),
    notes = getString("notes"),
    updatedAt = strOrNull("updated_at"),
    birthYear = if (has("birth_year") && !isNull("birth_year")) getInt("birth_year") else null,
)

/**
 * The items array is required, but missing photos or requested arrays become empty lists rather
 * than errors.
 */
internal fun JSONObject.toAnalyses(): Analyses {
    val items = getJSONArray("items")
    val photos = optJSONArray("photos")
    return Analyses(
        consent = getBoolean("consent"),
        items = List(items.length()) {
            val o = items.getJSONObject(it)
            // A value that is absent or null stays null instead of 0, so an unmeasured item
            // differs from a zero reading.
            AnalysisItem(
                key = o.getString("key"), name = o.getString("name"), unit = o.getString("unit"),
                value = if (o.isNull("value")) null else o.getDouble("value"),
                takenOn = o.strOrNull("taken_on"), requested = o.optBoolean("requested", false),
            )
        },
        photos = photos?.let { p -> List(p.length()) { p.getJSONObject(it).getInt("id") } }.orEmpty(),
        requested = optJSONArray("requested")?.strings().orEmpty(),
    )
}

internal fun JSONObject.toPlanItem() = PlanItem(
    id = getInt("id"),
    day = getInt("day"),
    meal = getString("meal"),
    title = getString("title"),
    amount = if (isNull("amount")) null else getDouble("amount"),
    unit = strOrNull("unit"),
    nutrition = if (!isNull("kcal")) Nutrition(
        getDouble("kcal"), optDouble("protein", 0.0), optDouble("fat", 0.0), optDouble("carbs", 0.0)
    ) else null,
    recipe = optString("recipe", ""),
)

internal fun JSONObject.toPlan(): Plan {
    val items = getJSONArray("items")
    return Plan(
        note = getString("note"),
        targetKcal = if (isNull("target_kcal")) null else getInt("target_kcal"),
        items = List(items.length()) { items.getJSONObject(it).toPlanItem() },
    )
}

internal fun JSONObject.toProgress(): Progress {
    val arr = getJSONArray("records")
    val heightCm = if (isNull("height_cm")) null else getDouble("height_cm")
    return Progress(
        heightCm = heightCm,
        records = List(arr.length()) {
            val r = arr.getJSONObject(it)
            BodyRecord(
                id = r.getInt("id"),
                date = r.getString("date"),
                weightKg = if (r.isNull("weight_kg")) null else r.getDouble("weight_kg"),
                measures = MEASURES.mapNotNull { m ->
                    val k = "${m.key}_cm"
                    // Only measures with a present, non-null value enter the map: a record with
                    // just "waist_cm": 70 gives {"waist" to 70.0}.
                    if (r.has(k) && !r.isNull(k)) m.key to r.getDouble(k) else null
                }.toMap(),
                source = r.getString("source"),
            )
        },
    )
}

/**
 * A null n leaves the object unchanged. Otherwise all four values are rounded to 0.1 before
 * writing, and the receiver is returned so the call can be chained.
 */
internal fun JSONObject.putNutrition(n: Nutrition?): JSONObject {
    if (n != null) {
        put("kcal", round1(n.kcal)).put("protein", round1(n.protein))
            .put("fat", round1(n.fat)).put("carbs", round1(n.carbs))
    }
    return this
}

internal fun JSONObject.toEntry() = Entry(
    id = getInt("id"),
    kind = getString("kind"),
    text = getString("text"),
    volumeMl = if (isNull("volume_ml")) null else getInt("volume_ml"),
    nutrition = if (!isNull("kcal")) Nutrition(
        getDouble("kcal"), optDouble("protein", 0.0), optDouble("fat", 0.0), optDouble("carbs", 0.0)
    ) else null,
    hasPhoto = getBoolean("has_photo"),
    createdAt = getString("created_at"),
    planItemId = if (has("plan_item_id") && !isNull("plan_item_id")) getInt("plan_item_id") else null,
)

/**
 * One malformed element throws and fails the whole list.
 */
internal fun JSONArray.entries(): List<Entry> = List(length()) { getJSONObject(it).toEntry() }

/**
 * Unlike toEntry and toPlanItem, this requires all four nutrition keys, and it throws if any is
 * missing.
 */
internal fun JSONObject.toFood() = Food(
    id = if (isNull("id")) null else getInt("id"),
    name = getString("name"),
    cafe = if (isNull("cafe")) null else getString("cafe"),
    category = getString("category"),
    portion = getDouble("portion"),
    unit = getString("unit"),
    nutrition = Nutrition(getDouble("kcal"), getDouble("protein"), getDouble("fat"), getDouble("carbs")),
    source = getString("source"),
    tags = optJSONArray("tags")?.strings().orEmpty(),
)

internal fun JSONArray.foods(): List<Food> = List(length()) { getJSONObject(it).toFood() }

/** URL-encode path/query value. */
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/** Выполняет запрос API: при 401 с токеном вызывает onUnauthorized,
 *  при остальных ошибках API — onError с текстом ошибки. */
suspend fun <T> safe(
    onUnauthorized: () -> Unit,
    onError: (String) -> Unit,
    block: suspend () -> T?
): T? = try {
    // Only ApiException is caught, so any other exception from block reaches the caller.
    block()
} catch (e: ApiException) {
    // 401 при наличии токена — сессия недействительна; иначе показываем текст ошибки.
    if (e.status == 401 && Api.token != null) onUnauthorized()
    else onError(e.message ?: "Ошибка")
    // Both error paths return null, which callers cannot tell apart from a block that itself
    // returned null.
    null
}

/** Округление до 0.1. */
fun round1(v: Double) = Math.round(v * 10.0) / 10.0

/**
 * The JVM name keeps this extension from clashing with round1(Double), since both would compile to
 * a static round1(double) in the same file class.
 */
@JvmName("round1Of")
fun Double.round1() = round1(this)

/** Граммы красиво: «47», а не «47.0»; «1.5» оставляем как есть. */
private fun formatGrams(d: Double): String =
    if (d >= 10) "${Math.round(d)}" else round1(d).toString().removeSuffix(".0")

/** «312 ккал · Б 12 · Ж 8 · У 54» — компактная строка КБЖУ. */
fun formatNutrition(n: Nutrition) =
    "${Math.round(n.kcal)} ккал · Б ${formatGrams(n.protein)} · Ж ${formatGrams(n.fat)} · У ${formatGrams(n.carbs)}"

/** «26.06.2026» из метки «26.06.2026 14:30». */
fun dayOf(iso: String) = formatVisit(iso).substringBefore(' ')

/** Подпись дня по локальной дате устройства: Сегодня / Вчера / дата. */
fun dayLabel(day: String): String {
    val fmt = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    val today = fmt.format(Date())
    // Yesterday is taken as exactly 86,400,000 ms before now and formatted in the same pattern, so
    // day must be "dd.MM.yyyy" text such as dayOf produces.
    val yesterday = fmt.format(Date(System.currentTimeMillis() - 86_400_000))
    return when (day) { today -> "Сегодня"; yesterday -> "Вчера"; else -> day }
}

/** Parses ISO instant (…Z) and renders it in the device's local timezone. */
fun formatVisit(iso: String?): String {
    // A null timestamp renders as a dash.
    if (iso == null) return "—"
    return try {
        // The pattern needs milliseconds and a literal Z. A value without milliseconds fails to
        // parse and is returned unchanged.
        val ms = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(iso)
        // The output formatter uses the device's default time zone, so the UTC instant is shown in
        // local time.
        if (ms != null) SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(ms) else iso
    } catch (_: Exception) {
        // Any parse failure falls back to the raw input string instead of throwing.
        iso
    }
}

/** Выбирает вариант текста по полу: m для мужчин, f иначе. */
fun byGender(male: Boolean, f: String, m: String): String = if (male) m else f
