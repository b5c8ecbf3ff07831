/*
 * Comparator chain step that defers to the previous comparator first and only breaks ties itself.
 */
package tech.selvera.boost

import java.util.Comparator
import java.util.Locale

// При равенстве по предыдущему компаратору сортирует по названию без учёта регистра
class LauncherAppsLabelComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val compare = previous.compare(first, second)
        if (compare != 0) {
            return compare
        }
        // Lowercasing with Locale.ROOT keeps the order independent of the device language; labels
        // differing only in case compare as 0.
        return compareValues(
            (first as MainActivity.InstalledApp).label.lowercase(Locale.ROOT),
            (second as MainActivity.InstalledApp).label.lowercase(Locale.ROOT)
        )
    }
}
