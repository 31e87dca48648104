// Stand-in for the studio's server: HTTP on the JDK's HttpServer, all state in memory, every path Api.kt calls
// (stubs/, not part of the app). Start: StubServer().start() in tests, or main() below from the command line.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

private enum class Role { NONE, ANY, MASTER, CLIENT }

private class Route(val method: String, val parts: List<String>, val role: Role, val handler: (Req) -> Any)

/** One request: path wildcards in order, query, body, and the caller (0 = master, else client id; -1 = nobody). */
private class Req(val params: List<String>, val query: Map<String, String>, val raw: ByteArray, val token: String?, val who: Int) {
    val body: JSONObject by lazy {
        val s = String(raw, Charsets.UTF_8)
        if (s.isBlank()) JSONObject() else try { JSONObject(s) } catch (e: Exception) { reject(400, "Неверный JSON") }
    }
    fun id(i: Int) = params[i].toIntOrNull() ?: reject(404, "Не найдено")
}

private class ClientRec(val id: Int, var name: String, var gender: String) {
    var total = 0; var used = 0; var lastVisit: String? = null
    val undo = ArrayDeque<String?>()            // last_visit before each visit, for undo
    var code: String? = null; var codeUsed = false
    var nutrition = false; var consent = false
    var prefs: JSONObject? = null
    var height: Double? = null
    val records = mutableListOf<JSONObject>()
    val values = mutableMapOf<String, Double>(); val takenOn = mutableMapOf<String, String>()
    var requested = listOf<String>()
    var note = ""; var target: Int? = null
    val plan = mutableListOf<JSONObject>()
}

private class EntryRec(val owner: Int, val json: JSONObject) { var photo: ByteArray? = null }

private val MEASURES = listOf("chest", "waist", "belly", "hips", "thigh", "arm")

class StubServer(port: Int = 0, val masterPassword: String = "master") {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    private val dataDir = File(System.getProperty("stub.data") ?: "stubs/data")
    private fun data(name: String) = JSONObject(File(dataDir, name).readText()).apply { remove("_comment") }
    private val catalog = data("catalog.json")
    private val mealKeys = catalog.getJSONArray("meals").objects().map { it.getString("key") to it.getString("name") }
    private val groupKeys = catalog.getJSONArray("food_groups").objects().map { it.getString("key") }
    private val cookingKeys = catalog.getJSONArray("cooking").objects().map { it.getString("key") }
    private val analysisDefs = catalog.getJSONArray("analyses").objects()
    private val products = data("products.json").getJSONArray("products").objects().map {
        it.putN("id", null).putN("cafe", null).put("source", "off").put("tags", JSONArray())
    }

    private val random = SecureRandom()
    private var seq = 0
    private fun nextId() = ++seq
    private val sessions = mutableMapOf<String, Int>()            // token -> 0 (master) or client id
    private val clients = linkedMapOf<Int, ClientRec>()
    private val entries = linkedMapOf<Int, EntryRec>()
    private val analysisPhotos = linkedMapOf<Int, Pair<Int, ByteArray>>()   // id -> owner, bytes
    private val foods = mutableListOf<Pair<Int, JSONObject>>()    // owner (-1 = studio, 0 = master, else client), food
    private val studio = JSONObject().put("master_name", "Елена").put("phone", "").put("telegram", "")
    private val routes = mutableListOf<Route>()

    init {
        data("foods.json").getJSONArray("foods").objects().forEach {
            foods += -1 to it.put("id", nextId()).putN("cafe", null).put("source", "studio").put("tags", JSONArray())
        }
        authRoutes(); clientRoutes(); planRoutes(); meRoutes(); bodyRoutes(); foodRoutes()
    }

    fun start(): StubServer { server.createContext("/") { handle(it) }; server.start(); return this }

    fun stop() = server.stop(0)

    // --- transport ---

    private fun on(method: String, path: String, role: Role, h: (Req) -> Any) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, role, h)
    }

    /** The same handler for a client's own data (/me…) and the master's view of a client (/clients/{id}…). */
    private fun both(method: String, tail: String, h: (Req, ClientRec) -> Any) {
        on(method, "/me$tail", Role.CLIENT) { h(it, me(it)) }
        on(method, "/clients/*$tail", Role.MASTER) { h(it, client(it)) }
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val raw = ex.requestBody.use { it.readBytes() }
            when (val r = synchronized(this) { dispatch(ex, raw) }) {
                is ByteArray -> r.also { type = "image/jpeg" }
                else -> r.toString().toByteArray(Charsets.UTF_8)
            }
        } catch (e: HttpError) {
            status = e.status; JSONObject().put("error", e.message).toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            status = 500; JSONObject().put("error", "Ошибка сервера: $e").toString().toByteArray(Charsets.UTF_8)
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun dispatch(ex: HttpExchange, raw: ByteArray): Any {
        val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val fits = routes.filter { r -> r.parts.size == segs.size && r.parts.indices.all { r.parts[it] == "*" || r.parts[it] == segs[it] } }
        val route = fits.filter { it.method == ex.requestMethod }.minByOrNull { r -> r.parts.count { it == "*" } }
            ?: reject(if (fits.isEmpty()) 404 else 405, "Не найдено: ${ex.requestMethod} ${ex.requestURI.path}")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
        val who = token?.let { sessions[it] } ?: -1
        if (route.role != Role.NONE && who < 0) reject(401, "Сессия истекла — войдите заново")
        if (route.role == Role.MASTER && who != 0) reject(403, "Доступно только мастеру")
        if (route.role == Role.CLIENT && who == 0) reject(403, "Доступно только клиенту")
        val params = route.parts.indices.filter { route.parts[it] == "*" }.map { segs[it] }
        return route.handler(Req(params, query, raw, token, who))
    }

    // --- lookups and JSON shapes ---

    private fun me(r: Req) = clients[r.who] ?: reject(401, "Сессия истекла — войдите заново")
    private fun client(r: Req) = clients[r.id(0)] ?: reject(404, "Клиент не найден")
    private fun jpeg(r: Req) = r.raw.takeIf { it.isNotEmpty() } ?: reject(400, "Пустое фото")
    private fun newToken(who: Int) = ByteArray(24).also { random.nextBytes(it) }
        .joinToString("") { "%02x".format(it) }.also { sessions[it] = who }
    private fun newCode(): String {
        while (true) {
            val c = (100000 + random.nextInt(900000)).toString()
            if (clients.values.none { it.code == c }) return c
        }
    }
    private fun gender(s: String?) = s?.takeIf { it == "f" || it == "m" } ?: reject(400, "Пол: «f» или «m»")

    private fun clientJson(c: ClientRec) = JSONObject().put("id", c.id).put("name", c.name)
        .put("sub_total", c.total).put("sub_used", c.used).put("remaining", c.total - c.used)
        .putN("last_visit", c.lastVisit).put("code_used", c.codeUsed).put("nutrition_enabled", c.nutrition)
        .put("health_consent", c.consent).put("gender", c.gender)

    private fun mealOrder(k: String) = mealKeys.indexOfFirst { it.first == k }
    private fun sortedPlan(c: ClientRec) =
        c.plan.sortedWith(compareBy({ it.getInt("day") }, { mealOrder(it.getString("meal")) }, { it.getInt("id") }))
    private fun planJson(c: ClientRec) = JSONObject().put("note", c.note).putN("target_kcal", c.target)
        .put("items", JSONArray(sortedPlan(c)))

    private fun progressJson(c: ClientRec) = JSONObject().putN("height_cm", c.height).put("records",
        JSONArray(c.records.sortedWith(compareBy<JSONObject>({ it.getString("date") }, { it.getInt("id") }).reversed())))

    private fun prefsJson(c: ClientRec) = c.prefs?.copy() ?: JSONObject().put("excluded", JSONArray()).put("allergies", "")
        .put("notes", "").putN("cooking", null).putN("meals", null).putN("birth_year", null).putN("updated_at", null)

    private fun analysesJson(c: ClientRec) = JSONObject().put("consent", c.consent)
        .put("items", JSONArray(analysisDefs.map { d ->
            val k = d.getString("key")
            d.copy().putN("value", c.values[k]).putN("taken_on", c.takenOn[k]).put("requested", k in c.requested)
        }))
        .put("photos", JSONArray(analysisPhotos.filter { it.value.first == c.id }.keys.map { JSONObject().put("id", it) }))
        .put("requested", JSONArray(c.requested))

    private fun entriesJson(owner: Int) =
        JSONArray(entries.filter { it.value.owner == owner }.keys.sortedDescending().map { entries[it]!!.json })

    private fun newEntry(c: ClientRec, kind: String, text: String, volume: Int?, nutrition: JSONObject, planItem: Int?): JSONObject {
        val e = JSONObject().put("id", nextId()).put("kind", kind).put("text", text).putN("volume_ml", volume)
        putNutrition(e, nutrition).put("has_photo", false).put("created_at", nowIso()).putN("plan_item_id", planItem)
        entries[e.getInt("id")] = EntryRec(c.id, e)
        return e
    }

    // --- routes ---

    private fun authRoutes() {
        // A failed login answers 403, not 401: the JDK's HttpURLConnection (this host's) drops a 401's body after a
        // POST with a body, and the app shows this text.
        on("POST", "/auth/master", Role.NONE) { r ->
            if (r.body.str("password") != masterPassword) reject(403, "Неверный пароль")
            JSONObject().put("token", newToken(0))
        }
        on("POST", "/auth/client", Role.NONE) { r ->
            val code = r.body.str("code")?.filter { !it.isWhitespace() }
            val c = clients.values.firstOrNull { code != null && it.code == code } ?: reject(403, "Неверный код")
            c.codeUsed = true
            JSONObject().put("token", newToken(c.id))
        }
        on("POST", "/auth/logout", Role.NONE) { r -> r.token?.let { sessions.remove(it) }; JSONObject() }
        on("GET", "/catalog", Role.ANY) { catalog }
        on("GET", "/studio", Role.ANY) { studio }
        on("PUT", "/studio", Role.MASTER) { r ->
            val name = r.body.str("master_name")?.trim().orEmpty()
            if (name.isEmpty()) reject(400, "Укажите имя мастера")
            studio.put("master_name", name).put("phone", r.body.str("phone")?.trim().orEmpty())
                .put("telegram", r.body.str("telegram")?.trim().orEmpty())
        }
    }

    private fun clientRoutes() {
        on("GET", "/clients", Role.MASTER) { JSONArray(clients.values.map { clientJson(it) }) }
        on("POST", "/clients", Role.MASTER) { r ->
            val name = r.body.str("name")?.trim().orEmpty()
            if (name.isEmpty()) reject(400, "Укажите имя клиента")
            val c = ClientRec(nextId(), name, gender(r.body.str("gender") ?: "f"))
            c.code = newCode()
            clients[c.id] = c
            clientJson(c).put("code", c.code)
        }
        on("GET", "/clients/*", Role.MASTER) { clientJson(client(it)) }
        on("DELETE", "/clients/*", Role.MASTER) { r ->
            val c = client(r)
            clients.remove(c.id)
            sessions.values.removeAll { it == c.id }
            entries.values.removeAll { it.owner == c.id }
            analysisPhotos.values.removeAll { it.first == c.id }
            foods.removeAll { it.first == c.id }
            JSONObject()
        }
        on("POST", "/clients/*/course", Role.MASTER) { r ->
            val c = client(r)
            val total = r.body.int("total") ?: reject(400, "Укажите число занятий")
            if (total !in 1..100) reject(400, "Число занятий — от 1 до 100")
            c.total = total; c.used = 0; c.undo.clear()
            clientJson(c)
        }
        on("POST", "/clients/*/visit", Role.MASTER) { r ->
            val c = client(r)
            if (c.total == 0) reject(400, "Курс ещё не оформлен")
            if (c.used >= c.total) reject(400, "Все занятия курса использованы — оформите новый курс")
            c.undo.addLast(c.lastVisit); c.used++; c.lastVisit = nowIso()
            clientJson(c)
        }
        on("POST", "/clients/*/visit/undo", Role.MASTER) { r ->
            val c = client(r)
            if (c.undo.isEmpty()) reject(400, "Нечего отменять")
            c.lastVisit = c.undo.removeLast(); c.used--
            clientJson(c)
        }
        on("POST", "/clients/*/code", Role.MASTER) { r ->
            val c = client(r)
            c.code = newCode(); c.codeUsed = false
            JSONObject().put("code", c.code)
        }
        on("PUT", "/clients/*/gender", Role.MASTER) { r -> client(r).let { it.gender = gender(r.body.str("gender")); clientJson(it) } }
        on("POST", "/clients/*/nutrition", Role.MASTER) { r ->
            val c = client(r)
            c.nutrition = r.body.bool("enabled") ?: reject(400, "Укажите enabled")
            clientJson(c)
        }
        on("GET", "/clients/*/brief", Role.MASTER) { r ->
            val c = client(r)
            JSONObject().put("text", briefText(c.gender, c.prefs, catalog))
        }
        on("PUT", "/clients/*/analyses/requested", Role.MASTER) { r ->
            val c = client(r)
            val keys = r.body.optJSONArray("keys")?.strs() ?: reject(400, "Укажите keys")
            keys.firstOrNull { k -> analysisDefs.none { it.getString("key") == k } }?.let { reject(400, "Неизвестный анализ «$it»") }
            c.requested = analysisDefs.map { it.getString("key") }.filter { it in keys }
            analysesJson(c)
        }
        both("GET", "/entries") { _, c -> entriesJson(c.id) }
        both("GET", "/preferences") { _, c -> prefsJson(c) }
        both("GET", "/analyses") { _, c -> analysesJson(c) }
        both("GET", "/plan") { _, c -> planJson(c) }
    }

    private fun planRoutes() {
        on("PUT", "/clients/*/plan", Role.MASTER) { r ->
            val c = client(r)
            val target = r.body.int("target_kcal")
            if (target != null && target !in 1..20000) reject(400, "Ориентир — от 1 до 20000 ккал")
            c.note = r.body.str("note")?.trim().orEmpty(); c.target = target
            planJson(c)
        }
        on("POST", "/clients/*/plan/items", Role.MASTER) { r ->
            val c = client(r)
            val b = r.body
            val day = b.int("day")?.takeIf { it in 1..7 } ?: reject(400, "День — от 1 до 7")
            val meal = b.str("meal")?.takeIf { m -> mealKeys.any { it.first == m } } ?: reject(400, "Неизвестный приём пищи")
            val title = b.str("title")?.trim().orEmpty().ifEmpty { reject(400, "Укажите блюдо") }
            val amount = b.num("amount")?.also { if (it <= 0) reject(400, "Количество должно быть больше нуля") }
            val item = JSONObject().put("id", nextId()).put("day", day).put("meal", meal).put("title", title)
                .putN("amount", amount).putN("unit", b.str("unit")?.trim()?.ifEmpty { null })
            putNutrition(item, b).put("recipe", b.str("recipe").orEmpty())
            c.plan += item
            item
        }
        on("DELETE", "/clients/*/plan/items/*", Role.MASTER) { r ->
            val c = client(r)
            if (!c.plan.removeAll { it.getInt("id") == r.id(1) }) reject(404, "Пункт плана не найден")
            planJson(c)
        }
        on("POST", "/clients/*/plan/copy", Role.MASTER) { r ->
            val c = client(r)
            val from = r.body.int("from")?.takeIf { it in 1..7 } ?: reject(400, "День — от 1 до 7")
            val to = r.body.optJSONArray("to")?.let { a -> List(a.length()) { JSONObject().put("d", a.get(it)).int("d") } }
                ?: reject(400, "Укажите дни, куда копировать")
            if (to.any { it == null || it !in 1..7 }) reject(400, "День — от 1 до 7")
            val src = c.plan.filter { it.getInt("day") == from }
            if (src.isEmpty()) reject(400, "В этом дне нет блюд — нечего копировать")
            for (d in to.filterNotNull().distinct().filter { it != from }) {
                c.plan.removeAll { it.getInt("day") == d }
                c.plan += src.map { it.copy().put("id", nextId()).put("day", d) }
            }
            planJson(c)
        }
        on("GET", "/clients/*/plan/text", Role.MASTER) { r ->
            JSONObject().put("text", planToText(sortedPlan(client(r)), mealKeys.toMap()))
        }
        on("POST", "/clients/*/plan/import", Role.MASTER) { r ->
            val c = client(r)
            val parsed = parsePlanText(r.body.str("text").orEmpty(), mealKeys)
            val ok = parsed.errors.isEmpty()
            val applied = ok && r.body.bool("apply") == true
            if (applied) {
                c.plan.clear()
                parsed.items.forEach { c.plan += putNutrition(it.copy().put("id", nextId()), it).put("recipe", "") }
            }
            JSONObject().put("ok", ok).put("applied", applied)
                .put("items", JSONArray(parsed.items)).put("errors", JSONArray(parsed.errors))
        }
    }

    private fun meRoutes() {
        on("GET", "/me", Role.CLIENT) { JSONObject().put("client", clientJson(me(it))) }
        on("POST", "/me/entries", Role.CLIENT) { r ->
            val kind = r.body.str("kind")?.trim().orEmpty().ifEmpty { reject(400, "Не указан вид записи") }
            val volume = r.body.int("volume_ml")?.also { if (it <= 0) reject(400, "Объём должен быть больше нуля") }
            newEntry(me(r), kind, r.body.str("text").orEmpty().trim(), volume, r.body, null)
        }
        fun own(r: Req) = entries[r.id(0)]?.takeIf { it.owner == r.who } ?: reject(404, "Запись не найдена")
        on("DELETE", "/me/entries/*", Role.CLIENT) { r -> entries.remove(own(r).json.getInt("id")); JSONObject() }
        on("POST", "/me/entries/*/photo", Role.CLIENT) { r -> own(r).let { it.photo = jpeg(r); it.json.put("has_photo", true) } }
        on("GET", "/entries/*/photo", Role.ANY) { r ->
            val e = entries[r.id(0)]?.takeIf { r.who == 0 || it.owner == r.who } ?: reject(404, "Запись не найдена")
            e.photo ?: reject(404, "У записи нет фото")
        }
        on("POST", "/me/plan/items/*/eaten", Role.CLIENT) { r ->
            val c = me(r)
            val item = c.plan.firstOrNull { it.getInt("id") == r.id(0) } ?: reject(404, "Пункт плана не найден")
            newEntry(c, "food", item.getString("title"), null, item, item.getInt("id"))
        }
        on("PUT", "/me/preferences", Role.CLIENT) { r ->
            val c = me(r)
            val b = r.body
            val excluded = b.optJSONArray("excluded")?.strs().orEmpty().distinct()
            excluded.firstOrNull { it !in groupKeys }?.let { reject(400, "Неизвестная группа продуктов «$it»") }
            val cooking = b.str("cooking")?.ifBlank { null }
            if (cooking != null && cooking !in cookingKeys) reject(400, "Неизвестный способ готовки «$cooking»")
            val meals = b.int("meals")?.also { if (it !in 0..12) reject(400, "Приёмов пищи — от 1 до 12") }
            val year = b.int("birth_year")
            if (year != null && year !in 1900..LocalDate.now().year) reject(400, "Неверный год рождения")
            c.prefs = JSONObject().put("excluded", JSONArray(excluded)).put("allergies", b.str("allergies")?.trim().orEmpty())
                .put("notes", b.str("notes")?.trim().orEmpty()).putN("cooking", cooking).putN("meals", meals)
                .putN("birth_year", year).put("updated_at", nowIso())
            prefsJson(c)
        }
        on("POST", "/me/consent", Role.CLIENT) { r ->
            val c = me(r)
            if (r.body.bool("agree") != true) reject(400, "Нужно согласие на хранение анализов")
            c.consent = true
            analysesJson(c)
        }
        on("DELETE", "/me/consent", Role.CLIENT) { r ->
            val c = me(r)
            c.consent = false; c.values.clear(); c.takenOn.clear()
            analysisPhotos.values.removeAll { it.first == c.id }
            analysesJson(c)
        }
        fun consented(r: Req) = me(r).also { if (!it.consent) reject(403, "Сначала дайте согласие на хранение анализов") }
        on("PUT", "/me/analyses", Role.CLIENT) { r ->
            val c = consented(r)
            val values = r.body.optJSONObject("values") ?: JSONObject()
            val takenOn = r.body.str("taken_on")?.trim()?.ifEmpty { null }
            val keys = values.keys().asSequence().toList()
            keys.firstOrNull { k -> analysisDefs.none { it.getString("key") == k } }?.let { reject(400, "Неизвестный анализ «$it»") }
            val parsed = keys.associateWith { k -> values.num(k)?.also { if (it < 0) reject(400, "Значение не может быть отрицательным") } }
            for ((k, v) in parsed) {
                if (v == null) { c.values.remove(k); c.takenOn.remove(k); continue }
                c.values[k] = v
                if (takenOn != null) c.takenOn[k] = takenOn else c.takenOn.remove(k)
            }
            analysesJson(c)
        }
        on("POST", "/me/analyses/photos", Role.CLIENT) { r ->
            val c = consented(r)
            analysisPhotos[nextId()] = c.id to jpeg(r)
            analysesJson(c)
        }
        on("DELETE", "/me/analyses/photos/*", Role.CLIENT) { r ->
            val c = me(r)
            if (analysisPhotos[r.id(0)]?.first != c.id) reject(404, "Фото не найдено")
            analysisPhotos.remove(r.id(0))
            analysesJson(c)
        }
        on("GET", "/analysis-photos/*", Role.ANY) { r ->
            analysisPhotos[r.id(0)]?.takeIf { r.who == 0 || it.first == r.who }?.second ?: reject(404, "Фото не найдено")
        }
    }

    private fun bodyRoutes() {
        both("GET", "/progress") { _, c -> progressJson(c) }
        both("PUT", "/height") { r, c ->
            val h = r.body.num("height_cm")
            if (h != null && h !in 50.0..260.0) reject(400, "Рост — от 50 до 260 см")
            c.height = h
            progressJson(c)
        }
        both("POST", "/progress") { r, c ->
            val rec = JSONObject().put("id", nextId()).put("date", LocalDate.now().toString())
            rec.putN("weight_kg", r.body.num("weight_kg")?.also { if (it !in 20.0..400.0) reject(400, "Вес — от 20 до 400 кг") })
            for (m in MEASURES) r.body.num("${m}_cm")?.let {
                if (it !in 10.0..300.0) reject(400, "Замер — от 10 до 300 см")
                rec.put("${m}_cm", it)
            }
            if (rec.length() == 3 && rec.isNull("weight_kg")) reject(400, "Укажите вес или хотя бы один замер")
            c.records += rec.put("source", "manual")
            progressJson(c)
        }
        both("DELETE", "/progress/*") { r, c ->
            val id = r.params.last().toIntOrNull()
            if (!c.records.removeAll { it.getInt("id") == id }) reject(404, "Запись не найдена")
            progressJson(c)
        }
        on("POST", "/me/progress/import", Role.CLIENT) { r ->
            val c = me(r)
            val list = (r.body.optJSONArray("records") ?: reject(400, "Нет записей")).objects().map {
                val date = it.str("date")?.let { d -> runCatching { LocalDate.parse(d) }.getOrNull() } ?: reject(400, "Неверная дата")
                val w = it.num("weight_kg")?.takeIf { w -> w in 20.0..400.0 } ?: reject(400, "Неверный вес за $date")
                date.toString() to w
            }
            for ((date, w) in list) {
                c.records.removeAll { it.getString("date") == date && it.getString("source") == "scale" }
                c.records += JSONObject().put("id", nextId()).put("date", date).put("weight_kg", w).put("source", "scale")
            }
            progressJson(c)
        }
    }

    private fun foodRoutes() {
        fun visible(who: Int) = foods.filter { it.first == who }.map { it.second } + foods.filter { it.first == -1 }.map { it.second }
        on("GET", "/foods", Role.ANY) { r ->
            if (r.query["mine"] == "1") return@on JSONArray(foods.filter { it.first == r.who }.map { it.second })
            val words = r.query["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            val cat = r.query["category"].orEmpty()
            JSONArray(visible(r.who).filter { f ->
                val text = (f.getString("name") + " " + (f.str("cafe") ?: "")).lowercase()
                (cat.isEmpty() || f.getString("category") == cat) && words.all { it in text }
            })
        }
        on("POST", "/foods", Role.ANY) { r ->
            val b = r.body
            val name = b.str("name")?.trim().orEmpty().ifEmpty { reject(400, "Укажите название") }
            val category = b.str("category")?.takeIf { it in groupKeys } ?: reject(400, "Выберите группу продуктов")
            val portion = (b.num("portion") ?: 100.0).also { if (it <= 0) reject(400, "Порция должна быть больше нуля") }
            val food = JSONObject().put("id", nextId()).put("name", name).putN("cafe", b.str("cafe")?.trim()?.ifEmpty { null })
                .put("category", category).put("portion", portion).put("unit", b.str("unit")?.ifBlank { null } ?: "г")
            for (k in listOf("kcal", "protein", "fat", "carbs"))
                food.put(k, (b.num(k) ?: 0.0).also { if (it < 0) reject(400, "Значение «$k» не может быть отрицательным") })
            food.put("source", "mine").put("tags", JSONArray())
            foods += r.who to food
            food
        }
        on("DELETE", "/foods/*", Role.ANY) { r ->
            val f = foods.firstOrNull { it.second.getInt("id") == r.id(0) } ?: reject(404, "Продукт не найден")
            if (f.first != r.who) reject(403, "Удалить можно только свой продукт")
            foods.remove(f)
            JSONObject()
        }
        on("GET", "/foods/off", Role.ANY) { r ->
            val words = r.query["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            JSONArray(if (words.isEmpty()) emptyList() else products.filter { p -> words.all { it in p.getString("name").lowercase() } })
        }
        on("GET", "/foods/barcode/*", Role.ANY) { r ->
            products.firstOrNull { it.getString("barcode") == r.params[0].trim() } ?: reject(404, "Продукт не найден")
        }
    }
}

/** Command-line start: -Dstub.port / STUB_PORT (8080), -Dstub.password / STUB_PASSWORD ("master"), -Dstub.data. */
fun main() {
    val port = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT"))?.toIntOrNull() ?: 8080
    val password = System.getProperty("stub.password") ?: System.getenv("STUB_PASSWORD") ?: "master"
    val server = StubServer(port, password).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stub server listening on ${server.url} (master password from settings)")
    Thread.currentThread().join()
}
