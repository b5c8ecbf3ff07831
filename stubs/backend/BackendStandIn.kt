// Stand-in for the app's backend (the host that ApiClient.backend names by default).
// An HTTP server on a free loopback port serves every route that ApiClient calls, with accounts,
// tokens, devices, plans, sessions, tickets and rooms kept in memory and computed from what the app
// sends. Beside it stand the server side of the probes: for each of the three servers that access
// returns, its own UDP echo port that answers the 12-byte probe datagrams after that server's fixed
// delay (fra-2 20 ms, fra-1 90 ms, ams-1 160 ms, so fra-2 is the nearest), and a TCP listener
// standing as the VLESS port, all on loopback.
// Billing always answers unpaid: no payment is ever taken. Google sign-in is a plain page here
// that completes a session for the email typed into it.
package tech.selvera.boost.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val updateFile: File = File("stubs/backend/update.apk")) : AutoCloseable {
    class Account(val id: Int, val email: String, val password: String?, val friend: String) {
        var verified = false
        var paidUntil = 0L
        var trialUntil = 0L
        var trialUsed = false
        var device: String? = null
        var deviceName = ""
        val mails = mutableListOf<String>()
    }

    class Room(val id: String, val code: String, val name: String) {
        val members = linkedSetOf<Account>()
        val connected = linkedSetOf<Account>()
    }

    private class Plan(val id: String, val name: String, val price: Int, val days: Int)

    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    /** Each server's echo delay in ms; its echo socket answers a probe datagram that long after it came. */
    private val echoDelays = mapOf("fra-1" to 90L, "fra-2" to 20L, "ams-1" to 160L)
    private val echoes = echoDelays.mapValues { DatagramSocket(0, loopback) }
    private val replies = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-echo").apply { isDaemon = true } }
    private val vless = ServerSocket(0, 50, loopback)
    private val random = SecureRandom()
    val accounts = linkedMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    /** A token issued by rotation, mapped to the token it replaced until the app first uses it. */
    private val rotated = mutableMapOf<String, String>()
    private val oauth = mutableMapOf<String, Account?>()
    private val plans = listOf(Plan("month", "Месяц", 299, 30), Plan("quarter", "3 месяца", 799, 90), Plan("year", "Год", 2490, 365))
    private val promos = mapOf("FRIEND10" to 10, "GAMER25" to 25)
    val payments = mutableListOf<JSONObject>()
    val sessions = linkedMapOf<String, JSONObject>()
    val tickets = linkedMapOf<String, JSONObject>()
    val rooms = linkedMapOf<String, Room>()
    val updateVersion = "1.1.0"
    val url = "http://${loopback.hostAddress}:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            val reply = try {
                synchronized(this) { handle(exchange) }
            } catch (e: Failure) {
                json(JSONObject().put("error", e.message), e.status)
            } catch (e: Exception) {
                json(JSONObject().put("error", "Неверный запрос"), 400)
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        http.start()
        echoes.forEach { (id, echo) ->
            daemon("echo-$id") {
                while (!echo.isClosed) {
                    val packet = DatagramPacket(ByteArray(64), 64)
                    echo.receive(packet)
                    // Only the probe datagrams are reflected: 12 bytes starting with "LBHE".
                    if (packet.length == 12 && String(packet.data, 0, 4, Charsets.US_ASCII) == "LBHE") {
                        replies.schedule({ runCatching { echo.send(packet) } }, echoDelays.getValue(id), TimeUnit.MILLISECONDS)
                    }
                }
            }
        }
        daemon("vless") { while (!vless.isClosed) vless.accept().close() }
    }

    /** Takes the probe services down, so that every server of [access] becomes unreachable. */
    fun closeProbes() {
        echoes.values.forEach(DatagramSocket::close)
        vless.close()
    }

    override fun close() {
        http.stop(0)
        closeProbes()
        replies.shutdownNow()
    }

    private class Failure(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val type: String)

    private fun json(value: JSONObject, status: Int = 200) = Reply(status, value.toString().toByteArray(), "application/json; charset=utf-8")
    private fun html(text: String) = Reply(200, text.toByteArray(), "text/html; charset=utf-8")

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, message)

    private fun handle(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        // The first use of a rotated token retires the one it replaced.
        rotated.remove(bearer)?.let(tokens::remove)
        return when {
            path.startsWith("/api/app/") -> {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
                json(app(path.removePrefix("/api/app/"), body, bearer))
            }
            path.startsWith("/api/avatar/") -> {
                if (bearer == null || bearer !in tokens) fail(401, "Войдите в аккаунт")
                avatar(path.substringAfterLast('/').toInt())
            }
            path == "/api/android-update" -> json(update(query["abi"].orEmpty()))
            path.startsWith("/files/") -> {
                if (ABIS.none { path == "/files/LBH-Boost-Android-$updateVersion-$it.apk" }) fail(404, "Файл не найден")
                Reply(200, updateFile.readBytes(), "application/vnd.android.package-archive")
            }
            path == "/terms" -> html("<h1>Пользовательское соглашение</h1><p>Условия использования сервиса ускорения (страница стенда).</p>")
            path == "/privacy" -> html("<h1>Политика конфиденциальности</h1><p>Как сервис ускорения обрабатывает персональные данные (страница стенда).</p>")
            path == "/oauth/google" -> html(googlePage(query["s"].orEmpty(), query["email"]))
            path == "/verify" -> {
                val account = accounts.values.firstOrNull { query["t"] in it.mails } ?: fail(404, "Ссылка недействительна")
                account.verified = true
                html("<p>Почта ${account.email} подтверждена</p>")
            }
            path.startsWith("/pay/") -> {
                val payment = payments.firstOrNull { it.getString("id") == path.removePrefix("/pay/") } ?: fail(404, "Платёж не найден")
                html("<p>Оплата «${payment.getString("plan")}»: ${payment.getInt("price")} ₽. Платежи на стенде не проводятся.</p>")
            }
            else -> fail(404, "Не найдено")
        }
    }

    private fun app(route: String, body: JSONObject, bearer: String?): JSONObject {
        val fingerprint = body.optString("fp")
        when (route) {
            "register" -> {
                val email = body.optString("email").trim().lowercase()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "Неверный email")
                if (body.optString("password").length < 6) fail(400, "Пароль должен быть не короче 6 символов")
                if (!body.optBoolean("consent") || !body.optBoolean("termsAccepted") || !body.optBoolean("ageConfirmed")) {
                    fail(400, "Нужны согласие на обработку данных, принятие условий и подтверждение возраста")
                }
                if (email in accounts) fail(409, "Аккаунт с таким email уже есть")
                val account = Account(accounts.size + 1, email, body.getString("password"), body.optString("friend"))
                accounts[email] = account
                sendConfirmation(account)
                return JSONObject().put("token", issue(account))
            }
            "login" -> {
                val account = accounts[body.optString("email").trim().lowercase()]
                if (account?.password == null || account.password != body.optString("password")) fail(400, "Неверный email или пароль")
                return JSONObject().put("token", issue(account))
            }
            "oauth-poll" -> {
                val session = body.optString("s")
                if (session !in oauth) oauth[session] = null
                // A completed session hands out its token once.
                val account = oauth[session] ?: return JSONObject().put("status", "pending")
                oauth.remove(session)
                return JSONObject().put("token", issue(account))
            }
            "support-log" -> {
                val code = newCode { it in tickets }
                tickets[code] = JSONObject(body.toString()).put("code", code).put("status", "Открыто, ждёт ответа поддержки")
                    .put("account", bearer?.let { tokens[it]?.email })
                return JSONObject().put("code", code)
            }
            "support-status" -> {
                val ticket = tickets[body.optString("code").trim().uppercase()] ?: fail(404, "Обращение с таким кодом не найдено")
                return JSONObject().put("code", ticket.getString("code")).put("status", ticket.getString("status"))
                    .put("lines", ticket.optJSONArray("lines")?.length() ?: 0)
            }
        }
        val account = bearer?.let { tokens[it] } ?: fail(401, "Войдите в аккаунт")
        when (route) {
            "me" -> {
                val result = describe(account, fingerprint)
                if (body.optBoolean("rot")) {
                    // Rotation: the old token keeps working until the app first uses the new one, so
                    // overlapping refreshes do not sign it out.
                    result.put("newToken", issue(account).also { rotated[it] = bearer!! })
                }
                return result
            }
            "verify-resend" -> {
                if (account.verified) fail(400, "Почта уже подтверждена")
                sendConfirmation(account)
                return JSONObject().put("sent", true)
            }
            "bind" -> {
                account.device = fingerprint
                account.deviceName = body.optString("pcName")
                return describe(account, fingerprint)
            }
            "trial" -> {
                if (account.trialUsed) fail(409, "Пробный период уже использован")
                account.trialUsed = true
                account.trialUntil = System.currentTimeMillis() + 3 * DAY
                account.device = fingerprint
                account.deviceName = body.optString("pcName")
                return describe(account, fingerprint)
            }
            "promo" -> return JSONObject().put("code", body.optString("code").uppercase()).put("discount", discount(body.optString("code")))
            "plans" -> {
                val discount = discount(body.optString("promo"))
                return JSONObject().put("discount", discount).put("plans", JSONArray(plans.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("days", it.days).put("price", it.price * (100 - discount) / 100)
                }))
            }
            "pay" -> {
                val plan = plans.firstOrNull { it.id == body.optString("plan") } ?: fail(400, "Такого тарифа нет")
                val id = UUID.randomUUID().toString()
                payments.add(JSONObject().put("id", id).put("account", account.email).put("plan", plan.name)
                    .put("price", plan.price * (100 - discount(body.optString("promo"))) / 100))
                return JSONObject().put("id", id).put("url", "$url/pay/$id")
            }
            "pay-sync" -> {
                val paid = account.paidUntil > System.currentTimeMillis()
                return JSONObject().put("paid", paid).put("status", if (paid) "paid" else "unpaid")
            }
            "access" -> {
                if (maxOf(account.paidUntil, account.trialUntil) <= System.currentTimeMillis()) fail(403, "Нет активной подписки: оформите тариф или пробный период")
                if (account.device != fingerprint) fail(403, "Ускорение доступно только на привязанном устройстве")
                val host = loopback.hostAddress
                val servers = listOf(Triple("fra-1", "Франкфурт 1", "Германия"), Triple("fra-2", "Франкфурт 2", "Германия"), Triple("ams-1", "Амстердам", "Нидерланды"))
                return JSONObject().put("key", sha256("key:${account.id}:${account.email}")).put("servers", JSONArray(servers.map { (id, name, location) ->
                    JSONObject().put("id", id).put("name", name).put("location", location).put("host", host).put("port", vless.localPort)
                        .put("echoPort", echoes.getValue(id).localPort).put("sni", "localhost")
                        .put("vless", JSONObject().put("port", vless.localPort).put("publicKey", sha256("reality:$id").take(43)).put("shortId", id.hashCode().toUInt().toString(16)).put("sni", "localhost"))
                }))
            }
            "sessions" -> {
                val key = body.optString("sessionKey")
                if (key.isBlank()) fail(400, "Нет ключа сессии")
                val duplicate = key in sessions
                if (!duplicate) sessions[key] = JSONObject(body.toString()).put("account", account.email)
                return JSONObject().put("ok", true).put("duplicate", duplicate)
            }
            "lan-room" -> return lanRoom(account, body)
        }
        fail(404, "Неизвестный запрос")
    }

    private fun lanRoom(account: Account, body: JSONObject): JSONObject {
        fun member(): Room = rooms[body.optString("roomId")]?.takeIf { account in it.members } ?: fail(404, "Комната не найдена")
        when (body.optString("action")) {
            "create" -> {
                val name = body.optString("name").trim()
                if (name.isEmpty()) fail(400, "Введите название комнаты")
                val code = newCode { code -> rooms.values.any { it.code == code } }
                val room = Room(UUID.randomUUID().toString(), code, name)
                room.members.add(account)
                rooms[room.id] = room
                return JSONObject().put("room", describe(room))
            }
            "join" -> {
                val room = rooms.values.firstOrNull { it.code == body.optString("code").trim().uppercase() } ?: fail(404, "Комната с таким кодом не найдена")
                room.members.add(account)
                return JSONObject().put("room", describe(room))
            }
            "list" -> return JSONObject().put("rooms", JSONArray(rooms.values.filter { account in it.members }.map(::describe)))
            "leave" -> {
                val room = member()
                room.members.remove(account)
                room.connected.remove(account)
                if (room.members.isEmpty()) rooms.remove(room.id)
                return JSONObject().put("ok", true)
            }
            "connect" -> {
                val room = member()
                room.connected.add(account)
                return JSONObject().put("roomId", room.id).put("controlUrl", "https://localhost:${http.address.port}/lan/${room.id}")
                    .put("authKey", "lan-" + sha256("${room.id}:${account.id}:${random.nextLong()}"))
                    .put("hostname", "lbh-${account.id}-${room.code.lowercase()}")
            }
            "disconnect" -> {
                member().connected.remove(account)
                return JSONObject().put("ok", true)
            }
        }
        fail(400, "Неизвестное действие с комнатой")
    }

    private fun describe(room: Room) = JSONObject().put("id", room.id).put("code", room.code).put("name", room.name)
        .put("members", JSONArray(room.members.map { it.email })).put("connected", JSONArray(room.connected.map { it.email }))

    private fun describe(account: Account, fingerprint: String): JSONObject {
        val until = maxOf(account.paidUntil, account.trialUntil)
        val active = until > System.currentTimeMillis()
        return JSONObject()
            .put("user", JSONObject().put("id", account.id).put("email", account.email).put("verified", account.verified).put("avatarVersion", 1))
            .put("plan", JSONObject().put("active", active).put("name", if (!active) "Нет" else if (until == account.paidUntil) "Ускорение" else "Пробный период")
                .put("until", if (active) java.time.Instant.ofEpochMilli(until).toString().take(10) else ""))
            .put("device", JSONObject().put("status", when (account.device) { null -> "none"; fingerprint -> "this"; else -> "other" })
                .put("name", account.deviceName))
    }

    private fun discount(code: String): Int =
        if (code.isBlank()) 0 else promos[code.trim().uppercase()] ?: fail(404, "Промокод не найден или истёк")

    /** A random 6-character code that [taken] does not already hold. */
    private fun newCode(taken: (String) -> Boolean): String {
        var code: String
        do code = List(6) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") while (taken(code))
        return code
    }

    private fun issue(account: Account): String = UUID.randomUUID().toString().also { tokens[it] = account }

    private fun sendConfirmation(account: Account) {
        account.mails.add(UUID.randomUUID().toString())
    }

    /** The confirmation link of the newest mail sent to [email]. */
    fun confirmationLink(email: String): String = synchronized(this) { "$url/verify?t=" + accounts.getValue(email).mails.last() }

    private fun googlePage(session: String, email: String?): String {
        if (email.isNullOrBlank()) {
            return "<form><input type=hidden name=s value=\"$session\"><input name=email placeholder=Email><button>Войти через Google</button></form>"
        }
        val address = email.trim().lowercase()
        // A Google account has no password; its mail is confirmed by Google.
        val account = accounts.getOrPut(address) { Account(accounts.size + 1, address, null, "").apply { verified = true } }
        oauth[session] = account
        return "<p>Вход выполнен как $address. Вернитесь в приложение.</p>"
    }

    private fun avatar(id: Int): Reply {
        val account = accounts.values.firstOrNull { it.id == id } ?: fail(404, "Нет такого пользователя")
        // A solid colour drawn from the email, with a lighter disc in the middle.
        val hue = (account.email.hashCode() and 0xffff) / 65535f
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor(hue, 0.6f, 0.55f)
            fillRect(0, 0, 96, 96)
            color = Color.getHSBColor(hue, 0.3f, 0.95f)
            fillOval(24, 24, 48, 48)
            dispose()
        }
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png")
    }

    private fun update(abi: String): JSONObject {
        if (abi !in ABIS) fail(400, "Неизвестная архитектура")
        val bytes = updateFile.readBytes()
        return JSONObject().put("version", updateVersion).put("abi", abi).put("size", bytes.size).put("sha256", sha256(bytes))
            .put("url", "$url/files/LBH-Boost-Android-$updateVersion-$abi.apk")
    }

    private fun sha256(text: String) = sha256(text.toByteArray())
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun daemon(name: String, body: () -> Unit) = Thread({ runCatching(body) }, "stand-in-$name").apply { isDaemon = true; start() }

    companion object {
        private const val DAY = 24 * 60 * 60 * 1000L
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val ABIS = listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")
    }
}
