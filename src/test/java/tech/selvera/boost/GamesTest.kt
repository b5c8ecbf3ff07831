/*
 * Checks the games tab with 60 installed games and three other apps. It covers paging by 50, a
 * case-insensitive label search, widening to all apps with games sorted first, and a picked game
 * that is remembered across launches.
 */
package tech.selvera.boost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tech.selvera.boost.stubs.AndroidHost

class GamesTest : AppTest() {
    private val android = AndroidHost()

    /**
     * Counts game entries with or without the check mark that marks the current pick.
     */
    private fun gameButtons(screen: MainActivity) = screen.texts().filter { it.removePrefix("✓ ").startsWith("Game ") }

    @Test
    fun listsGamesFirstSearchesShowsMoreAndRemembersTheChoice() {
        for (i in 1..60) android.installApp("com.games.g$i", "Game %02d".format(i), game = true)
        android.installApp("com.tools.alpha", "Alpha Notes", game = false)
        android.installApp("com.tools.zed", "Game Guide", game = false)
        android.installApp("com.tools.beta", "beta tool", game = false)
        signedIn()
        val screen = launch()
        screen.tap("Игры")
        assertTrue(screen.texts().contains("Загрузка приложений…"))
        screen.shows("Game 01")
        assertEquals((1..50).map { "Game %02d".format(it) }, gameButtons(screen))
        screen.tap("Показать ещё")
        waitFor { gameButtons(screen).size == 60 }
        screen.type("Поиск игры", "game 1")
        // The search is case-insensitive: game 1 matches Game 10 to Game 19 but not Game 01, whose
        // label has a zero after the space.
        waitFor { gameButtons(screen) == (10..19).map { "Game $it" } }
        screen.type("Поиск игры", "")
        screen.tap("Показать все приложения")
        screen.shows("Показать ещё")
        // Games come first, then the other apps by label whatever its case.
        assertEquals(50, gameButtons(screen).size)
        screen.tap("Показать ещё")
        screen.shows("Game Guide")
        // Game Guide is not a game, so it sorts among the other apps after Game 60, and the order
        // Alpha, beta, Game ignores letter case.
        assertEquals(listOf("Game 60", "Alpha Notes", "beta tool", "Game Guide"), screen.texts().dropWhile { it != "Game 60" }.take(4))
        screen.tap("Показать только игры")
        screen.tap("Game 07")
        screen.shows("Выбрана игра: Game 07")
        screen.shows("✓ Game 07")
        val again = launch()
        again.tap("Игры")
        again.shows("✓ Game 07")
        assertTrue(again.texts().none { it == "✓ Game 01" })
    }
}
