/*
 * Keeps the bearer token in its own private preferences and writes it synchronously with commit;
 * read treats a blank stored value as no token at all.
 */
package tech.selvera.boost

import android.content.Context

/**
 * Keeps the account's bearer token between launches.
 */
object TokenStore {
    private const val PREFS = "auth"

    fun read(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null)?.takeIf(String::isNotBlank)

    fun write(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).commit()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").commit()
    }
}
