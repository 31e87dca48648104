/*
 * Wraps a REST server in suspend functions. Each public method builds a path and an optional JSON
 * body, sends it through call for text replies or straight through request for raw bytes with a
 * longer timeout, and turns the reply JSON into model objects through extension converters. Shared
 * mutable state is token, baseUrl and the catalog cache. Nothing here assigns token, so the caller
 * must store a login result in it; every other call reads it as the default credential. Paths
 * address either the client's own "/me" resources or a master's "/clients/{id}" resources.
 */
package com.example.myfirstapp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** REST-клиент к серверу. */
object Api {
    /**
     * Used both as the starting baseUrl and as the result of normalizeServer for blank input.
     */
    const val DEFAULT_SERVER = "https://app.studio.example"

    /** Используемый сервер. */
    var baseUrl: String = DEFAULT_SERVER
    /**
     * Read afresh on each call because Kotlin evaluates the tokenOverride default argument at call
     * time, so assigning it affects every later request.
     */
    var token: String? = null

    /** Принимает адрес без схемы (например «localhost:8080») — добавляет https:// по умолчанию. */
    fun normalizeServer(input: String): String {
        val v = input.trim().trimEnd('/')
        // Blank or whitespace-only input falls back to the default server rather than producing a
        // bare scheme.
        if (v.isEmpty()) return DEFAULT_SERVER
        return if (v.startsWith("http://") || v.startsWith("https://")) v else "https://$v"
    }

    /** Базовый транспорт: выполняет запрос в IO-потоке, подставляет токен. */
    private suspend fun request(
        method: String, path: String, json: JSONObject? = null,
        raw: ByteArray? = null, tokenOverride: String? = token, timeoutMs: Int = 10000,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO so the blocking transport never runs on the caller's thread. Note
        // that sendRequest takes path before method, the reverse of this function's parameter
        // order.
        sendRequest(path, method, timeoutMs, tokenOverride, json, raw)
    }

    /** Текстовые вызовы: результат — тело как UTF-8 строка. */
    private suspend fun call(
        method: String, path: String, body: JSONObject? = null,
        tokenOverride: String? = token,
    ): String {
        // Text calls never send raw bytes and always use the 10-second timeout; uploads and photo
        // downloads bypass this and call request directly.
        val bytes = request(method, path, body, null, tokenOverride, 10000)
        return String(bytes, Charsets.UTF_8)
    }

    // --- Аутентификация ---
    suspend fun loginMaster(password: String): String =
        JSONObject(call("POST", "/auth/master", JSONObject().put("password", password), null)).getString("token")

    /**
     * Both logins pass a null token override so no existing session is sent. The returned "token"
     * is not stored here, and getString throws if the field is missing.
     */
    suspend fun loginClient(code: String): String =
        JSONObject(call("POST", "/auth/client", JSONObject().put("code", code), null)).getString("token")

    /** Отзывает токен на сервере. Вызов с явно переданным токеном. */
    suspend fun logout(tokenToRevoke: String?) {
        // The token to revoke is passed explicitly, so it need not equal the current token; the
        // reply body is discarded.
        call("POST", "/auth/logout", null, tokenToRevoke)
    }

    // --- Сторона клиента ---
    suspend fun myClient(): Client =
        JSONObject(call("GET", "/me")).getJSONObject("client").toClient()

    /**
     * The JSON array reply is mapped through the entries() converter.
     */
    suspend fun myEntries(): List<Entry> =
        JSONArray(call("GET", "/me/entries")).entries()

    /**
     * volumeMl and nutrition are added only when non-null, so the server sees missing keys rather
     * than JSON nulls.
     */
    suspend fun addEntry(kind: String, text: String, volumeMl: Int?, nutrition: Nutrition?): Entry {
        val json = JSONObject().put("kind", kind).put("text", text)
        volumeMl?.let { json.put("volume_ml", it) }
        nutrition?.let {
            // Every nutrition value goes through round1 before sending, unlike addFood, which
            // sends its values unchanged.
            json.put("kcal", it.kcal.round1()).put("protein", it.protein.round1())
                .put("fat", it.fat.round1()).put("carbs", it.carbs.round1())
        }
        return call("POST", "/me/entries", json).let { JSONObject(it).toEntry() }
    }

    suspend fun searchFoods(query: String, category: String?): List<Food> {
        // Only the query passes through enc; category is appended verbatim and only when non-null,
        // giving for example "/foods?q=<encoded>&category=fruit".
        val path = "/foods?q=${enc(query)}" + if (category != null) "&category=$category" else ""
        return JSONArray(call("GET", path)).foods()
    }

    /** Поиск по Open Food Facts (проксируется сервером). */
    suspend fun searchOpenFoodFacts(query: String): List<Food> =
        JSONArray(call("GET", "/foods/off?q=${enc(query)}")).foods()

    /** Продукт по штрих-коду. */
    suspend fun foodByBarcode(code: String): Food =
        JSONObject(call("GET", "/foods/barcode/$code")).toFood()

    /**
     * Same endpoint as searchFoods, filtered with mine=1 instead of a query.
     */
    suspend fun myFoods(): List<Food> = JSONArray(call("GET", "/foods?mine=1")).foods()

    /**
     * portion and the four nutrition values are sent as given, without round1.
     */
    suspend fun addFood(name: String, cafe: String?, category: String, portion: Double, nutrition: Nutrition): Food {
        val json = JSONObject().put("name", name).put("category", category).put("portion", portion)
            .put("kcal", nutrition.kcal).put("protein", nutrition.protein).put("fat", nutrition.fat).put("carbs", nutrition.carbs)
        // A null, empty or blank cafe is left out entirely, so "  " is never sent.
        if (!cafe.isNullOrBlank()) json.put("cafe", cafe)
        return JSONObject(call("POST", "/foods", json)).toFood()
    }

    /**
     * The reply body is ignored; any failure surfaces only as an exception from the transport.
     */
    suspend fun deleteFood(id: Int) { call("DELETE", "/foods/$id") }

    /** Замеры тела клиента. base — префикс пути, например "/me" или "/clients/{id}". */
    suspend fun progress(base: String): Progress =
        JSONObject(call("GET", "$base/progress")).toProgress()

    /**
     * A null height is sent as an explicit JSON null, which keeps the key present, unlike the
     * omitted optional fields elsewhere.
     */
    suspend fun setHeight(base: String, heightCm: Double?): Progress =
        call("PUT", "$base/height", JSONObject().put("height_cm", heightCm ?: JSONObject.NULL))
            .let { JSONObject(it).toProgress() }

    /** Новый замер: вес в weight_kg, обхваты в полях «ключ_cm». */
    suspend fun addBody(base: String, weightKg: Double?, measures: Map<String, Double>): Progress {
        // With a null weight and an empty map, an empty JSON object is posted.
        val json = JSONObject()
        weightKg?.let { json.put("weight_kg", it.round1()) }
        // Each measure key gets a "_cm" suffix, so ("waist", 70.0) becomes "waist_cm" with
        // round1(70.0).
        measures.forEach { (key, v) -> json.put("${key}_cm", v.round1()) }
        return JSONObject(call("POST", "$base/progress", json)).toProgress()
    }

    /**
     * Deleting returns the whole updated Progress, so the caller can redraw without a second
     * fetch.
     */
    suspend fun deleteBody(base: String, recordId: Int): Progress =
        JSONObject(call("DELETE", "$base/progress/$recordId")).toProgress()

    /** Импорт истории весов со шкалы. */
    suspend fun importScale(records: List<Pair<String, Double>>): Progress {
        // Each (date, weight) pair becomes one object; date strings are sent as given and an empty
        // list posts an empty array. The path is fixed to /me, unlike the base-prefixed methods.
        val arr = JSONArray()
        records.forEach { (date, w) -> arr.put(JSONObject().put("date", date).put("weight_kg", w.round1())) }
        return JSONObject(call("POST", "/me/progress/import", JSONObject().put("records", arr))).toProgress()
    }

    /** Справочники (группы продуктов, техники готовки, приёмы, анализы). Кэшируются после первой загрузки. */
    private var cachedCatalog: Catalog? = null

    /**
     * A cached catalog short-circuits the network. If a fetch throws, nothing is cached, so the
     * next call retries. Nothing in this object clears the cache.
     */
    suspend fun catalog(): Catalog {
        cachedCatalog?.let { return it }
        val json = JSONObject(call("GET", "/catalog"))
        // analyses, food_groups, cooking and meals are required, and getJSONArray throws if any is
        // missing.
        val analyses = json.getJSONArray("analyses")
        // analysis_sets is optional: a missing array yields an empty list through orEmpty.
        val sets = json.optJSONArray("analysis_sets")?.let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing "about" becomes an empty string via optString, while key, name and
                // keys are required.
                AnalysisSet(o.getString("key"), o.getString("name"),
                    o.getJSONArray("keys").strings(), o.optString("about"))
            }
        }.orEmpty()
        val catalog = Catalog(
            json.getJSONArray("food_groups").options(),
            json.getJSONArray("cooking").options(),
            json.getJSONArray("meals").options(),
            (0 until analyses.length()).map { i ->
                val o = analyses.getJSONObject(i)
                AnalysisDef(o.getString("key"), o.getString("name"), o.getString("unit"))
            },
            sets,
        )
        // Stored only after every field has parsed, so a partly parsed reply is never cached.
        cachedCatalog = catalog
        return catalog
    }

    /** Пол клиента. */
    suspend fun setGender(clientId: Int, gender: String): Client =
        JSONObject(call("PUT", "/clients/$clientId/gender", JSONObject().put("gender", gender)))
            .toClient()

    /** Вкл/выкл подсчёт БЖУ для клиента. */
    suspend fun setNutrition(clientId: Int, enabled: Boolean): Client =
        JSONObject(call("POST", "/clients/$clientId/nutrition", JSONObject().put("enabled", enabled)))
            .toClient()

    // --- Предпочтения клиента ---

    suspend fun myPreferences(): Preferences =
        JSONObject(call("GET", "/me/preferences")).toPreferences()

    /**
     * cooking, meals and birthYear are sent as explicit JSON null when unset; excluded is wrapped
     * in a JSONArray.
     */
    suspend fun savePreferences(p: Preferences): Preferences = JSONObject(
        call("PUT", "/me/preferences", JSONObject()
            .put("excluded", JSONArray(p.excluded))
            .put("allergies", p.allergies)
            .put("notes", p.notes)
            .put("cooking", p.cooking ?: JSONObject.NULL)
            .put("meals", p.meals ?: JSONObject.NULL)
            .put("birth_year", p.birthYear ?: JSONObject.NULL)),
    ).toPreferences()

    /**
     * Master-side read of a client's preferences, parsed the same way as myPreferences.
     */
    suspend fun clientPreferences(clientId: Int): Preferences =
        JSONObject(call("GET", "/clients/$clientId/preferences")).toPreferences()

    // --- Анализы крови ---

    suspend fun myAnalyses(): Analyses =
        JSONObject(call("GET", "/me/analyses")).toAnalyses()

    /** Согласие клиента на хранение анализов. */
    suspend fun giveConsent(): Analyses =
        JSONObject(call("POST", "/me/consent", JSONObject().put("agree", true))).toAnalyses()

    /** Отзыв согласия. */
    suspend fun revokeConsent(): Analyses =
        JSONObject(call("DELETE", "/me/consent")).toAnalyses()

    /**
     * A null value in the map is sent as JSON null under its key, so the key stays present; a null
     * takenOn is likewise sent as null.
     */
    suspend fun saveAnalyses(takenOn: String?, values: Map<String, Double?>): Analyses {
        val json = JSONObject()
        values.forEach { (key, value) -> json.put(key, value ?: JSONObject.NULL) }
        return call(
            "PUT", "/me/analyses",
            JSONObject().put("values", json).put("taken_on", takenOn ?: JSONObject.NULL),
        ).let { JSONObject(it).toAnalyses() }
    }

    /**
     * Sends the JPEG as a raw body with no JSON and a 30-second timeout, then decodes the reply as
     * UTF-8 JSON.
     */
    suspend fun uploadAnalysisPhoto(jpeg: ByteArray): Analyses =
        JSONObject(String(request("POST", "/me/analyses/photos", raw = jpeg, timeoutMs = 30000), Charsets.UTF_8)).toAnalyses()

    /**
     * Returns the refreshed Analyses after removing the photo.
     */
    suspend fun deleteAnalysisPhoto(photoId: Int): Analyses =
        JSONObject(call("DELETE", "/me/analyses/photos/$photoId")).toAnalyses()

    /**
     * Returns the raw response bytes undecoded, fetched under the current token.
     */
    suspend fun analysisPhoto(photoId: Int): ByteArray =
        request("GET", "/analysis-photos/$photoId", timeoutMs = 30000)

    /** Мастер: анализы клиента. */
    suspend fun clientAnalyses(clientId: Int): Analyses =
        JSONObject(call("GET", "/clients/$clientId/analyses")).toAnalyses()

    /** Мастер запрашивает у клиента список анализов по ключам. */
    suspend fun setRequestedAnalyses(clientId: Int, keys: List<String>): Analyses =
        call(
            "PUT", "/clients/$clientId/analyses/requested",
            JSONObject().put("keys", JSONArray(keys)),
        ).let { JSONObject(it).toAnalyses() }

    // --- План питания ---

    suspend fun myPlan(): Plan =
        JSONObject(call("GET", "/me/plan")).toPlan()

    /**
     * Master-side counterpart of myPlan for a given client.
     */
    suspend fun clientPlan(clientId: Int): Plan =
        JSONObject(call("GET", "/clients/$clientId/plan")).toPlan()

    /**
     * A null targetKcal is sent as explicit JSON null.
     */
    suspend fun savePlanMeta(clientId: Int, note: String, targetKcal: Int?): Plan =
        call(
            "PUT", "/clients/$clientId/plan",
            JSONObject().put("note", note).put("target_kcal", targetKcal ?: JSONObject.NULL),
        ).let { JSONObject(it).toPlan() }

    /**
     * Nutrition is attached through putNutrition; amount is passed through round1 and, like unit,
     * omitted when null.
     */
    suspend fun addPlanItem(
        clientId: Int, day: Int, meal: String, title: String,
        amount: Double?, unit: String?, nutrition: Nutrition?,
    ): PlanItem {
        val json = JSONObject().put("day", day).put("meal", meal).put("title", title)
            .putNutrition(nutrition)
        amount?.let { json.put("amount", it.round1()) }
        unit?.let { json.put("unit", it) }
        // The reply is parsed as the single created PlanItem, not the whole Plan.
        return call("POST", "/clients/$clientId/plan/items", json).let { JSONObject(it).toPlanItem() }
    }

    /**
     * The reply body is discarded.
     */
    suspend fun deletePlanItem(clientId: Int, itemId: Int) {
        call("DELETE", "/clients/$clientId/plan/items/$itemId")
    }

    /** Скопировать день плана на другие дни. */
    suspend fun copyPlanDay(clientId: Int, from: Int, to: List<Int>): Plan =
        call(
            "POST", "/clients/$clientId/plan/copy",
            JSONObject().put("from", from).put("to", JSONArray(to)),
        ).let { JSONObject(it).toPlan() }

    // --- Реквизиты и шаблоны ---

    suspend fun studio(): Studio = JSONObject(call("GET", "/studio")).toStudio()

    /**
     * Only masterName, phone and telegram are sent from the Studio object.
     */
    suspend fun saveStudio(s: Studio): Studio = JSONObject(
        call("PUT", "/studio", JSONObject().put("master_name", s.masterName).put("phone", s.phone).put("telegram", s.telegram))
    ).toStudio()

    /**
     * Returns just the "text" field of the reply.
     */
    suspend fun clientBrief(clientId: Int): String = JSONObject(call("GET", "/clients/$clientId/brief")).getString("text")

    /**
     * Returns just the "text" field of the reply.
     */
    suspend fun planText(clientId: Int): String = JSONObject(call("GET", "/clients/$clientId/plan/text")).getString("text")

    /**
     * The reply must contain ok, applied, items and errors, and getters throw if any is missing.
     */
    suspend fun importPlan(clientId: Int, text: String, apply: Boolean): PlanImport {
        // The apply flag is forwarded unchanged; the reply shape is parsed the same way either
        // way.
        val r = JSONObject(call("POST", "/clients/$clientId/plan/import", JSONObject().put("text", text).put("apply", apply)))
        val errors = r.getJSONArray("errors")
        // Counts distinct "day" values, so items on days 1, 1 and 3 give an item count of 3 and a
        // day count of 2.
        val days = (0 until r.getJSONArray("items").length()).map { r.getJSONArray("items").getJSONObject(it).getInt("day") }.toSet().size
        return PlanImport(r.getBoolean("ok"), r.getBoolean("applied"), r.getJSONArray("items").length(), days,
            (0 until errors.length()).map { i ->
                val e = errors.getJSONObject(i); val line = e.optInt("line", 0)
                (if (line > 0) "Строка $line: " else "") + e.getString("message")
            })
    }

    /** Отметить пункт плана съеденным. */
    suspend fun markEaten(itemId: Int): Entry =
        JSONObject(call("POST", "/me/plan/items/$itemId/eaten")).toEntry()

    // --- Фотографии еды ---

    suspend fun uploadPhoto(entryId: Int, jpeg: ByteArray): Entry =
        request("POST", "/me/entries/$entryId/photo", raw = jpeg, timeoutMs = 30000).let { JSONObject(String(it, Charsets.UTF_8)).toEntry() }

    /**
     * The reply body is discarded.
     */
    suspend fun deleteEntry(entryId: Int) {
        call("DELETE", "/me/entries/$entryId")
    }

    /** Байты JPEG-фото записи (под токеном текущей сессии). */
    suspend fun photo(entryId: Int): ByteArray =
        request("GET", "/entries/$entryId/photo", timeoutMs = 30000)

    // --- Сторона мастера ---
    suspend fun clients(): List<Client> =
        JSONArray(call("GET", "/clients")).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).toClient() } }

    /**
     * Fetches a single client by id.
     */
    suspend fun client(id: Int): Client = JSONObject(call("GET", "/clients/$id")).toClient()

    /**
     * Master-side entry list for one client, mapped through entries().
     */
    suspend fun clientEntries(id: Int): List<Entry> =
        JSONArray(call("GET", "/clients/$id/entries")).entries()

    /**
     * gender defaults to "f". The same reply yields both the Client and its "code" string.
     */
    suspend fun createClient(name: String, gender: String = "f"): Pair<Client, String> {
        val json = JSONObject(call("POST", "/clients", JSONObject().put("name", name).put("gender", gender)))
        return json.toClient() to json.getString("code")
    }

    /**
     * Sets the course total and returns the updated Client.
     */
    suspend fun setCourse(id: Int, total: Int): Client =
        JSONObject(call("POST", "/clients/$id/course", JSONObject().put("total", total))).toClient()

    /**
     * Returns the updated Client after recording a visit.
     */
    suspend fun visit(id: Int): Client = JSONObject(call("POST", "/clients/$id/visit")).toClient()

    /**
     * Returns the updated Client after undoing a visit.
     */
    suspend fun undoVisit(id: Int): Client = JSONObject(call("POST", "/clients/$id/visit/undo")).toClient()

    /**
     * Returns only the "code" field from the reply.
     */
    suspend fun newCode(id: Int): String = JSONObject(call("POST", "/clients/$id/code")).getString("code")

    /**
     * The reply body is discarded.
     */
    suspend fun deleteClient(id: Int) {
        call("DELETE", "/clients/$id")
    }
}
