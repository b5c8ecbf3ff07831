/*
 * Groups string pairs by their second component, for use with Grouping operations such as
 * eachCount or fold.
 */
package tech.selvera.boost

import kotlin.collections.Grouping

class ServerChoicesGrouping(private val source: Iterable<Pair<String, String>>) : Grouping<Pair<String, String>, String> {
    override fun keyOf(element: Pair<String, String>): String {
        return element.second
    }

    /**
     * A new iterator is requested on every call, so the source must be re-iterable.
     */
    override fun sourceIterator(): Iterator<Pair<String, String>> {
        return source.iterator()
    }
}
