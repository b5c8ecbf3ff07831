package tech.selvera.boost

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import kotlin.math.abs

/**
 * Measures the underlay path to a UDP echo service, sampling about once per
 * second until [stop] is called.
 *
 * Each sample is a tiny datagram reflected by the echo service:
 *   magic(4) | seq(u32) | probe_id(u32)          — 12 bytes.
 *
 * The socket is passed to [protectSocket] before use; if that fails the probe
 * does not start. Loss and jitter are derived from the same samples.
 */
class UnderlayEchoProbe(
    private val host: String,
    private val port: Int,
    private val protectSocket: (DatagramSocket) -> Boolean,
) {
    /**
     * Random per instance, so replies meant for another probe using the same echo service fail the
     * probe_id check.
     */
    private val probeId: Int = SecureRandom().nextInt()
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null
    @Volatile private var running = false

    private val lock = Any()
    private var sent = 0
    private var received = 0
    private var rttSum = 0.0
    private var rttSamples = 0
    private var jitterSum = 0.0
    private var jitterSamples = 0
    private var lastRtt: Double? = null

    fun start(): Boolean {
        val sock = try {
            // The 250 ms timeout is the per-sample deadline. A reply arriving later counts as
            // lost.
            DatagramSocket().apply { soTimeout = 250 }
        } catch (_: Throwable) {
            return false
        }
        val protected = try {
            protectSocket(sock)
        } catch (_: Throwable) {
            false
        }
        if (!protected) {
            sock.close()
            return false
        }
        val connected = try {
            // Connecting fixes the peer, so send() needs no address and receive() takes datagrams
            // only from that host and port.
            sock.connect(InetSocketAddress(host, port))
            true
        } catch (_: Throwable) {
            false
        }
        if (!connected) {
            sock.close()
            return false
        }

        socket = sock
        running = true
        thread = Thread({ sampleLoop(sock) }, "lbh-underlay-echo").apply {
            isDaemon = true
            start()
        }
        return true
    }

    private fun sampleLoop(sock: DatagramSocket) {
        var seq = 0
        while (running && !sock.isClosed) {
            val tickStart = SystemClock.elapsedRealtime()
            val datagram = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
                .put(byteArrayOf('L'.code.toByte(), 'B'.code.toByte(), 'H'.code.toByte(), 'E'.code.toByte()))
                .putInt(seq)
                .putInt(probeId)
                .array()

            val sendUptime = SystemClock.elapsedRealtimeNanos()
            try {
                sock.send(DatagramPacket(datagram, datagram.size))
                synchronized(lock) { sent += 1 }

                val buf = ByteArray(64)
                val recv = DatagramPacket(buf, buf.size)
                // A reply to an earlier seq that came after its deadline may still be queued. It is
                // skipped, and this sample's reply is awaited until the same 250 ms deadline.
                val deadline = SystemClock.elapsedRealtime() + 250
                do {
                    sock.soTimeout = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1).toInt()
                    sock.receive(recv)
                } while (recv.length >= 12 && ByteBuffer.wrap(buf).let { it.getInt(8) == probeId && it.getInt(4) != seq })

                // Validate magic + seq + probe_id to reject stray/duplicate replies.
                if (recv.length >= 12 &&
                    buf[0] == 'L'.code.toByte() && buf[1] == 'B'.code.toByte() &&
                    buf[2] == 'H'.code.toByte() && buf[3] == 'E'.code.toByte()
                ) {
                    val reply = ByteBuffer.wrap(buf, 0, recv.length).order(ByteOrder.BIG_ENDIAN)
                    if (reply.getInt(4) == seq && reply.getInt(8) == probeId) {
                        val rtt = (SystemClock.elapsedRealtimeNanos() - sendUptime) / 1_000_000.0
                        synchronized(lock) {
                            received += 1
                            rttSum += rtt
                            rttSamples += 1
                            // Jitter is the mean absolute change between consecutive received
                            // RTTs, and the first RTT has no predecessor. For example, RTTs 20, 30
                            // and 25 ms give differences 10 and 5, so the mean is 7.5 and jitter
                            // reports 7.
                            lastRtt?.let {
                                jitterSum += abs(rtt - it)
                                jitterSamples += 1
                            }
                            lastRtt = rtt
                        }
                    }
                }
            } catch (_: Exception) {
                // Timeout (250 ms) counts as a miss; a failure after stop() ends the loop.
                if (!running) return
            }

            // seq advances even on a miss, so a late reply never matches a later sample.
            seq += 1
            // Keep a steady ~1 Hz cadence.
            val remaining = 1000L - (SystemClock.elapsedRealtime() - tickStart)
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    data class Summary(
        val samples: Int,
        val received: Int,
        val jitterSamples: Int,
        val loss: Double,
        val ms: Long?,
        val jitter: Long?,
    )

    fun stop(): Summary? {
        running = false
        socket?.close() // unblocks receive()
        // This wait is bounded. A thread still sleeping exits at its next running check.
        thread?.join(350)
        socket = null
        thread = null

        synchronized(lock) {
            // With nothing sent there is no loss ratio to compute, so there is no summary.
            if (sent <= 0) return null
            val recv = received.coerceAtMost(sent)
            // received is capped at sent, keeping loss in 0..1. For example, 10 sent and 8
            // received gives 0.2. The ms and jitter means are truncated to whole milliseconds.
            return Summary(
                samples = sent,
                received = recv,
                jitterSamples = jitterSamples,
                loss = (sent - recv).toDouble() / sent.toDouble(),
                ms = if (rttSamples > 0) (rttSum / rttSamples).toLong() else null,
                jitter = if (jitterSamples > 0) (jitterSum / jitterSamples).toLong() else null,
            )
        }
    }
}
