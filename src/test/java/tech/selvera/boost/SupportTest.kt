/*
 * Tests the support and update actions on the profile tab: sending diagnostics and looking up a
 * ticket by code, and downloading an update into the package installer. It also covers rejecting a
 * package whose hash, size or URL does not match, and the 200-line cap on stored diagnostics.
 */
package tech.selvera.boost

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.selvera.boost.stubs.BackendStandIn

class SupportTest : AppTest() {
    private fun profile(): MainActivity = launch().also { it.tap("Профиль") }

    @Test
    fun sendsTheDiagnosticsAndChecksTheTicketByCode() {
        signedIn()
        SupportDiagnostics.record(app, "VPN core failed: test")
        val screen = profile()
        screen.tap("Отправить диагностику")
        screen.shows("Диагностика отправлена, код обращения:")
        val ticket = backend.tickets.values.single()
        // Each recorded line is prefixed with its date and time to the second.
        assertTrue(ticket.getJSONArray("lines").getString(0).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d VPN core failed: test")))
        screen.type("Код обращения", "NOSUCH")
        screen.tap("Проверить статус обращения")
        screen.shows("Обращение с таким кодом не найдено")
        // The code is typed in lower case; the backend upper-cases it before the lookup.
        screen.type("Код обращения", ticket.getString("code").lowercase())
        screen.tap("Проверить статус обращения")
        screen.shows("Обращение ${ticket.getString("code")}: Открыто")
    }

    @Test
    fun downloadsANewerVersionWithProgressAndHandsItToTheInstaller() {
        signedIn()
        val screen = profile()
        screen.tap("Проверить обновления")
        screen.shows("Доступна версия 1.1.0")
        screen.tap("Скачать и установить 1.1.0")
        screen.shows("Обновление 1.1.0 передано установщику Android")
        screen.shows("Загрузка обновления: 100%")
        // One installer session shows the package was handed to the installer.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun refusesAnUpdateWithAWrongHashSizeOrUrl() {
        // The package is copied to a temp file so its bytes can change after the backend has
        // served its hash and size.
        val file = File.createTempFile("update", ".apk").apply { writeBytes(File("stubs/backend/update.apk").readBytes()) }
        backend.close()
        backend = BackendStandIn(file)
        // Points the app at the new backend's address.
        System.setProperty("boost.backend", backend.url)
        signedIn()
        val screen = profile()
        screen.tap("Проверить обновления")
        screen.shows("Доступна версия 1.1.0")
        // The hash and size were served before this append, so the download no longer matches
        // them.
        file.appendText("replaced after the check")
        screen.tap("Скачать и установить 1.1.0")
        screen.shows("Пакет обновления не прошёл проверку и не будет установлен")
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        // The rejected package is not left behind in the cache.
        assertTrue(app.cacheDir.list().orEmpty().none { it.startsWith("LBH-Boost-Android") })
        val api = ApiClient(app)
        val update = api.androidUpdate("x86")
        fun download(url: String) = runCatching {
            api.downloadAndroidUpdate("1.1.0", "x86", url, update.getString("sha256")) { _, _ -> }
        }.exceptionOrNull()?.message
        // A URL on a different host is refused as bad metadata.
        assertEquals("Invalid update metadata", download("https://elsewhere.example/files/LBH-Boost-Android-1.1.0-x86.apk"))
        // An empty package goes out chunked, without a declared size.
        file.writeBytes(ByteArray(0))
        // Zero bytes do not match the size served earlier, so the size check refuses the package.
        assertEquals("Unexpected package size", download(update.getString("url")))
    }

    @Test
    fun keepsTheNewest200DiagnosticsLines() {
        repeat(201) { SupportDiagnostics.record(app, "line $it") }
        val lines = SupportDiagnostics.lines(app)
        assertEquals(200, lines.size)
        assertTrue(lines.first().endsWith(" line 1") && lines.last().endsWith(" line 200"))
    }
}
