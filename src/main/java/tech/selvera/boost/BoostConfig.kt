/*
 * Turns an access response holding a key and a server list into a proxy client configuration,
 * choosing the server by live measurement. prepare filters the candidates and runs measure for
 * each on a pool of at most eight threads, with a five-second overall limit, then keeps the lowest
 * finite score. measure sends a burst of numbered UDP echo probes and up to three TCP connects,
 * then hands both results to RouteSelection for scoring. The chosen server yields a hysteria2
 * outbound, plus vless and urltest outbounds when it has a public key, and optional tailscale
 * endpoint, DNS and route entries for a LAN. Everything returns as Prepared, along with the probe
 * figures and up to eleven per-transport measurement records.
 */
package tech.selvera.boost

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The object has no fields: each prepare call builds its own thread pool, sockets and JSON, so
 * calls share no state.
 */
object BoostConfig {
    /**
     * Shortcut for callers that need only the config: runs the full measurement with no preferred
     * server and no LAN, then drops the probe figures.
     */
    fun create(access: JSONObject): JSONObject = prepare(access).config

    /**
     * Throws IllegalArgumentException with a user-facing message when the key is blank, the list
     * is empty, no candidate matches the preference, or no server yields a finite score; a missing
     * host on the chosen server surfaces as a JSONException from getString.
     */
    fun prepare(
        access: JSONObject,
        preferredServerId: String? = null,
        lan: JSONObject? = null,
    ): Prepared {
        val key = access.optString("key")
        require(key.isNotBlank()) { "Сервер не выдал ключ доступа" }
        val servers = access.optJSONArray("servers") ?: JSONArray()
        require(servers.length() > 0) { "Серверы ускорения сейчас недоступны" }

        // With a preference, a server matches on either its id or its entryFor value, so several
        // entries can pass the filter; toObjects has already dropped array items that are not
        // objects.
        val candidates = servers.toObjects().filter {
            preferredServerId == null || it.optString("id") == preferredServerId || it.optString("entryFor") == preferredServerId
        }
        // An empty list here means either every entry was malformed or the preferred server is
        // gone, and the message tells the two apart.
        require(candidates.isNotEmpty()) {
            if (preferredServerId == null) "Серверы ускорения вернули неверные данные"
            else "Выбранный сервер больше недоступен. Выберите другой или включите автоматический выбор."
        }

        // Pool size is the candidate count capped at eight; candidates is non-empty here, so the
        // size is at least one.
        val pool = Executors.newFixedThreadPool(minOf(8, candidates.size))
        val measured = try {
            // invokeAll waits for every task but at most five seconds; tasks still running then
            // are cancelled, their get throws, and runCatching drops them, as it does for tasks
            // that threw. Results keep candidate order.
            pool.invokeAll(
                candidates.map { server -> Callable { server to measure(server) } },
                5,
                TimeUnit.SECONDS
            ).mapNotNull {
                runCatching { it.get() }.getOrNull()
            }
        } finally {
            // shutdownNow in finally releases the threads even when invokeAll is interrupted.
            pool.shutdownNow()
        }
        // Infinite or NaN scores mark unusable servers; among the rest the smallest score wins,
        // and minByOrNull gives ties to the earliest candidate.
        val best = measured
            .filter { (_, measurement) ->
                !measurement.score.isInfinite() && !measurement.score.isNaN()
            }
            .minByOrNull { it.second.score }
            ?: throw IllegalArgumentException(
                "Не удалось проверить ни один сервер ускорения. VPN не запущен: проверьте интернет и повторите попытку."
            )
        val (server, measurement) = best
        // Records cover every measured server, not only the winner, capped at eleven in total and
        // added UDP before TCP per server in candidate order, so later servers may be cut off.
        val measurements = JSONArray()
        measured.forEach { (candidate, candidateMeasurement) ->
            val id = candidate.optString("id")
            // The UDP rtt is infinite when no reply came; takeIf turns that into null, and
            // org.json's put removes the key for a null value, so that record has no ms field.
            candidateMeasurement.udp?.let { udp ->
                if (measurements.length() < 11) {
                    measurements.put(
                        JSONObject()
                            .put("id", id)
                            .put("transport", "udp")
                            .put("phase", "start")
                            .put("ms", udp.rtt.takeIf { rtt -> rtt.isFinite() })
                            .put("jitter", udp.jitter)
                            .put("loss", udp.loss)
                            .put("lossSource", "udp-echo")
                            .put("samples", udp.sent)
                            .put("received", udp.received)
                            .put("jitterSamples", udp.jitterSamples)
                    )
                }
            }
            // TCP rtt and jitter may be null (no successful connect, or fewer than two), and those
            // keys are then left out the same way.
            candidateMeasurement.tcp?.let { tcp ->
                if (measurements.length() < 11) {
                    measurements.put(
                        JSONObject()
                            .put("id", id)
                            .put("transport", "tcp")
                            .put("phase", "start")
                            .put("ms", tcp.rtt)
                            .put("jitter", tcp.jitter)
                            .put("loss", tcp.loss)
                            .put("lossSource", "tcp-connect")
                            .put("samples", tcp.sent)
                            .put("received", tcp.received)
                            .put("jitterSamples", tcp.jitterSamples)
                    )
                }
            }
        }
        // The hysteria2 outbound tagged boost is always present; its port falls back to 443 when
        // the server gives none.
        val outbounds = JSONArray().put(
            JSONObject()
                .put("type", "hysteria2")
                .put("tag", "boost")
                .put("server", server.getString("host"))
                .put("server_port", server.optInt("port", 443))
                .put("password", key)
                .put("keep_alive_period", "5s")
                .apply {
                    server.optString("obfs").takeIf(String::isNotBlank)?.let {
                        put("obfs", JSONObject().put("type", "salamander").put("password", it))
                    }
                    // TLS server name is the sni field, else the host itself; a certificate is set
                    // only when cert is non-blank.
                    val serverName = server.optString("sni").ifBlank { server.getString("host") }
                    put("tls", JSONObject().put("enabled", true)
                        .put("server_name", serverName)
                        .put("alpn", JSONArray().put("h3"))
                        .put("insecure", false)
                        .apply { server.optString("cert").takeIf(String::isNotBlank)?.let { put("certificate", it) } })
                }
        )
        // Without usable vless data the route ends on the hysteria2 outbound.
        var finalOutbound = "boost"
        // The TCP alternative is built only when vless carries a non-blank publicKey;
        // RouteSelection then picks the final tag, told that a TCP path exists and whether UDP was
        // accepted during probing.
        if (!server.optJSONObject("vless")?.optString("publicKey").isNullOrBlank()) {
            val vless = server.getJSONObject("vless")
            finalOutbound = RouteSelection.finalOutbound(true, measurement.udpAccepted)
            // The uuid comes from vlessUuid(key), so a given access key always yields the same
            // value.
            outbounds.put(
                JSONObject()
                    .put("type", "vless")
                    .put("tag", "boost-tcp")
                    .put("server", server.getString("host"))
                    .put("server_port", vless.optInt("port"))
                    .put("uuid", vlessUuid(key))
                    .put("flow", "xtls-rprx-vision")
                    .put("packet_encoding", "xudp")
                    .put(
                        "tls",
                        JSONObject()
                            .put("enabled", true)
                            .put("server_name", vless.optString("sni"))
                            .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                            .put(
                                "reality",
                                JSONObject()
                                    .put("enabled", true)
                                    .put("public_key", vless.optString("publicKey"))
                                    .put("short_id", vless.optString("shortId"))
                            )
                    )
            )
            // The urltest group spans both tags, probing the URL every minute with a tolerance of
            // 80.
            outbounds.put(
                JSONObject()
                    .put("type", "urltest")
                    .put("tag", "boost-auto")
                    .put("outbounds", JSONArray().put("boost").put("boost-tcp"))
                    .put("url", "https://www.gstatic.com/generate_204")
                    .put("interval", "1m")
                    .put("tolerance", 80)
            )
        }
        // direct is the target of the private-address route rule added at the end of the route
        // rules.
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        // The local DNS server is always present, because default_domain_resolver refers to its
        // tag.
        val lanDns = JSONArray().put(JSONObject().put("type", "local").put("tag", "local"))
        val lanDnsRules = JSONArray()
        val lanEndpoints = JSONArray()
        val lanRoutes = JSONArray()
        // LAN data is optional; when given, it is validated before any of it enters the config,
        // and invalid data aborts the whole prepare.
        if (lan != null) {
            val controlUrl = lan.optString("controlUrl")
            val authKey = lan.optString("authKey")
            val hostname = lan.optString("hostname")
            // URI throws on malformed input, which counts as invalid; only https with a non-blank
            // host passes.
            val controlUrlValid = runCatching {
                val uri = URI(controlUrl)
                uri.scheme == "https" && !uri.host.isNullOrBlank()
            }.getOrDefault(false)
            require(controlUrlValid) { "Сервер вернул неверный адрес LAN-сети" }
            // The auth key must be 20 to 512 characters, and the hostname 1 to 63 lowercase
            // letters, digits or hyphens in full; for example, My-Phone fails on its capitals.
            require(authKey.length in 20..512 && Regex("[a-z0-9-]{1,63}").matches(hostname)) {
                "Не удалось проверить доступ к LAN-сети"
            }
            // The state directory name includes roomId, so different rooms get different
            // directories.
            lanEndpoints.put(
                JSONObject()
                    .put("type", "tailscale")
                    .put("tag", "lan")
                    .put("state_directory", "lan-${lan.optString("roomId")}")
                    .put("control_url", controlUrl)
                    .put("auth_key", authKey)
                    .put("ephemeral", true)
                    .put("system_interface", false)
                    .put("hostname", hostname)
            )
            // This DNS server is bound to the lan endpoint, and the rule after it sends names
            // preferred by lan-dns to that server.
            lanDns.put(JSONObject().put("type", "tailscale").put("tag", "lan-dns").put("endpoint", "lan"))
            lanDnsRules.put(
                JSONObject()
                    .put("preferred_by", JSONArray().put("lan-dns"))
                    .put("action", "route")
                    .put("server", "lan-dns")
            )
            // Fixed address ranges go to lan, and the next rule routes whatever the lan endpoint
            // prefers to it as well.
            lanRoutes.put(
                JSONObject()
                    .put("ip_cidr", JSONArray().put("100.64.0.0/10").put("fd7a:115c:a1e0:96::/64"))
                    .put("outbound", "lan")
            )
            lanRoutes.put(
                JSONObject()
                    .put("preferred_by", JSONArray().put("lan"))
                    .put("action", "route")
                    .put("outbound", "lan")
            )
        }
        // Route rules are the LAN ones first, then the private-address rule; lanRoutes.put appends
        // to and returns the same array, so that rule always comes last.
        val config = JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("dns", JSONObject().put("servers", lanDns).put("rules", lanDnsRules))
            .put("endpoints", lanEndpoints)
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put(
                            "address",
                            JSONArray().put("172.19.7.1/30").put("fdfe:dcba:9876::1/126")
                        )
                        .put("mtu", 1400)
                        .put("auto_route", true)
                        .put("strict_route", false)
                        .put("stack", "mixed")
                )
            )
            .put("outbounds", outbounds)
            .put(
                "route",
                JSONObject()
                    .put("rules", lanRoutes.put(
                        JSONObject().put("ip_is_private", true).put("outbound", "direct")
                    ))
                    .put("final", finalOutbound)
                    .put("auto_detect_interface", true)
                    .put("default_domain_resolver", "local")
            )
        // probeRtt is reported only when UDP was accepted, and jitter is truncated to whole
        // milliseconds.
        return Prepared(
            config = config,
            serverId = server.optString("id"),
            probeRtt = if (measurement.udpAccepted) measurement.rtt else null,
            probeJitter = measurement.udp?.jitter?.toLong(),
            probeLoss = measurement.udp?.loss,
            tcpRtt = measurement.tcp?.rtt,
            routeIds = JSONArray().put(server.optString("id")),
            routeMeasurements = measurements,
            echoHost = server.optString("host").takeIf(String::isNotBlank)
                ?.let { host -> runCatching { InetAddress.getByName(host).hostAddress }.getOrNull() },
            echoPort = server.optInt("echoPort", 0).takeIf { port -> port in 1..65535 }
        )
    }

    /**
     * Result of prepare: the config plus figures for the chosen server. routeIds holds only that
     * server's id, while routeMeasurements covers every measured candidate.
     */
    data class Prepared(
        val config: JSONObject,
        val serverId: String,
        val probeRtt: Long?,
        val probeJitter: Long?,
        val probeLoss: Double?,
        val tcpRtt: Long?,
        val routeIds: JSONArray,
        val routeMeasurements: JSONArray,
        val echoHost: String?,
        val echoPort: Int?,
    )

    /**
     * UDP probing runs before the TCP connects, so one server can take the full UDP window plus up
     * to three 900 ms connect timeouts; missing probes reach RouteSelection.choose as null rtts
     * and zero counts.
     */
    private fun measure(server: JSONObject): ServerLatency {
        val udp = udpProbe(server)
        val tcp = ping(server)
        val selected = RouteSelection.choose(
            udp?.rtt,
            udp?.jitter,
            udp?.sent ?: 0,
            udp?.received ?: 0,
            tcp?.rtt
        )
        return ServerLatency(
            server,
            selected.score,
            selected.rtt,
            selected.loss,
            tcp,
            selected.udpAccepted,
            udp
        )
    }

    /**
     * Returns null when host or echoPort is unusable or when any socket step throws; otherwise it
     * returns a measurement even if no reply arrives.
     */
    private fun udpProbe(server: JSONObject): UdpMeasurement? {
        val host = server.optString("host").takeIf(String::isNotBlank) ?: return null
        val port = server.optInt("echoPort", 0).takeIf { it in 1..65535 } ?: return null
        // A fresh random nonce on each call lets replies that carry another nonce be ignored.
        val nonce = SecureRandom().nextInt()
        return runCatching {
            DatagramSocket().use { socket ->
                socket.connect(InetSocketAddress(host, port))
                // sent holds a nanoTime stamp per index; received holds the RTT in ms, which stays
                // null until the first matching reply.
                val sent = LongArray(RouteSelection.UDP_PROBE_COUNT)
                val received = arrayOfNulls<Double>(RouteSelection.UDP_PROBE_COUNT)
                val start = SystemClock.elapsedRealtime()
                val buffer = ByteArray(64)
                // Reads replies until [until]. The short timeout, at most 50 ms and never past
                // [until], lets the loop recheck it in time.
                fun receiveUntil(until: Long) {
                    while (SystemClock.elapsedRealtime() < until) {
                        try {
                            socket.soTimeout = (until - SystemClock.elapsedRealtime()).coerceIn(1, 50).toInt()
                            val packet = DatagramPacket(buffer, buffer.size)
                            socket.receive(packet)
                            // A reply counts only if it has at least 12 bytes, starts with the
                            // same magic, echoes this call's nonce and carries an in-range index
                            // not yet filled, so duplicates keep the first RTT.
                            if (packet.length >= 12 &&
                                buffer[0] == 0x4c.toByte() &&
                                buffer[1] == 0x42.toByte() &&
                                buffer[2] == 0x48.toByte() &&
                                buffer[3] == 0x45.toByte()) {
                                val payload = ByteBuffer.wrap(buffer, 0, packet.length)
                                    .order(ByteOrder.BIG_ENDIAN)
                                val index = payload.getInt(4)
                                if (payload.getInt(8) == nonce &&
                                    index in 0 until RouteSelection.UDP_PROBE_COUNT &&
                                    received[index] == null) {
                                    // Converts nanoseconds to milliseconds; for example,
                                    // 23_400_000 ns elapsed gives 23.4.
                                    received[index] = (System.nanoTime() - sent[index]) / 1_000_000.0
                                }
                            }
                        } catch (_: SocketTimeoutException) {
                        }
                    }
                }
                // Each probe: "LBHE" magic, sequence index, nonce (big-endian)
                repeat(RouteSelection.UDP_PROBE_COUNT) { index ->
                    val request = ByteBuffer.allocate(12)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put(byteArrayOf(0x4c, 0x42, 0x48, 0x45))
                        .putInt(index)
                        .putInt(nonce)
                        .array()
                    sent[index] = System.nanoTime()
                    socket.send(DatagramPacket(request, request.size))
                    // Replies are read in the 25 ms before the next send, so none waits unread.
                    receiveUntil(SystemClock.elapsedRealtime() + RouteSelection.UDP_PROBE_INTERVAL_MS)
                }
                // The final wait runs, measured from start, to 450 ms past the nominal end of the
                // send schedule, so late replies to the last probes still count.
                receiveUntil(start + RouteSelection.UDP_PROBE_COUNT * RouteSelection.UDP_PROBE_INTERVAL_MS + 450L)
                val ok = received.filterNotNull()
                // Loss is the share of indexes with no reply; for example, 7 replies to 10 probes
                // gives 0.3.
                val loss = (RouteSelection.UDP_PROBE_COUNT - ok.size).toDouble() / RouteSelection.UDP_PROBE_COUNT
                if (ok.isEmpty()) {
                    // With no replies, rtt is infinite and jitter zero, and the counts record
                    // every probe as sent but none received.
                    UdpMeasurement(Double.POSITIVE_INFINITY, 0.0, loss, 0, RouteSelection.UDP_PROBE_COUNT, 0)
                } else {
                    // The median is the upper middle for even counts, so [10, 12, 30, 40] gives
                    // 30. Jitter is the mean absolute step between successive replies in probe
                    // order, so 20, 26, 23 gives 4.5.
                    val sorted = ok.sorted()
                    val jitters = ok.zipWithNext { left, right -> abs(left - right) }
                    val jitter = jitters.average().takeIf(Double::isFinite) ?: 0.0
                    UdpMeasurement(
                        sorted[sorted.size / 2],
                        jitter,
                        loss,
                        ok.size,
                        RouteSelection.UDP_PROBE_COUNT,
                        (ok.size - 1).coerceAtLeast(0)
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Uses the vless port, so servers without vless get no TCP figure; the three connects run one
     * after another with a 900 ms timeout each, and failures count as lost.
     */
    private fun ping(server: JSONObject): TcpMeasurement? {
        val host = server.optString("host").takeIf(String::isNotBlank) ?: return null
        val port = server.optJSONObject("vless")?.optInt("port", 0)?.takeIf { it in 1..65535 }
            ?: return null
        val samples = List(3) {
            runCatching {
                Socket().use { socket ->
                    val start = SystemClock.elapsedRealtime()
                    socket.connect(InetSocketAddress(host, port), 900)
                    SystemClock.elapsedRealtime() - start
                }
            }.getOrNull()
        }
        val good = samples.filterNotNull()
        val jitters = good.zipWithNext { left, right -> abs(left - right) }
        // Fewer than two successes leave jitters empty, whose average is NaN, so jitter becomes
        // null; with none at all, rtt is null too. For example, 2 of 3 connecting gives a loss of
        // 1/3.
        val jitter = jitters.average().takeIf(Double::isFinite)?.toLong()
        val sorted = good.sorted()
        return TcpMeasurement(
            rtt = sorted.getOrNull(sorted.size / 2),
            jitter = jitter,
            loss = (samples.size - good.size).toDouble() / samples.size,
            received = good.size,
            sent = samples.size,
            jitterSamples = (good.size - 1).coerceAtLeast(0)
        )
    }

    /**
     * Builds a UUID-shaped string from the 64-character hex digest: groups of 8, 4, 4, 4 and 12
     * characters, with the version digit forced to 4 and the variant digit to a, so digest
     * characters 12 and 16 are skipped.
     */
    fun vlessUuid(key: String): String {
        val keyHash = sha256("lbh-vless:" + sha256(key))
        return buildString {
            append(keyHash.take(8))
            append('-')
            append(keyHash.substring(8, 12))
            append("-4")
            append(keyHash.substring(13, 16))
            append("-a")
            append(keyHash.substring(17, 20))
            append('-')
            append(keyHash.substring(20, 32))
        }
    }

    /**
     * Returns 64 lowercase hex characters; Kotlin's toByteArray encodes the string as UTF-8.
     */
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Per-candidate result returned from the pool: score decides the winner, and udpAccepted gates
     * probeRtt and the final route choice.
     */
    private data class ServerLatency(
        val server: JSONObject,
        val score: Double,
        val rtt: Long?,
        val loss: Double?,
        val tcp: TcpMeasurement?,
        val udpAccepted: Boolean,
        val udp: UdpMeasurement?,
    )

    /**
     * rtt is a median in ms and is infinite when no reply came; received counts replies and sent
     * counts probes.
     */
    private data class UdpMeasurement(
        val rtt: Double,
        val jitter: Double,
        val loss: Double,
        val received: Int,
        val sent: Int,
        val jitterSamples: Int,
    )

    private data class TcpMeasurement(
        val rtt: Long?,
        val jitter: Long?,
        val loss: Double,
        val received: Int,
        val sent: Int,
        val jitterSamples: Int,
    )
}

/**
 * Entries that are not objects become null through optJSONObject and are dropped, so indexes in
 * the list can differ from those in the array.
 */
internal fun JSONArray.toObjects() = List(length()) { optJSONObject(it) }.filterNotNull()
