package tech.selvera.boost

import io.nekohasekai.libbox.Libbox
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun startsOnSignInWithoutTokenAndOnTabsWithOne() {
        assertNotNull(Libbox.setupOptions)
        launch().shows("Вход в LBH Boost")
        signedIn()
        val main = launch()
        listOf("Главная", "Игры", "Ускорение", "Комнаты", "Профиль").forEach { main.shows(it) }
    }

    @Test
    fun signsInWithEmailAndPassword() {
        signedIn("ann@example.com")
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
}
