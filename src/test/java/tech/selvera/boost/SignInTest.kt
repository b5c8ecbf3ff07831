/*
 * Covers entry into the app: the start screen with and without a stored token, and email sign-in
 * with a wrong then right password. It also covers registration, which needs all three boxes, and
 * its legal links, plus Google sign-in completed by visiting the backend's page.
 */
package tech.selvera.boost

import android.text.Spanned
import android.widget.CheckBox
import io.nekohasekai.libbox.Libbox
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {
    @Test
    fun startsOnSignInWithoutTokenAndOnTabsWithOne() {
        assertNotNull(Libbox.setupOptions)
        launch().shows("Вход в LBH Boost")
        signedIn()
        val main = launch()
        listOf("Главная", "Игры", "Ускорение", "Комнаты", "Профиль").forEach { main.shows(it) }
        // The home tab is the one selected at start.
        assertTrue(main.find("Главная").isSelected)
    }

    @Test
    fun signsInWithEmailAndPassword() {
        signedIn("ann@example.com")
        // The account stays registered with password secret1; clearing the token signs the app
        // out.
        TokenStore.clear(app)
        val screen = launch()
        screen.tap("Войти")
        screen.shows("Введите email и пароль")
        screen.type("Email", "ann@example.com")
        screen.type("Пароль", "wrong-password")
        screen.tap("Войти")
        screen.shows("Неверный email или пароль")
        assertNull(TokenStore.read(app))
        screen.type("Пароль", "secret1")
        screen.tap("Войти")
        screen.shows("Профиль")
        assertNotNull(TokenStore.read(app))
    }

    @Test
    fun registersOnlyWithTheRequiredBoxesAndOpensTheLegalLinks() {
        val screen = launch()
        screen.tap("Создать аккаунт")
        screen.type("Email", "new@example.com")
        screen.type("Пароль", "secret1")
        screen.type("Код друга (необязательно)", "FRIEND-7")
        val consent = screen.find("Я согласен") as CheckBox
        // Only the consent box is ticked; terms and age are still missing, so registration is
        // refused and no token is stored.
        consent.performClick()
        screen.tap("Зарегистрироваться")
        screen.shows("Отметьте согласие на обработку данных")
        assertNull(TokenStore.read(app))
        // The consent text holds LegalLinkSpan spans; clicking each opens its page.
        val links = (consent.text as Spanned).let { text -> text.getSpans(0, text.length, LegalLinkSpan::class.java) }
        links.forEach { it.onClick(consent) }
        // One started activity per link, so two, compared as a set because the order is not fixed.
        val opened = List(2) { shadowOf(screen).nextStartedActivity.dataString }
        assertEquals(setOf("${backend.url}/terms", "${backend.url}/privacy"), opened.toSet())
        opened.forEach { assertEquals(200, (URL(it).openConnection() as HttpURLConnection).responseCode) }
        screen.find("Я принимаю условия").performClick()
        screen.find("Мне исполнилось 14 лет").performClick()
        screen.tap("Зарегистрироваться")
        screen.shows("Профиль")
        // The friend code reaches the backend unchanged.
        assertEquals("FRIEND-7", backend.accounts.getValue("new@example.com").friend)
    }

    @Test
    fun signsInWithGoogleOnceTheStandInPageIsVisited() {
        val screen = launch()
        screen.tap("Войти через Google")
        screen.shows("Завершите вход")
        val page = shadowOf(screen).nextStartedActivity.dataString
        assertTrue(page, page.startsWith("${backend.url}/oauth/google?s="))
        // Adding an email to the page completes the pending Google session (%40 is the encoded @),
        // after which the app finishes signing in.
        assertTrue(URL("$page&email=gamer%40gmail.com").readText().contains("gamer@gmail.com"))
        screen.shows("Профиль")
        // An account created through Google starts with its mail already confirmed.
        assertTrue(backend.accounts.getValue("gamer@gmail.com").verified)
    }
}
