/*
 * The data and the work of the stand-in for the app's server (see StubServer): apps, app content, update check,
 * users, orders, forms, stats and surveys, the translation endpoint, category pages and files. Loaded from
 * stubs/server/data/ (apps.json, app-<id>.json, users.json, site/, files/) and kept in memory; tests change it
 * through these members.
 */
package server

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StubData(private val dir: File) {

    /** apps.json: app_id, name, platform, languages, android_version_code, changed (seconds). */
    val apps: MutableList<JSONObject> = objects(JSONArray(File(dir, "apps.json").readText()))

    /**
     * app-<id>.json and app-<id>-<part>.json: {"entities": {"<EntitySimpleName>": [records]}}. A record may carry "changed" (seconds). The
     * AppPreference gets its language and userId (user_id, 0 without one) from the request, and languages and updateTime from the app list.
     */
    val contents: MutableMap<Long, JSONObject> = apps.map { it.getLong("app_id") }
        .associateWith { id -> merged(dir.listFiles { f -> f.name.matches(Regex("app-$id(-[a-z]+)?\\.json")) }!!.sorted()) }.toMutableMap()

    /** users.json, by email: id, email, password, firstname, lastname, app_id (and verification_code after recover). */
    val users: MutableMap<String, JSONObject> =
        objects(JSONArray(File(dir, "users.json").readText())).associateBy { it.getString("email") }.toMutableMap()

    val orders = mutableListOf<JSONObject>()
    val forms = mutableListOf<JSONObject>()
    val stats = mutableListOf<JSONObject>()
    val surveys = mutableListOf<JSONObject>()

    fun app(id: Long): JSONObject? = apps.firstOrNull { it.getLong("app_id") == id }

    /** Seconds of the app's last change: the latest "changed" of its listing and of its content's records. */
    private fun lastChange(app: JSONObject): Long {
        val entities = contents[app.getLong("app_id")]?.optJSONObject("entities") ?: JSONObject()
        val records = entities.keys().asSequence().flatMap { objects(entities.getJSONArray(it)) }
        val appOrders = orders.filter { it.optString("app_id") == app.getLong("app_id").toString() }
        return (records.map { it.optLong("changed") } + appOrders.map { it.optLong("changed") } + app.optLong("changed")).max()
    }

    @Synchronized
    fun api(endpoint: String, p: Map<String, String>, uploads: List<Upload>): Reply? = when (endpoint) {
        "apps" -> listApps(p)
        "app" -> appContent(p)
        "update" -> update(p)
        "user/register" -> register(p)
        "user/availability" -> blank(p, "email") ?: response("ok") { put("available", !users.containsKey(p["email"])) }
        "user/login" -> users[p["email"]].let { u ->
            if (u == null) response("unknown_user") else if (u.getString("password") != p["password"]) response("wrong_password") else user(u)
        }
        "user/login_with_id" -> byId(p["id"])?.let { user(it) } ?: response("unknown_user")
        "user/recover" -> users[p["email"]]?.let { u ->
            // The code would go out by mail; change_password asks for it.
            u.put("verification_code", (100000..999999).random().toString())
            response("ok")
        } ?: response("unknown_user")
        "user/change_password" -> changePassword(p)
        "user/data" -> byId(p["id"])?.let { u ->
            user(u) { put("orders", JSONArray(orders.filter { it.getString("user_id") == p["id"] })) }
        } ?: response("unknown_user")
        "user/request_data" -> byId(p["user_id"])?.takeIf { it.getString("email") == p["email"] }?.let { u ->
            u.put("data_requested", System.currentTimeMillis() / 1000)
            response("ok")
        } ?: response("unknown_user")
        "user/delete" -> byId(p["user_id"])?.let { u -> users.remove(u.getString("email")); response("ok") } ?: response("unknown_user")
        "order/pay" -> order(p, true)
        "order/removal" -> order(p, false)
        "form" -> {
            val files = JSONArray(uploads.map { JSONObject().put("name", it.name).put("filename", it.filename).put("type", it.type).put("size", it.bytes.size) })
            forms.add(JSONObject().put("fields", JSONObject(p)).put("files", files))
            response("ok") { put("id", forms.size).put("fields", p.size).put("files", files.length()) }
        }
        "stats/results" -> results(p, stats)
        "surveys/results" -> results(p, surveys)
        else -> null
    }

    /** By app_id, or by platform; either way only apps changed after "update" (0 = all). */
    private fun listApps(p: Map<String, String>): Reply {
        val since = p["update"]?.toLongOrNull() ?: 0
        val id = p["app_id"]?.toLongOrNull()
        val found = apps.filter { (if (id != null) it.getLong("app_id") == id else it.optString("platform") == p["platform"]) && lastChange(it) > since }
        return json(JSONObject().put("apps", JSONArray(found.map { copy(it).put("update_time", lastChange(it)) })))
    }

    /**
     * {"app_id", "lang", "update_time", "entities": {name: [records changed after "update"]}}; with user_id and
     * order_history=1, the user's orders too (as "Order": id, date, total).
     */
    private fun appContent(p: Map<String, String>): Reply {
        val app = p["app_id"]?.toLongOrNull()?.let { app(it) } ?: return Reply(404, "text/plain", "unknown app")
        val lang = p["lang"].orEmpty()
        if (lang !in strings(app.getJSONArray("languages"))) return Reply(404, "text/plain", "unknown language: $lang")
        val since = p["update"]?.toLongOrNull() ?: 0
        val updateTime = lastChange(app)
        val content = contents[app.getLong("app_id")]?.optJSONObject("entities") ?: JSONObject()
        val entities = JSONObject()
        for (name in content.keys()) {
            val changed = objects(content.getJSONArray(name)).filter {
                maxOf(it.optLong("changed"), if (name == "AppPreference") app.optLong("changed") else 0) > since
            }.map { copy(it) }
            if (name == "AppPreference") changed.forEach {
                it.put("language", lang).put("languages", app.getJSONArray("languages")).put("updateTime", updateTime)
                    .put("userId", p["user_id"]?.toLongOrNull() ?: 0)
            }
            if (changed.isNotEmpty()) entities.put(name, JSONArray(changed))
        }
        if (p["order_history"] == "1" && !p["user_id"].isNullOrBlank()) {
            val history = orders.filter { it.getString("user_id") == p["user_id"] && it.getLong("changed") > since }
                .map { JSONObject().put("id", it.getInt("id")).put("date", it.getString("date")).put("total", it.getString("total").toDouble()) }
            if (history.isNotEmpty()) entities.put("Order", JSONArray(history))
        }
        return json(JSONObject().put("app_id", app.getLong("app_id")).put("lang", lang).put("update_time", updateTime).put("entities", entities))
    }

    private fun update(p: Map<String, String>): Reply {
        val app = p["app_id"]?.toLongOrNull()?.let { app(it) } ?: return Reply(404, "text/plain", "unknown app")
        val since = p["update"]?.toLongOrNull() ?: 0
        return json(JSONObject().put("response", JSONObject().put("update", lastChange(app) > since)
            .put("android_version_code", app.optLong("android_version_code"))))
    }

    private fun register(p: Map<String, String>): Reply {
        blank(p, "email", "password")?.let { return it }
        val email = p.getValue("email")
        if (users.containsKey(email)) return response("email_taken")
        val id = (users.values.maxOfOrNull { it.getLong("id") } ?: 0) + 1
        val u = JSONObject().put("id", id).put("email", email).put("password", p["password"]).put("firstname", p["firstname"])
            .put("lastname", p["lastname"]).put("app_id", p["app_id"]?.toLongOrNull()).put("content_language", p["content_language"])
        users[email] = u
        return user(u)
    }

    private fun changePassword(p: Map<String, String>): Reply {
        val u = users[p["email"]] ?: return response("unknown_user")
        if (p["verification_code"].isNullOrBlank() || u.optString("verification_code") != p["verification_code"]) return response("wrong_code")
        blank(p, "password")?.let { return it }
        u.put("password", p["password"]).remove("verification_code")
        return user(u)
    }

    /** pay answers {"status", "links": {"paymentUrl"}} ("links" only for an order taken), removal {"response": {"status"}}. */
    private fun order(p: Map<String, String>, pay: Boolean): Reply {
        val items = runCatching { JSONArray(p["items"]) }.getOrNull()
        val required = listOf("app_id", "lang", "user_id", "shipping_id", "cart_total", "total", "payment_type")
        val status = when {
            required.any { p[it].isNullOrBlank() } || items == null || items.length() == 0 -> "missing_parameters"
            p["payment_type"] != (if (pay) "in_app" else "removal") -> "failed"
            else -> if (pay) "open" else "ok"
        }
        val links = JSONObject()
        if (status == "open" || status == "ok") {
            orders.add(JSONObject(p).put("id", orders.size + 1).put("items", items).put("status", status)
                .put("date", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date())).put("changed", System.currentTimeMillis() / 1000))
            if (pay) links.put("paymentUrl", "{server}/pay/${orders.size}")
        }
        return json(if (pay) JSONObject().put("status", status).apply { if (status == "open") put("links", links) } else JSONObject().put("response", JSONObject().put("status", status)))
    }

    private fun results(p: Map<String, String>, store: MutableList<JSONObject>): Reply {
        val items = runCatching { JSONArray(p["items"]) }.getOrNull()
        if (p["app_id"].isNullOrBlank() || p["uuid"].isNullOrBlank() || items == null) return response("missing_parameters")
        store.add(JSONObject(p).put("items", items))
        return response("ok") { put("received", items.length()) }
    }

    /** The translation endpoint: {"q": [texts] or text, "target"} → {"data": {"translations": [{"translatedText"}]}}. */
    fun translate(body: String): Reply {
        val request = JSONObject(body)
        val target = request.getString("target")
        val texts = request.optJSONArray("q")?.let { strings(it) } ?: listOf(request.getString("q"))
        val translations = JSONArray(texts.map { JSONObject().put("translatedText", "[$target] $it") })
        return json(JSONObject().put("data", JSONObject().put("translations", translations)))
    }

    /** The page an order's paymentUrl opens. */
    fun paymentPage(id: String): Reply? = orders.getOrNull((id.toIntOrNull() ?: 0) - 1)?.let {
        Reply(200, "text/html; charset=utf-8", "<html><body><h1>Commande ${it.get("id")}</h1><p>Total : ${it.get("total")}</p></body></html>")
    }

    /** A category page: site/<path>.json. */
    fun page(path: String): Reply? =
        File(dir, "site/${path.trimEnd('/')}.json").takeIf { ".." !in path && it.isFile }?.let { json(JSONObject(it.readText())) }

    fun file(name: String): Reply? = File(dir, "files/$name").takeIf { ".." !in name && it.isFile }?.let {
        val type = mapOf("png" to "image/png", "jpg" to "image/jpeg", "pdf" to "application/pdf", "mp3" to "audio/mpeg", "wav" to "audio/wav")
        Reply(200, type[it.extension.lowercase()] ?: "application/octet-stream", it.readBytes())
    }

    private fun byId(id: String?): JSONObject? = users.values.firstOrNull { it.getLong("id").toString() == id }

    private fun user(u: JSONObject, more: JSONObject.() -> Unit = {}): Reply =
        response("ok") { put("user", copy(u).apply { remove("password"); remove("verification_code") }); more() }

    private fun blank(p: Map<String, String>, vararg names: String): Reply? =
        if (names.any { p[it].isNullOrBlank() }) response("missing_parameters") else null

    private fun response(status: String, more: JSONObject.() -> Unit = {}): Reply =
        json(JSONObject().put("response", JSONObject().put("status", status).apply(more)))

    private fun json(o: JSONObject) = Reply(200, "application/json; charset=utf-8", o.toString())

    /** A copy without the "changed" mark. */
    private fun copy(o: JSONObject) = JSONObject(o.toString()).apply { remove("changed") }

    /** The entities of several content files (app-<id>.json, app-<id>-<part>.json), as one content. */
    private fun merged(files: List<File>): JSONObject {
        val entities = JSONObject()
        for (file in files) {
            val part = JSONObject(file.readText()).getJSONObject("entities")
            for (name in part.keys()) {
                val list = entities.optJSONArray(name) ?: JSONArray().also { entities.put(name, it) }
                objects(part.getJSONArray(name)).forEach { list.put(it) }
            }
        }
        return JSONObject().put("entities", entities)
    }

    private fun objects(a: JSONArray) = MutableList(a.length()) { a.getJSONObject(it) }

    private fun strings(a: JSONArray) = List(a.length()) { a.getString(it) }
}
