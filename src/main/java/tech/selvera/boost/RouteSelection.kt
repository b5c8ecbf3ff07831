/*
 * Scores a route from UDP probe results with a TCP round-trip fallback, and maps the outcome to an
 * outbound tag.
 */
package tech.selvera.boost

object RouteSelection {
    const val UDP_PROBE_COUNT = 40
    const val UDP_PROBE_INTERVAL_MS = 25L
    const val MAX_START_UDP_LOSS = 0.05

    /**
     * With 40 sent and 38 received, loss is 0.05 and passes; with 37 received it is 0.075 and
     * fails.
     */
    fun isUdpUsable(sent: Int, received: Int): Boolean =
        sent > 0 && received > 0 && received <= sent &&
            (sent - received).toDouble() / sent <= MAX_START_UDP_LOSS

    fun choose(udpRtt: Double?, udpJitter: Double?, sent: Int, received: Int, tcpRtt: Long?): Decision {
        // Loss is clamped to 0..1 and is null when nothing was sent.
        val loss = if (sent > 0) ((sent - received).coerceAtLeast(0).toDouble() / sent).coerceAtMost(1.0) else null
        if (udpRtt != null && udpRtt.isFinite() && udpJitter != null &&
            udpJitter.isFinite() && loss != null && isUdpUsable(sent, received)
        ) {
            // For rtt 50, jitter 10 and loss 0.025: 50 + 40 + 0 = 90. Jitter above 30 adds nothing
            // more, and loss counts only above 3%.
            val score = udpRtt + udpJitter.coerceAtMost(30.0) * 4.0 + (loss - 0.03).coerceAtLeast(0.0) * 3000.0
            return Decision(score, udpRtt.toLong(), loss, true)
        }
        return if (tcpRtt != null) {
            // The TCP path carries a fixed 3000 offset and reports no rtt; Infinity means neither
            // path was measured.
            Decision(tcpRtt + 3000.0, null, loss, false)
        } else {
            Decision(Double.POSITIVE_INFINITY, null, loss, false)
        }
    }

    /**
     * Without VLESS the tag is always "boost", whatever the UDP result.
     */
    fun finalOutbound(hasVless: Boolean, udpAccepted: Boolean): String =
        if (!hasVless) "boost" else if (udpAccepted) "boost-auto" else "boost-tcp"

    data class Decision(val score: Double, val rtt: Long?, val loss: Double?, val udpAccepted: Boolean)
}
