package tech.selvera.boost

import java.util.Comparator
import java.util.Locale

// При равенстве по предыдущему компаратору сортирует по названию без учёта регистра
class LauncherAppsLabelComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(t: T, t2: T): Int {
        val compare = previous.compare(t, t2)
        if (compare != 0) {
            return compare
        }
        // Locale.ROOT keeps case folding independent of the device locale. Non-InstalledApp
        // elements fail the cast.
        val lowerCase = (t as MainActivity.InstalledApp).label.lowercase(Locale.ROOT)
        val lowerCase2 = (t2 as MainActivity.InstalledApp).label.lowercase(Locale.ROOT)
        return compareValues(lowerCase, lowerCase2)
    }
}
