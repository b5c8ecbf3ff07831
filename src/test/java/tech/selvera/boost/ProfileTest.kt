package tech.selvera.boost

import android.widget.ImageView
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    private fun profile(): MainActivity = launch().also { it.tap("Профиль") }

    @Test
    fun showsTheAccountSendsQueuedSessionsAndSignsOut() {
        signedIn("ann@example.com")
        // The session is queued before the profile opens; the check below shows that opening the
        // profile sends it.
        ApiClient(app).queueSession(JSONObject().put("gameId", "com_game").put("minutes", 3))
        val screen = profile()
        screen.shows("ann@example.com")
        screen.shows("Тариф: нет активной подписки")
        screen.shows("Устройство: не привязано")
        // The avatar arrives in the background; a drawable on any ImageView means it loaded.
        waitFor { screen.allViews().any { it is ImageView && it.drawable != null } }
        assertEquals("com_game", backend.sessions.values.single().getString("gameId"))
        screen.tap("Выйти из аккаунта")
        screen.shows("Вход в LBH Boost")
        assertNull(TokenStore.read(app))
    }

    @Test
    fun resendsTheConfirmationMailWhileUnconfirmed() {
        signedIn("ann@example.com")
        val screen = profile()
        screen.tap("Отправить письмо ещё раз")
        screen.shows("Письмо отправлено на ann@example.com")
        // Two mails: one sent at registration, one from the resend.
        assertEquals(2, backend.accounts.getValue("ann@example.com").mails.size)
        // Following the newest link marks the mail confirmed, so a freshly opened profile drops
        // the unconfirmed notice.
        URL(backend.confirmationLink("ann@example.com")).readText()
        val confirmed = profile()
        confirmed.shows("ann@example.com")
        assertTrue(confirmed.texts().none { it == "Почта не подтверждена" })
    }

    @Test
    fun bindsThisDevice() {
        signedIn()
        val screen = profile()
        screen.tap("Привязать это устройство")
        screen.shows("Устройство: это устройство")
    }

    @Test
    fun startsTheTrialOnce() {
        signedIn()
        val screen = profile()
        screen.tap("Активировать пробный период")
        screen.shows("Пробный период активирован")
        screen.shows("Тариф: Пробный период, до")
        screen.tap("Активировать пробный период")
        screen.shows("Пробный период уже использован")
    }

    @Test
    fun listsPlansWithPromoOpensPaymentAndChecksItUnpaid() {
        signedIn()
        val screen = profile()
        screen.tap("Показать тарифы")
        screen.shows("Месяц: 299 ₽ за 30 дн.")
        screen.type("Промокод (необязательно)", "NOPE")
        screen.tap("Показать тарифы")
        screen.shows("Промокод не найден или истёк")
        screen.type("Промокод (необязательно)", "gamer25")
        screen.tap("Показать тарифы")
        // GAMER25 takes 25 percent off with integer rounding down: 299 × 75 / 100 = 224, and the
        // code matches though typed in lower case.
        screen.shows("Месяц: 224 ₽ за 30 дн.")
        screen.tap("Оплатить «Месяц»")
        waitFor { backend.payments.isNotEmpty() }
        assertEquals(224, backend.payments.single().getInt("price"))
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        // The payment page opens outside the app at the backend's /pay/ path.
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("${backend.url}/pay/"))
        screen.tap("Проверить оплату")
        screen.shows("Оплата пока не поступила")
    }

    @Test
    fun rotatesTheTokenAndA401ReturnsToSignIn() {
        signedIn()
        val first = TokenStore.read(app)!!
        // me() asks for rotation and stores the new token, so the stored token changes.
        ApiClient(app).me()
        assertNotEquals(first, TokenStore.read(app))
        // An overlapping refresh with the rotated-out token still works until a newer token is used.
        TokenStore.write(app, first)
        ApiClient(app).me()
        // This call presents the token issued by the previous one, and that first use makes the
        // backend retire the original token.
        ApiClient(app).me()
        // From then on it is refused: ApiClient drops it and the profile goes back to sign-in.
        TokenStore.write(app, first)
        val screen = profile()
        screen.shows("Сессия завершилась, войдите снова")
        screen.shows("Вход в LBH Boost")
        assertNull(TokenStore.read(app))
    }

    @Test
    fun queuesTheNewest20SessionsAndSendsEachOnce() {
        signedIn()
        val client = ApiClient(app)
        for (minute in 1..21) client.queueSession(JSONObject().put("minutes", minute))
        // With the backend down, no report is sent and the queue is kept.
        backend.close()
        assertEquals(0, client.flushPendingSessions())
        startBackend()
        // Signs in again against the restarted backend before the reports are retried.
        signedIn()
        // Only 20 of the 21 queued reports go out: the oldest, minute 1, was dropped when the
        // queue filled.
        assertEquals(20, client.flushPendingSessions())
        // A second flush sends nothing, since sent reports leave the queue.
        assertEquals(0, client.flushPendingSessions())
        assertEquals((2..21).toList(), backend.sessions.values.map { it.getInt("minutes") })
    }
}
