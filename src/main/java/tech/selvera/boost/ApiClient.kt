/*
 * Talks to the app backend over HttpURLConnection. Every JSON call goes through request, which
 * retries host-lookup failures and hands each attempt to requestOnce. requestOnce adds device
 * fields to the body, attaches any stored bearer token and turns non-2xx replies into
 * ApiException. The route methods only build a fields object, while login, register and me also
 * store the tokens the server returns through TokenStore. Session reports can be queued in
 * SharedPreferences and later replayed in order under one shared lock. Update lookups and APK
 * downloads use GETs without a token, pinned to the backend address and checked by size and
 * SHA-256.
 */
package tech.selvera.boost

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.UUID

class ApiClient(private val context: Context) {
    companion object {
        /** The backend's address. The system property boost.backend points a run at another host. */
        val backend: String get() = System.getProperty("boost.backend") ?: "https://app-backend.example"
        /**
         * Routes are appended directly, so "login" becomes backend + "/api/app/login"; being a
         * getter, it picks up a changed boost.backend property on the next call.
         */
        private val BASE get() = "$backend/api/app/"
        /**
         * Cap on stored session reports; queueSession drops the oldest entries beyond it.
         */
        private const val MAX_QUEUED_SESSIONS = 20
        /** The ABIs that update packages are built for. */
        val UPDATE_ABIS = setOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")
        /**
         * Lives in the companion, so every ApiClient instance in the process serialises its
         * read-modify-write of pending_sessions on the same lock.
         */
        private val sessionQueueLock = Any()
    }

    /**
     * prefs keeps the install id, and sessionPrefs keeps the pending_sessions JSON array.
     */
    private val prefs = context.getSharedPreferences("mobile_install", Context.MODE_PRIVATE)
    private val sessionPrefs = context.getSharedPreferences("vpn_state", Context.MODE_PRIVATE)
    /**
     * Read once per instance; a null versionName becomes an empty string.
     */
    private val appVersion: String by lazy {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }

    /**
     * The random id is created and saved only on first use, so an install keeps one value;
     * requests carry only its SHA-256 as 64 lowercase hex characters.
     */
    private val fingerprint: String by lazy {
        val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Makes at most three attempts and retries only UnknownHostException; ApiException and every
     * other failure propagate from the first attempt.
     */
    fun request(route: String, fields: JSONObject = JSONObject()): JSONObject {
        var last: UnknownHostException? = null
        repeat(3) { attempt ->
            try {
                return requestOnce(route, fields)
            } catch (e: UnknownHostException) {
                last = e
                // Waits 350 ms after the first failure and 700 ms after the second; after the
                // third the last exception is thrown with no wait.
                if (attempt < 2) {
                    try {
                        Thread.sleep((attempt + 1) * 350L)
                    } catch (interrupted: InterruptedException) {
                        // Restores the interrupt flag before rethrowing so callers still see the
                        // thread as interrupted.
                        Thread.currentThread().interrupt()
                        throw interrupted
                    }
                }
            }
        }
        throw last ?: UnknownHostException(URL(backend).host)
    }

    private fun requestOnce(route: String, fields: JSONObject): JSONObject {
        // Copying through the string form leaves the caller's object untouched; fp, fpWeak,
        // deviceType and ver overwrite any caller fields with the same names.
        val payload = JSONObject(fields.toString())
            .put("fp", fingerprint)
            .put("fpWeak", true)
            .put("deviceType", "android")
            .put("ver", appVersion)
        val connection = URL(BASE + route).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The header is added only when a token is stored, so calls such as login also go out
        // without one.
        TokenStore.read(context)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = connection.responseCode
            // errorStream can be null, in which case the body is treated as empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { input ->
                InputStreamReader(input, Charsets.UTF_8).buffered().use { it.readText() }
            }.orEmpty()
            // A non-JSON body, such as an HTML error page, becomes an empty object, so the error
            // path still builds a message.
            val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
            // A 401 drops the stored token before the exception is raised, so later calls go out
            // without Authorization.
            if (code == 401) TokenStore.clear(context)
            if (code !in 200..299) {
                // Uses the server's error text when present, otherwise a fallback carrying the
                // status; a 503 with an HTML body gives a message containing 503 and an empty
                // code.
                throw ApiException(json.optString("error").ifBlank { "Ошибка сервера ($code)" }, json.optString("code"), code)
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The reply must contain token; otherwise getString throws JSONException and nothing is
     * stored.
     */
    fun login(email: String, password: String) {
        val response = request("login", JSONObject().put("email", email).put("password", password))
        TokenStore.write(context, response.getString("token"))
    }

    fun register(
        email: String,
        password: String,
        consent: Boolean,
        termsAccepted: Boolean,
        friend: String = "",
        ageConfirmed: Boolean = false,
    ) {
        val response = request(
            "register",
            JSONObject()
                .put("email", email)
                .put("password", password)
                .put("consent", consent)
                .put("termsAccepted", termsAccepted)
                .put("friend", friend)
                .put("ageConfirmed", ageConfirmed),
        )
        TokenStore.write(context, response.getString("token"))
    }

    /**
     * Sends rot=true; a non-blank newToken in the reply replaces the stored token before the whole
     * payload is returned.
     */
    fun me(): JSONObject {
        val payload = request("me", JSONObject().put("rot", true))
        payload.optString("newToken").takeIf { it.isNotBlank() }?.let { TokenStore.write(context, it) }
        return payload
    }

    /**
     * Returns null with no request for a non-positive id or version, and for any non-2xx status;
     * decodeStream also yields null for data it cannot decode.
     */
    fun avatar(userId: Int, version: Int): Bitmap? {
        if (userId <= 0 || version <= 0) return null
        val connection = URL("$backend/api/avatar/$userId?v=$version").openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        TokenStore.read(context)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            if (connection.responseCode !in 200..299) return null
            return connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * bind and trial name the device as "Android " followed by the model string.
     */
    fun bind(): JSONObject = request("bind", JSONObject().put("pcName", "Android ${Build.MODEL}"))
    fun access(): JSONObject = request("access")
    fun verifyResend(): JSONObject = request("verify-resend")
    fun trial(): JSONObject = request("trial", JSONObject().put("pcName", "Android ${Build.MODEL}"))
    fun plans(promo: String = ""): JSONObject = request("plans", JSONObject().put("promo", promo))
    fun pay(plan: String, promo: String = ""): JSONObject = request("pay", JSONObject().put("plan", plan).put("promo", promo))
    fun paySync(): JSONObject = request("pay-sync")
    fun promo(code: String): JSONObject = request("promo", JSONObject().put("code", code))
    fun session(fields: JSONObject): JSONObject = request("sessions", fields)
    /**
     * Each entry is a copy of fields with a fresh random sessionKey; the result is commit's,
     * telling whether the write reached storage.
     */
    fun queueSession(fields: JSONObject): Boolean = synchronized(sessionQueueLock) {
        val pending = runCatching { JSONArray(sessionPrefs.getString("pending_sessions", "[]")) }
            .getOrDefault(JSONArray())
        pending.put(JSONObject(fields.toString()).put("sessionKey", UUID.randomUUID().toString()))
        // With 20 stored and one added, the length of 21 removes index 0, the oldest entry.
        while (pending.length() > MAX_QUEUED_SESSIONS) pending.remove(0)
        sessionPrefs.edit().putString("pending_sessions", pending.toString()).commit()
    }

    /**
     * Sends entries oldest first, re-reading the array on each pass and committing after every
     * success, so entries already sent are not replayed after a crash. Non-object entries are
     * dropped unsent. Stops at the first failure, leaving that entry at the head, and returns the
     * count sent. The lock is held across the network calls, so queueSession waits until this
     * finishes.
     */
    fun flushPendingSessions(): Int = synchronized(sessionQueueLock) {
        var sent = 0
        while (true) {
            val pending = runCatching { JSONArray(sessionPrefs.getString("pending_sessions", "[]")) }
                .getOrDefault(JSONArray())
            if (pending.length() == 0) break
            val item = pending.optJSONObject(0)
            if (item == null) {
                pending.remove(0)
                sessionPrefs.edit().putString("pending_sessions", pending.toString()).commit()
                continue
            }
            try {
                session(item)
                pending.remove(0)
                sessionPrefs.edit().putString("pending_sessions", pending.toString()).commit()
                sent++
            } catch (_: Exception) {
                break
            }
        }
        sent
    }

    fun oauthPoll(session: String): JSONObject = request("oauth-poll", JSONObject().put("s", session))
    fun supportLog(fields: JSONObject): JSONObject = request("support-log", fields)
    fun supportStatus(code: String): JSONObject = request("support-status", JSONObject().put("code", code))
    /**
     * The fields are copied, and action overwrites any action key the caller supplied.
     */
    fun lanRoom(action: String, fields: JSONObject = JSONObject()): JSONObject =
        request("lan-room", JSONObject(fields.toString()).put("action", action))

    /**
     * An ABI outside UPDATE_ABIS throws IllegalArgumentException before any request is made.
     */
    fun androidUpdate(abi: String): JSONObject {
        require(abi in UPDATE_ABIS)
        return publicGet("$backend/api/android-update?abi=" + URLEncoder.encode(abi, "UTF-8"))
    }

    fun downloadAndroidUpdate(
        version: String,
        abi: String,
        url: String,
        expectedSha256: String,
        onProgress: (Long, Long) -> Unit,
    ): File {
        // The version must be three dot-separated numbers, the URL must match the backend file
        // path for that version and ABI exactly, and the hash must be 64 hex digits.
        require(version.matches(Regex("\\d+\\.\\d+\\.\\d+")))
        require(abi in UPDATE_ABIS)
        require(url == "$backend/files/LBH-Boost-Android-$version-$abi.apk") { "Invalid update metadata" }
        require(expectedSha256.matches(Regex("[a-fA-F0-9]{64}"))) { "Invalid update metadata" }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.instanceFollowRedirects = false
        val target = File(context.cacheDir, "LBH-Boost-Android-$version-$abi.apk")
        // Bytes go to a .part file that is renamed to the target only after verification, so the
        // target never holds an unchecked package.
        val partial = File(context.cacheDir, "${target.name}.part")
        try {
            if (connection.responseCode !in 200..299) throw IllegalArgumentException("Download failed (${connection.responseCode})")
            val expectedSize = connection.contentLengthLong.coerceAtLeast(0L)
            // A missing length (-1) is coerced to 0 and rejected, as is any declared size above
            // 250,000,000 bytes.
            require(expectedSize in 1..250_000_000L) { "Unexpected package size" }
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            connection.inputStream.use { input ->
                partial.outputStream().buffered().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        // The limit is checked again while streaming in case the server sends more
                        // bytes than it declared.
                        require(written <= 250_000_000L) { "Package is too large" }
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                        // Called on the downloading thread after each chunk of up to 64 KiB, with
                        // the bytes so far and the declared total.
                        onProgress(written, expectedSize)
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The hash comparison ignores case, and the byte count must equal the declared length
            // exactly.
            require(actual.equals(expectedSha256, ignoreCase = true) && (expectedSize == 0L || written == expectedSize)) {
                "Package verification failed"
            }
            if (target.exists()) target.delete()
            check(partial.renameTo(target)) { "Unable to finalize downloaded package" }
        } catch (e: Exception) {
            partial.delete()
            throw e
        } finally {
            connection.disconnect()
        }
        return target
    }

    /**
     * Accepts only URLs under backend + "/api/" and sends no token; a non-2xx status becomes
     * ApiException with an empty code, and a 2xx body that is not JSON throws JSONException.
     */
    private fun publicGet(raw: String): JSONObject {
        require(raw.startsWith("$backend/api/"))
        val connection = URL(raw).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 12_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        try {
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { reader -> reader.readText() } }
                .orEmpty()
            if (code !in 200..299) throw ApiException("Public API request failed ($code)", "", code)
            return JSONObject(body)
        } finally { connection.disconnect() }
    }
}
