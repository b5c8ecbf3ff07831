/*
 * Prepares the sing-box core once when the process starts: it sets the core's locale, makes sure
 * its directories exist, then passes them to Libbox.setup.
 */
package tech.selvera.boost

import android.app.Application

class BoostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Авто-локаль для core
        io.nekohasekai.libbox.Libbox.setLocale(java.util.Locale.getDefault().toLanguageTag().replace("-", "_"))
        // Falls back to internal storage when external files storage is unavailable, so
        // workingPath is never null.
        val workDir = getExternalFilesDir(null) ?: filesDir
        workDir.mkdirs(); filesDir.mkdirs(); cacheDir.mkdirs()
        val options = io.nekohasekai.libbox.SetupOptions().apply {
            basePath = filesDir.path
            workingPath = workDir.path
            tempPath = cacheDir.path
            logMaxLines = 500
            debug = false
        }
        io.nekohasekai.libbox.Libbox.setup(options)
    }
}
