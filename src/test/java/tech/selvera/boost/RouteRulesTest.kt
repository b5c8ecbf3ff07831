/*
 * Unit tests for the route rules in RouteSelection and the access checks in BoostConfig.prepare,
 * run with no app screen or backend.
 */
package tech.selvera.boost

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteRulesTest {
    @Test
    fun udpIsUsableUpToFivePercentLoss() {
        // Loss is received out of sent: 38 of 40 is 5 percent and passes, 37 of 40 fails, and more
        // replies than samples or no samples at all also fail.
        assertTrue(RouteSelection.isUdpUsable(40, 38))
        assertFalse(RouteSelection.isUdpUsable(40, 37))
        assertFalse(RouteSelection.isUdpUsable(40, 41))
        assertFalse(RouteSelection.isUdpUsable(0, 0))
    }

    @Test
    fun scoresUdpThenFallsBackToTcpThenToNothing() {
        assertEquals(RouteSelection.Decision(150.0, 50, 0.05, true), RouteSelection.choose(50.0, 10.0, 40, 38, 20))
        // Jitter counts up to 30 ms only.
        assertEquals(170.0, RouteSelection.choose(50.0, 90.0, 40, 40, null).score, 0.0)
        // At 30 of 40 received, which is 25 percent loss, UDP is rejected and the decision carries
        // no UDP value.
        assertEquals(RouteSelection.Decision(3020.0, null, 0.25, false), RouteSelection.choose(50.0, 10.0, 40, 30, 20))
        // With no measurement at all the score is infinite.
        assertTrue(RouteSelection.choose(null, null, 0, 0, null).score.isInfinite())
        assertEquals(listOf("boost", "boost-auto", "boost-tcp"),
            listOf(RouteSelection.finalOutbound(false, true), RouteSelection.finalOutbound(true, true), RouteSelection.finalOutbound(true, false)))
    }

    @Test
    fun refusesAccessWithoutKeyOrWithAChosenServerThatIsGone() {
        val servers = JSONArray().put(JSONObject().put("id", "fra-1").put("host", "127.0.0.1"))
        val noKey = runCatching { BoostConfig.prepare(JSONObject().put("servers", servers)) }.exceptionOrNull()
        assertEquals("Сервер не выдал ключ доступа", noKey?.message)
        // The key is present, but the chosen id ams-1 is not among the offered servers.
        val gone = runCatching { BoostConfig.prepare(JSONObject().put("key", "k").put("servers", servers), "ams-1") }.exceptionOrNull()
        assertTrue(gone?.message.orEmpty().startsWith("Выбранный сервер больше недоступен"))
    }
}
