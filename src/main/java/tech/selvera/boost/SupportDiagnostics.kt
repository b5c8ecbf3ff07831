package tech.selvera.boost

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Keeps the newest diagnostics lines, each with its time, for the support ticket.
 */
object SupportDiagnostics {
    private const val PREFS = "support_diagnostics"
    private const val MAX_LINES = 200
    private val lock = Any()

    fun record(context: Context, line: String) = synchronized(lock) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        val lines = JSONArray(lines(context) + "$stamp $line")
        // The oldest lines go first once the limit is reached.
        while (lines.length() > MAX_LINES) lines.remove(0)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lines", lines.toString()).commit()
    }

    fun lines(context: Context): List<String> = synchronized(lock) {
        val stored = runCatching {
            JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lines", "[]"))
        }.getOrDefault(JSONArray())
        List(stored.length()) { stored.optString(it) }
    }
}
