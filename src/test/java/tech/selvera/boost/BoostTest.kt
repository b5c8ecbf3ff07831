package tech.selvera.boost

import android.app.NotificationManager
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import tech.selvera.boost.stubs.AndroidHost

class BoostTest : AppTest() {
    private val android = AndroidHost()

    /** A signed-in account on its trial, with Arena installed and picked on the games tab. */
    private fun boostTab(): MainActivity {
        android.installApp("com.games.arena", "Arena", game = true)
        signedIn()
        // The trial is taken before launch because the backend's access route refuses an account
        // with no active plan or no bound device, and the trial route sets both.
        ApiClient(app).trial()
        val screen = launch()
        screen.tap("Игры")
        screen.tap("Arena")
        // Confirms the pick took effect before the boost tab reads it.
        screen.shows("✓ Arena")
        screen.tap("Ускорение")
        return screen
    }

    /** Plays Android: the user accepts the VPN dialog and the system runs the service's start intents. */
    private fun MainActivity.switchOn(): Intent {
        tap("Включить ускорение")
        // The consent dialog is started for a result; waiting for it keeps acceptVpnConsent from
        // running before the app has asked.
        waitFor { shadowOf(this).peekNextStartedActivityForResult() != null }
        android.acceptVpnConsent(this)
        return runStartedService()
    }

    private fun runStartedService(): Intent {
        var intent: Intent? = null
        // nextStartedService takes the intent off Robolectric's queue, so successive calls see
        // successive start intents in order.
        waitFor { intent = shadowOf(app).nextStartedService; intent != null }
        // The same intent is run and returned, so callers can read its extras or action.
        return intent!!.also(android::runService)
    }

    /** The delay in ms that the running boost shows for [server]. */
    private fun MainActivity.delayShown(server: String): Long =
        Regex("задержка (\\d+) мс").find(find("Сервер: $server · задержка").text)!!.groupValues[1].toLong()

    @Test
    fun choosesAutomaticOrOneServerGroupedByLocation() {
        val screen = boostTab()
        screen.shows("✓ Автоматически")
        val labels = screen.texts()
        // Servers appear under their location heading in the order the backend lists them; the
        // slice from the first heading to the last server must match exactly.
        assertEquals(listOf("Германия", "Франкфурт 1", "Франкфурт 2", "Нидерланды", "Амстердам"), labels.subList(labels.indexOf("Германия"), labels.indexOf("Амстердам") + 1))
        screen.tap("Амстердам")
        screen.shows("✓ Амстердам")
        val start = screen.switchOn()
        assertEquals("ams-1", start.getStringExtra(BoostVpnService.EXTRA_SERVER_ID))
        // Picking one server sends only its id as the route list, a JSON array with a single
        // entry.
        assertEquals(JSONArray().put("ams-1").toString(), start.getStringExtra(BoostVpnService.EXTRA_ROUTE_IDS))
        // The farthest stand-in server shows its own larger delay.
        screen.delayShown("ams-1").let { assertTrue("$it ms", it in 160L..210L) }
    }

    @Test
    fun boostOnRunsTheTunnelAndStopsFromTheNotificationAndTheApp() {
        val screen = boostTab()
        val start = screen.switchOn()
        assertEquals("com.games.arena", start.getStringExtra(BoostVpnService.EXTRA_PACKAGE))
        waitFor { BoostVpnService.isRunning(app) }
        screen.shows("Ускорение включено")
        val server = start.getStringExtra(BoostVpnService.EXTRA_SERVER_ID)!!
        // The automatic choice finds the nearest stand-in server and shows its delay.
        assertEquals("fra-2", server)
        screen.delayShown(server).let { assertTrue("$it ms", it in 20L..70L) }
        // single() also asserts that the running service posted exactly one notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val stop = notification.actions.single { it.title == "Остановить" }
        // The Stop action's PendingIntent is unwrapped and its saved intent is run as the service,
        // as if the button were tapped.
        android.runService(shadowOf(stop.actionIntent).savedIntent)
        // The report reaches the backend after the stop, so the test waits for it instead of
        // checking at once.
        waitFor { backend.sessions.size == 1 }
        assertFalse(BoostVpnService.isRunning(app))
        val report = backend.sessions.values.single()
        // The game id is the package name with dots turned into underscores: com.games.arena
        // becomes com_games_arena.
        assertEquals("com_games_arena", report.getString("gameId"))
        assertEquals(server, report.getString("server"))
        // The session lasted well under a minute yet is reported as 1 minute.
        assertEquals(1, report.getInt("minutes"))
        val rows = report.getJSONArray("routeMeasurements")
        // The measurement rows begin with the start probe and end with a live sample.
        assertEquals("start", rows.getJSONObject(0).getString("phase"))
        assertEquals("live", rows.getJSONObject(rows.length() - 1).getString("phase"))

        // No consent dialog is played this time; the tap leads straight to a service start intent.
        screen.tap("Включить ускорение")
        runStartedService()
        waitFor { BoostVpnService.isRunning(app) }
        screen.shows("Выключить ускорение")
        screen.tap("Выключить ускорение")
        // Turning off from the app goes through an ACTION_STOP intent to the service.
        assertEquals(BoostVpnService.ACTION_STOP, runStartedService().action)
        // Each start and stop cycle reports its own session, so there are two now.
        waitFor { backend.sessions.size == 2 }
        screen.shows("Ускорение выключено")
    }

    @Test
    fun liveProbeLosesOnlyTheSampleWhoseReplyCameLate() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { echo ->
            val probe = UnderlayEchoProbe(echo.localAddress.hostAddress!!, echo.localPort) { true }
            assertTrue(probe.start())
            val packet = DatagramPacket(ByteArray(64), 64)
            // The first reply comes after its 250 ms deadline, before the next sample; the others at once.
            repeat(4) { index ->
                echo.receive(packet)
                // The 400 ms pause overruns the 250 ms deadline of the first sample but ends
                // before the probe's next sample is answered.
                if (index == 0) Thread.sleep(400)
                echo.send(packet)
            }
            // Gives the last prompt reply time to land before stop() builds the summary.
            Thread.sleep(100)
            val summary = probe.stop()!!
            // Four samples were sent and three counted: only the late first reply is lost, not the
            // ones after it.
            assertEquals(4 to 3, summary.samples to summary.received)
        }
    }

    @Test
    fun refusesWithoutGameWithoutPlanAndWithoutReachableServer() {
        // This account has neither a trial nor a picked game, so the tab shows no plan and the
        // switch first asks for a game.
        signedIn("nogame@example.com")
        val noGame = launch()
        noGame.tap("Ускорение")
        noGame.shows("Нет активной подписки")
        noGame.tap("Включить ускорение")
        noGame.shows("Сначала выберите игру")
        val screen = boostTab()
        // With the echo sockets and the TCP listener closed, no server answers, so the start is
        // refused and no service runs.
        backend.closeProbes()
        screen.tap("Включить ускорение")
        screen.shows("Не удалось проверить ни один сервер ускорения")
        assertFalse(BoostVpnService.isRunning(app))
    }

    @Test
    fun refusesToRouteEveryAppWhenTheGameIsNoLongerInstalled() {
        val screen = boostTab()
        // The game is removed after being picked; the start must fail with an error instead of
        // routing every app.
        shadowOf(app.packageManager).removePackage("com.games.arena")
        screen.switchOn()
        screen.shows("Последняя ошибка: The selected game is not installed")
        assertFalse(BoostVpnService.isRunning(app))
    }

    @Test
    fun roomsAreCreatedJoinedPickedForTheBoostAndLeft() {
        signedIn("host@example.com")
        val host = launch()
        host.tap("Комнаты")
        host.type("Название новой комнаты", "Клан")
        host.tap("Создать комнату")
        host.shows("Комната создана, код:")
        // The host's room is the only one, so its code is read straight from the backend.
        val room = backend.rooms.values.single()
        val screen = boostTab()
        screen.tap("Комнаты")
        // The code is typed in lower case; the backend upper-cases it before the lookup.
        screen.type("Код комнаты", room.code.lowercase())
        screen.tap("Войти по коду")
        // Two members: the host and the default account that just joined.
        screen.shows("Клан · код ${room.code} · участников: 2")
        screen.tap("Выбрать для ускорения")
        screen.shows("✓ Выбрана для ускорения")
        screen.tap("Ускорение")
        val start = screen.switchOn()
        assertEquals(room.id, start.getStringExtra(BoostVpnService.EXTRA_LAN_ROOM_ID))
        // The room travels as the first endpoint of the service config, whose control URL points
        // back at the backend's port.
        val lan = JSONObject(start.getStringExtra(BoostVpnService.EXTRA_CONFIG)!!).getJSONArray("endpoints").getJSONObject(0)
        assertEquals("tailscale", lan.getString("type"))
        assertTrue(lan.getString("control_url").startsWith("https://localhost:"))
        // Only the joining account is connected, since the host never started a boost.
        assertEquals(listOf("player@example.com"), room.connected.map { it.email })
        waitFor { BoostVpnService.isRunning(app) }
        screen.tap("Выключить ускорение")
        runStartedService()
        // Turning the boost off disconnects this account from the room.
        waitFor { room.connected.isEmpty() }
        screen.tap("Комнаты")
        screen.tap("Покинуть")
        screen.shows("Комнат пока нет")
        // Leaving removes only this account; the room survives because the host is still a member.
        assertEquals(listOf("host@example.com"), room.members.map { it.email })
    }
}
