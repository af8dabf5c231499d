// Stands in for the app's backend server: the HTTP API (JDK HttpServer) and the socket that NettyClient talks to.
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ApiError(val code: Int, msg: String) : Exception(msg)

private fun err(msg: String, code: Int = 1): Nothing = throw ApiError(code, msg)
private fun JsonObject.s(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
private fun JsonObject.i(k: String) = s(k)?.toDoubleOrNull()?.toInt() ?: 0
private fun JsonObject.d(k: String) = s(k)?.toDoubleOrNull() ?: 0.0
private fun JsonObject.put(k: String, v: Any?) = when (v) {
    null -> add(k, JsonNull.INSTANCE)
    is Number -> addProperty(k, v)
    is Boolean -> addProperty(k, v)
    is JsonElement -> add(k, v)
    else -> addProperty(k, v.toString())
}
private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { put(it.first, it.second) } }
private fun Map<String, String>.req(k: String, name: String = k) = get(k)?.takeIf { it.isNotBlank() } ?: err("缺少参数$name")
private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
private fun money(d: Double) = String.format(Locale.US, "%.2f", d)
private fun fmt(p: String, t: Long = System.currentTimeMillis()) = SimpleDateFormat(p, Locale.CHINA).format(Date(t))
private fun now() = fmt("yyyy-MM-dd HH:mm:ss")
private val CANCELLED = setOf(15, 20, 21, 22)

class StubServer(private val seedResource: String = "seed.json") {
    private val gson = Gson()
    private var http: HttpServer? = null
    private var sock: ServerSocket? = null
    val httpPort: Int get() = http!!.address.port
    val socketPort: Int get() = sock!!.localPort
    val baseUrl: String get() = "http://127.0.0.1:$httpPort/"

    val settings = JsonObject()
    val drivers = ArrayList<JsonObject>()
    val orders = ArrayList<JsonObject>()
    val trips = ArrayList<JsonObject>()
    val messages = ArrayList<JsonObject>()
    val records = ArrayList<JsonObject>()
    val settlements = ArrayList<JsonObject>()
    private val brands = ArrayList<JsonObject>()
    private val appSettings = JsonArray()
    private val cities = JsonObject()
    private val pages = JsonObject()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val keys = HashMap<String, String>()
    private val readIds = HashSet<String>()
    private val clearedIds = HashSet<String>()
    private val tracks = HashMap<String, JsonObject>()
    private val locations = ConcurrentHashMap<String, String>()
    private val clients = CopyOnWriteArrayList<Socket>()
    /** Every line the socket received, oldest first. */
    val socketLines = CopyOnWriteArrayList<String>()
    private var seq = 5000
    val routes = HashMap<String, (Map<String, String>) -> Any?>()

    fun lastLocation(orderId: String): String? = locations[orderId]
    @Synchronized fun order(id: String): JsonObject? = sub(id)?.deepCopy()
    @Synchronized fun orderState(id: String): Int? = sub(id)?.i("state")
    @Synchronized fun driver(phone: String): JsonObject? = drivers.find { it.s("phone") == phone }?.deepCopy()
    fun randomKey(driverId: String): String? = keys[driverId]
    fun storedFile(name: String): ByteArray? = files[name]
    val clientCount: Int get() = clients.size

    fun start() {
        load()
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        val ss = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        sock = ss
        thread(isDaemon = true, name = "stub-socket") {
            while (!ss.isClosed) {
                val c = try { ss.accept() } catch (e: Exception) { break }
                clients += c
                thread(isDaemon = true) {
                    try { c.getInputStream().bufferedReader().forEachLine { onLine(it) } } catch (e: Exception) { }
                    clients -= c
                }
            }
        }
    }

    fun stop() {
        http?.stop(0)
        sock?.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
    }

    /** Writes one line to every connected socket client. */
    fun push(line: String) = clients.forEach { c ->
        synchronized(c) { runCatching { c.getOutputStream().apply { write("$line\n".toByteArray(Charsets.UTF_8)); flush() } } }
    }

    private fun push(code: String, data: JsonObject) = push(obj("code" to code, "data" to data.toString()).toString())

    private fun onLine(line: String) {
        socketLines += line
        val o = runCatching { JsonParser.parseString(line).asJsonObject }.getOrNull() ?: return
        if (o.s("code") == "23") {
            val d = o.get("data")?.let { if (it.isJsonPrimitive) JsonParser.parseString(it.asString) else it }
            if (d != null && d.isJsonObject) d.asJsonObject.s("orderId")?.let { locations[it] = d.toString() }
        }
    }

    // ---- seed ----
    private fun load() {
        val f = File(seedResource)
        val raw = if (f.isFile) f.readText() else javaClass.classLoader.getResourceAsStream(seedResource)!!.reader(Charsets.UTF_8).readText()
        // "@-3d" in the seed stands for the date 3 days before today (yyyy-MM-dd)
        val text = Regex("@(-?\\d+)d").replace(raw) { fmt("yyyy-MM-dd", System.currentTimeMillis() + it.groupValues[1].toLong() * 86400000L) }
        val seed = JsonParser.parseString(text).asJsonObject
        fun list(k: String) = seed.getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()
        seed.getAsJsonObject("settings")?.entrySet()?.forEach { settings.add(it.key, it.value) }
        seed.getAsJsonArray("appSettings")?.let { appSettings.addAll(it) }
        seed.getAsJsonObject("cities")?.entrySet()?.forEach { cities.add(it.key, it.value) }
        seed.getAsJsonObject("pages")?.entrySet()?.forEach { pages.add(it.key, it.value) }
        brands += list("brands")
        list("drivers").forEach { d -> d.put("pwd", md5(d.s("password").orEmpty())); d.remove("password"); drivers += d }
        trips += list("trips")
        list("orders").forEach { o ->
            val t = trips.find { it.s("parentOrderId") == o.s("parentOrderId") }
            for (k in listOf("driverId", "moduleId")) if (!o.has(k)) o.put(k, t?.s(k))
            o.put("orderId", o.s("id"))
            if (!o.has("orderNo")) o.put("orderNo", "WY" + o.s("id"))
            if (!o.has("createTime")) o.put("createTime", o.s("ridingTime") + ":00")
            if (!o.has("ridingNum")) o.put("ridingNum", "1")
            if (!o.has("userId")) o.put("userId", "u" + o.s("id"))
            if (!o.has("easemobId")) o.put("easemobId", "p" + o.s("userId"))
            orders += o
        }
        messages += list("messages")
        messages.filter { it.i("read") == 1 }.forEach { m -> drivers.forEach { readIds += "${it.s("id")}/${m.s("id")}" } }
        records += list("records")
        settlements += list("settlements")
    }

    // ---- lookups ----
    private fun drv(p: Map<String, String>): JsonObject {
        val id = p["driverId"] ?: p["id"] ?: err("缺少参数driverId")
        return drivers.find { it.s("id") == id } ?: err("司机不存在")
    }
    private fun sub(id: String?) = orders.find { it.s("id") == id || it.s("orderId") == id }
    private fun trip(id: String?) = trips.find { it.s("parentOrderId") == id }
    private fun tripOf(id: String?) = trip(id) ?: trip(sub(id)?.s("parentOrderId"))
    private fun subs(t: JsonObject?) = orders.filter { t != null && it.s("parentOrderId") == t.s("parentOrderId") }
    private fun <T> page(l: List<T>, p: Map<String, String>): List<T> {
        val size = p["size"]?.toIntOrNull() ?: 20
        val from = ((p["current"]?.toIntOrNull() ?: 1) - 1).coerceAtLeast(0) * size
        return if (from >= l.size) emptyList() else l.subList(from, minOf(l.size, from + size))
    }
    private fun arr(l: List<Any>) = JsonArray().apply { l.forEach { add(if (it is JsonElement) it else com.google.gson.JsonPrimitive(it.toString())) } }
    private fun orderOf(p: Map<String, String>): JsonObject {
        val o = sub(p.req("orderId", "订单号")) ?: err("订单不存在")
        if (o.i("state") in CANCELLED) err("订单已取消")
        return o
    }

    /** The order with its trip's fields merged in, so it parses both as Order and as TripOrder. */
    private fun info(id: String): JsonObject {
        val o = sub(id) ?: subs(trip(id)).let { l -> l.firstOrNull { it.i("state") < 8 } ?: l.firstOrNull() } ?: err("订单不存在")
        val t = trip(o.s("parentOrderId"))
        val siblings = subs(t).ifEmpty { listOf(o) }
        return o.deepCopy().apply {
            t?.entrySet()?.forEach { if (!has(it.key)) add(it.key, it.value) }
            if (!has("parentOrderId")) put("parentOrderId", o.s("id"))
            put("seatNum", siblings.filter { it.i("state") !in CANCELLED }.sumOf { it.i("ridingNum") })
            put("parentOrderState", siblings.minOf { it.i("state") })
            put("orderList", arr(siblings))
        }
    }

    private fun cancelFee(o: JsonObject): Double = when (o.i("state")) {
        in CANCELLED -> err("订单已取消")
        in 0..4 -> 0.0
        5 -> settings.d("cancelFee").takeIf { it > 0 } ?: 5.0
        6, 7 -> err("乘客已上车，无法取消订单")
        else -> err("订单已完成，无法取消")
    }

    private fun step(p: Map<String, String>, from: Int, to: Int, timeKey: String) {
        val o = orderOf(p)
        if (o.i("state") != from) err("订单当前状态为${label(o.i("state"))}，无法执行该操作")
        o.put("state", to)
        o.put(timeKey, now())
    }

    private fun label(s: Int) = when (s) {
        0, 2 -> "等待应答"; 3 -> "等待服务"; 4 -> "去接乘客"; 5 -> "等候乘客"; 6, 7 -> "服务中"
        8 -> "乘客待付款"; 9 -> "已完成"; in CANCELLED -> "已取消"; else -> "未知"
    }

    private fun subsidy(t: JsonObject): JsonObject {
        val total = t.i("totalSeatNum")
        val empty = (total - subs(t).filter { it.i("state") !in CANCELLED }.sumOf { it.i("ridingNum") }).coerceAtLeast(0)
        val cost = t.d("applyCost")
        return obj("applyCost" to money(cost), "applyMoney" to money(cost * empty), "applyNum" to empty,
                "totalSeatNum" to total, "auditState" to t.i("auditState"))
    }

    private fun visibleMsgs(d: JsonObject) = messages.filter {
        (it.s("driverId") ?: d.s("id")) == d.s("id") && "${d.s("id")}/${it.s("id")}" !in clearedIds
    }.sortedByDescending { it.s("createTime") }

    private fun isRead(d: JsonObject, m: JsonObject) = "${d.s("id")}/${m.s("id")}" in readIds

    /** yyyy-MM-dd from "2024-3-5", "2024.03.05", "2024年3月5日" or "2024-03"; null for 不限/empty. */
    private fun day(s: String?, end: Boolean): String? {
        val m = Regex("(\\d{4})\\D*(\\d{1,2})?\\D*(\\d{1,2})?").find(s ?: return null) ?: return null
        val (y, mo, d) = m.destructured
        return "$y-${(mo.ifEmpty { if (end) "12" else "1" }).padStart(2, '0')}-${(d.ifEmpty { if (end) "31" else "1" }).padStart(2, '0')}"
    }

    private fun addDriver(p: Map<String, String>, full: Boolean): JsonObject {
        for ((k, n) in listOf("phone" to "手机号", "driverPwd" to "密码", "driverName" to "姓名", "idCard" to "身份证号")) p.req(k, n)
        if (drivers.any { it.s("phone") == p["phone"] }) err("该手机号已注册")
        if (full && p["driverType"] != "1") for ((k, n) in listOf("vehicleNo" to "车牌号", "modelId" to "车型")) p.req(k, n)
        val d = JsonObject()
        p.forEach { (k, v) -> d.put(k, v) }
        val brand = brands.find { b -> b.getAsJsonArray("modelList").any { it.asJsonObject.s("modelId") == p["modelId"] } }
        val ids = p["serviceModuleIds"].orEmpty()
        d.put("id", "${++seq}"); d.put("pwd", p["driverPwd"]); d.put("name", p["driverName"])
        d.put("moduleId", if (ids.contains("3") || ids == "1") "1" else "2")
        d.put("brand", brand?.s("name")); d.put("model", brand?.getAsJsonArray("modelList")?.map { it.asJsonObject }?.find { it.s("modelId") == p["modelId"] }?.s("modelName"))
        d.put("faceUrl", p["faceRecognitionUrl"]); d.put("workState", 0); d.put("balance", 0.0)
        drivers += d
        return JsonObject()
    }

    private fun on(vararg paths: String, f: (Map<String, String>) -> Any?) = paths.forEach { routes[it] = f }

    init {
        on("api/querySet") { settings }
        on("more/queryAppSet") { appSettings }
        on("driver/login") { p ->
            val area = p["areaNo"].orEmpty().trimStart('+')
            val d = drivers.find { it.s("phone") == p.req("phone", "手机号") && it.s("areaNo").orEmpty().trimStart('+').let { a -> a.isEmpty() || area.isEmpty() || a == area } }
                    ?: err("账号不存在，请先注册")
            if (!d.s("pwd").equals(p.req("password", "密码"), true)) err("密码错误")
            val key = UUID.randomUUID().toString().replace("-", "").take(16)
            keys[d.s("id")!!] = key
            obj("userId" to d.s("id"), "token" to UUID.randomUUID().toString(), "random_key" to key, "phone" to d.s("phone"),
                    "areaNo" to d.s("areaNo"), "moduleId" to d.s("moduleId"), "driverType" to d.s("driverType"),
                    "faceUrl" to d.s("faceUrl"), "name" to d.s("name"))
        }
        on("driver/register") { addDriver(it, true) }
        on("driver/registerBackup") { addDriver(it, false) }

        // ---- home ----
        on("driver/home/info") { p ->
            val d = drv(p)
            val done = orders.filter { it.s("driverId") == d.s("id") && it.i("state") in 8..9 }
            fun ended(prefix: String) = done.filter { it.s("endTravelTime").orEmpty().startsWith(prefix) }
            val today = ended(fmt("yyyy-MM-dd")); val month = ended(fmt("yyyy-MM"))
            obj("brand" to d.s("brand"), "model" to d.s("model"), "vehicleColor" to d.s("vehicleColor"), "vehicleNo" to d.s("vehicleNo"),
                    "todayOrderCount" to "${today.size}", "monthOrderCount" to "${month.size}",
                    "todayOrderMoney" to today.sumOf { it.d("money") }, "monthOrderMoney" to month.sumOf { it.d("money") },
                    "workState" to d.i("workState"))
        }
        on("driver/home/workState") { p ->
            val d = drv(p)
            d.put("workState", p["workState"]?.toDoubleOrNull()?.toInt() ?: (1 - d.i("workState")))
            obj("workState" to d.i("workState"))
        }
        on("driver/home/orderList") { p ->
            val d = drv(p)
            orders.filter { it.s("driverId") == d.s("id") && it.s("moduleId") == d.s("moduleId") && it.i("state") in 3..7 }.sortedBy { it.s("ridingTime") }
        }
        on("driver/home/deleteParentOrder") { p ->
            val t = tripOf(p.req("parentOrderId", "订单号")) ?: err("订单不存在")
            if (subs(t).any { it.i("state") < 8 }) err("行程尚未结束，无法删除")
            subs(t).forEach { it.put("deleted", true) }
            JsonObject()
        }

        // ---- orders, express (ec) and taxi (tc) ----
        for ((m, module) in listOf("ec" to "2", "tc" to "1")) {
            on("$m/driver/getOrderList") { p ->
                val d = drv(p)
                page(orders.filter { it.s("driverId") == d.s("id") && it.s("moduleId") == module && !it.has("deleted") }
                        .sortedByDescending { it.s("ridingTime") }, p)
            }
            on("$m/driver/getOrderInfo") { p -> info(p.req("orderId", "订单号")) }
            on("$m/userOrder/imputedCancelMoney") { p ->
                val o = sub(p.req("orderId", "订单号")) ?: err("订单不存在")
                val fee = cancelFee(o)
                obj("cancelMoney" to money(fee), "state" to o.i("state"), "orderId" to o.s("orderId"))
            }
            on("$m/userOrder/cancelOrder") { p ->
                val o = sub(p.req("orderId", "订单号")) ?: err("订单不存在")
                val fee = cancelFee(o)
                val byDriver = p["isCancelDriver"] == "1"
                if (byDriver && p["reason"].isNullOrBlank()) err("请选择取消原因")
                o.put("state", if (byDriver) 21 else 20); o.put("cancelMoney", fee)
                o.put("reason", p["reason"]); o.put("reasonMark", p["reasonMark"]); o.put("cancelTime", now())
                null
            }
            on("$m/driverOrder/toDepAddress") { step(it, 3, 4, "toDepTime"); JsonObject() }
            on("$m/driverOrder/arriveDepAddress") { step(it, 4, 5, "waitTimeDriver"); JsonObject() }
            on("$m/driverOrder/confirmOnCar") { step(it, 5, 6, "onCarTime"); JsonObject() }
            on("$m/driverOrder/beganToTravel") { p ->
                val id = p.req("orderId", "订单号")
                if (sub(id)?.let { it.i("state") in CANCELLED } == true && trip(id) == null) err("订单已取消")
                val t = tripOf(id)
                val boarded = (if (t == null) listOfNotNull(sub(id)) else subs(t)).filter { it.i("state") == 6 }
                if (boarded.isEmpty()) err("没有已上车的乘客，无法开始行程")
                boarded.forEach { it.put("state", 7); it.put("beginTravelTime", now()) }
                JsonObject()
            }
            on("$m/driverOrder/completeTheTravel") { p ->
                val id = p.req("orderId", "订单号")
                val o = sub(id)
                val l = if (o != null) listOf(orderOf(p)) else subs(trip(id) ?: err("订单不存在")).filter { it.i("state") == 7 }
                if (o != null && o.i("state") != 7) err("订单当前状态为${label(o.i("state"))}，无法结束行程")
                if (l.isEmpty()) err("没有行程中的乘客，无法结束行程")
                l.forEach { it.put("state", 8); it.put("endTravelTime", now()) }
                JsonObject()
            }
            on("$m/driverOrder/bindAmapTrack") { p ->
                drv(p)
                val orderId = p.req("orderId", "订单号")
                sub(orderId) ?: err("订单不存在")
                tracks.getOrPut(orderId) {
                    val n = tracks.size + 1
                    val sid = settings.s("amapServiceId") ?: "100001"
                    obj("serviceId" to sid, "terminalId" to "${200000 + n}", "trackId" to "${300000 + n}",
                            "sid" to sid, "tid" to "${200000 + n}", "trid" to "${300000 + n}")
                }
            }
        }
        on("getSeatSubsidies") { p -> subsidy(tripOf(p.req("parentOrderId", "行程号")) ?: err("行程不存在")) }
        on("applySeatSubsidies") { p ->
            val t = tripOf(p.req("parentOrderId", "行程号")) ?: err("行程不存在")
            if (t.i("auditState") != 0) err("已申请过空补，请勿重复申请")
            if (subsidy(t).i("applyNum") == 0) err("本次行程没有空位，无需申请")
            t.put("auditState", 2); t.put("applyTime", now())
            JsonObject()
        }

        // ---- the passenger side, to drive pushes ----
        on("passenger/cancelOrder") { p ->
            val o = orderOf(p)
            if (o.i("state") >= 6) err(if (o.i("state") >= 8) "订单已完成，无法取消" else "已上车，无法取消订单")
            o.put("state", 20); o.put("reason", p["reason"] ?: "乘客取消"); o.put("cancelTime", now())
            push("cancel", obj("orderId" to o.s("orderId")))
            JsonObject()
        }
        on("passenger/joinTrip") { p ->
            val t = trip(p.req("parentOrderId", "行程号")) ?: err("行程不存在")
            val l = subs(t)
            if (l.none { it.i("state") < 8 }) err("行程已结束")
            val num = p["peopleNum"]?.toIntOrNull() ?: 1
            if (l.filter { it.i("state") !in CANCELLED }.sumOf { it.i("ridingNum") } + num > t.i("totalSeatNum")) err("座位不足")
            val first = l.first()
            val id = "${++seq}"
            val o = obj("id" to id, "orderId" to id, "parentOrderId" to t.s("parentOrderId"), "driverId" to t.s("driverId"),
                    "moduleId" to t.s("moduleId"), "state" to 3, "ridingNum" to "$num", "orderNo" to "WY$id", "createTime" to now(),
                    "ridingTime" to fmt("yyyy-MM-dd HH:mm", System.currentTimeMillis() + 1800000L), "userId" to id, "easemobId" to "p$id",
                    "nickName" to (p["nickName"] ?: "新乘客"), "phone" to (p["phone"] ?: "13900009999"), "gender" to (p["gender"] ?: "男"),
                    "orderCount" to "1", "isAppointmentOrder" to 0)
            for (k in listOf("depAddress", "depLat", "depLon", "destAddress", "destLat", "destLon")) o.put(k, p[k] ?: first.s(k))
            o.put("money", p["money"]?.toDoubleOrNull() ?: first.d("money")); o.put("mark", p["mark"] ?: "")
            orders += o
            push("newOrder", obj("orderId" to id, "orderType" to t.s("moduleId"), "orderTime" to o.s("ridingTime"),
                    "depAddress" to o.s("depAddress"), "destAddress" to o.s("destAddress"), "parentOrderId" to t.s("parentOrderId"),
                    "distance" to 1.2, "depLon" to o.d("depLon"), "depLat" to o.d("depLat"), "destLon" to o.d("destLon"),
                    "destLat" to o.d("destLat"), "peopleNum" to num, "money" to o.d("money"), "mark" to o.s("mark")))
            obj("orderId" to id)
        }

        // ---- messages ----
        on("driver/message/list") { p ->
            val d = drv(p)
            val l = visibleMsgs(d).map { m ->
                m.deepCopy().apply { val r = if (isRead(d, m)) 1 else 0; put("messageIsRead", r); put("noticeIsRead", r); remove("read") }
            }
            if (p.containsKey("current")) page(l, p) else l
        }
        on("driver/message/read") { p ->
            val d = drv(p)
            val m = visibleMsgs(d).find { it.s("id") == p["id"] } ?: err("消息不存在")
            readIds += "${d.s("id")}/${m.s("id")}"
            JsonObject()
        }
        on("driver/message/clear") { p ->
            val d = drv(p)
            visibleMsgs(d).forEach { clearedIds += "${d.s("id")}/${it.s("id")}" }
            JsonObject()
        }
        on("driver/message/unreadCount") { p -> drv(p).let { d -> visibleMsgs(d).count { !isRead(d, it) } } }

        // ---- wallet ----
        fun mine(d: JsonObject, income: Int) = records.filter { it.s("driverId") == d.s("id") && it.i("isIncome") == income }.sortedByDescending { it.s("createTime") }
        on("driver/wallet/home") { p ->
            val d = drv(p)
            obj("balanceMoney" to d.d("balance"), "orderMoney" to mine(d, 1).sumOf { it.d("money") },
                    "cancelOrderMoney" to mine(d, 0).sumOf { it.d("money") }, "bankName" to d.s("bankName"), "cardNo" to d.s("cardNo"))
        }
        on("driver/wallet/incomeList") { p -> page(mine(drv(p), 1), p) }
        on("driver/wallet/penaltyList") { p ->
            val b = day(p["beginTime"]?.takeIf { it != "不限" }, false)
            val e = day(p["endTime"]?.takeIf { it != "不限" }, true)
            page(mine(drv(p), 0).filter { r ->
                val t = r.s("createTime").orEmpty().take(10)
                (b == null || t >= b) && (e == null || t <= e)
            }, p)
        }
        on("driver/wallet/settlementList") { p ->
            val d = drv(p)
            page(settlements.filter { it.s("driverId") == d.s("id") }.sortedByDescending { it.s("createTime") }, p)
        }
        on("driver/wallet/withdraw") { p ->
            val d = drv(p)
            val amount = p["money"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: err("请输入正确的提现金额")
            if (d.s("cardNo").isNullOrEmpty()) err("请先绑定银行卡")
            if (amount > d.d("balance") + 1e-9) err("余额不足")
            val left = Math.round((d.d("balance") - amount) * 100) / 100.0
            d.put("balance", left)
            settlements += obj("id" to "${++seq}", "driverId" to d.s("id"), "applyMoney" to amount, "balance" to left,
                    "auditState" to 0, "auditMark" to "", "auditTime" to "", "createTime" to now())
            JsonObject()
        }
        on("driver/wallet/bindBank") { p ->
            val d = drv(p)
            fun b64(k: String, n: String) = runCatching { String(Base64.getDecoder().decode(p.req(k, n)), Charsets.UTF_8) }.getOrElse { err("${n}格式错误") }
            val card = b64("cardNo", "银行卡号")
            if (card.length < 16 || !card.all { it.isDigit() }) err("请输入正确的银行卡号")
            d.put("bankName", p.req("bankName", "开户银行")); d.put("cardNo", card)
            d.put("ownerIdCard", b64("idCard", "身份证号")); d.put("ownerName", b64("ownerName", "持卡人姓名"))
            JsonObject()
        }

        // ---- common ----
        on("common/cityList") { cities.keySet().toList() }
        on("common/companyList") { p -> cities.getAsJsonArray(p.req("city", "城市")) ?: JsonArray() }
        on("common/modelList") { p ->
            val m = p["moduleId"].orEmpty()
            // Sent Z→A: the app shows brands in reverse of the order received.
            brands.filter { m.isEmpty() || it.s("moduleIds").orEmpty().split(",").contains(m) }.sortedByDescending { it.s("initial") }
        }
        on("common/upload") { p -> p["file"] ?: err("未收到文件") }
    }

    // ---- HTTP ----
    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        try {
            val file = files[path.removePrefix("files/")]
            val html = when {
                path == "notice/detail" -> {
                    val id = form(ex.requestURI.rawQuery.orEmpty(), HashMap())["id"]
                    val m = messages.find { it.s("id") == id }
                    "<html><head><meta charset=\"utf-8\"><title>公告详情</title></head><body>" +
                            (if (m == null) "<p>公告不存在</p>" else "<h3>${m.s("title")}</h3><p>${m.s("createTime")}</p><div>${m.s("content").orEmpty()}</div>") +
                            "</body></html>"
                }
                pages.has(path) -> pages.get(path).asString
                else -> null
            }
            when {
                path.startsWith("files/") && file != null -> reply(ex, 200, file, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
                html != null -> reply(ex, 200, html.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
                else -> {
                    val route = routes[path]
                    val out = if (route == null) obj("code" to 404, "msg" to "接口不存在：$path") else try {
                        obj("code" to 0, "msg" to "操作成功", "data" to gson.toJsonTree(route(params(ex))))
                    } catch (e: ApiError) {
                        obj("code" to e.code, "msg" to e.message)
                    }
                    reply(ex, if (route == null) 404 else 200, out.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(ex, 500, obj("code" to 500, "msg" to "服务器错误：${e.message}").toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun form(s: String, m: MutableMap<String, String>): MutableMap<String, String> {
        s.split('&').filter { it.isNotEmpty() }.forEach {
            val kv = it.split("=", limit = 2)
            m[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        return m
    }

    private fun params(ex: HttpExchange): Map<String, String> {
        val m = form(ex.requestURI.rawQuery.orEmpty(), HashMap())
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.requestBody.readBytes()
        when {
            type.startsWith("multipart/") -> multipart(type, body, m)
            type.contains("x-www-form-urlencoded") -> form(String(body, Charsets.UTF_8), m)
            body.isNotEmpty() -> {
                var o = JsonParser.parseString(String(body, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
                if (o.has("object") && o.has("sign")) o = unsign(o)
                o.entrySet().forEach { (k, v) -> if (!v.isJsonNull) m[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
            }
        }
        return m
    }

    /** {"object": Base64 JSON, "sign": md5(object + random_key)}: checks the sign against the key issued at login. */
    private fun unsign(o: JsonObject): JsonObject {
        val text = o.s("object")!!
        val inner = JsonParser.parseString(String(Base64.getDecoder().decode(text), Charsets.UTF_8)).asJsonObject
        val who = inner.s("driverId") ?: inner.s("id")
        // before login the app has no random_key and signs with "null"
        val candidates = keys[who]?.let { listOf(it) } ?: (keys.values + listOf("null", ""))
        if (candidates.none { md5(text + it).equals(o.s("sign"), true) }) err("签名错误，请重新登录", 401)
        return inner
    }

    private fun multipart(type: String, body: ByteArray, m: MutableMap<String, String>) {
        val boundary = "--" + type.substringAfter("boundary=").substringBefore(';').trim('"', ' ')
        for (part in String(body, Charsets.ISO_8859_1).split(boundary)) {
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName == null) m[name] = String(bytes, Charsets.UTF_8) else {
                val stored = "${++seq}_" + fileName.substringAfterLast('/').replace(Regex("[^\\w.-]"), "_")
                files[stored] = bytes
                m[name] = baseUrl + "files/" + stored
            }
        }
    }
}
