/*
 * Orders InstalledApp items by isGame alone.
 */
package tech.selvera.boost

import java.util.Comparator

// Игры идут первыми
class LauncherAppsGameComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Arguments are swapped, so true sorts before false; a non-InstalledApp element throws
        // ClassCastException.
        return compareValues((second as MainActivity.InstalledApp).isGame, (first as MainActivity.InstalledApp).isGame)
    }
}
