package tech.selvera.boost

import java.util.Comparator

// Игры идут первыми
class LauncherAppsGameComparator<T> : Comparator<T> {
    /**
     * Swapping the arguments sorts games (true) before non-games.
     */
    override fun compare(t: T, t2: T): Int {
        return compareValues((t2 as MainActivity.InstalledApp).isGame, (t as MainActivity.InstalledApp).isGame)
    }
}
