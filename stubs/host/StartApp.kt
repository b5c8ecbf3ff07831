// The start command (see README): runs BoostApplication and MainActivity under Robolectric, the
// app's host here, against the backend stand-in on this machine. It prints the texts the screen
// shows and saves a screenshot to target/screenshot.png. Surefire runs it only when named with
// -Dtest=StartApp. -Dsteps="Email=a@b.ru;Пароль=secret1;Войти" acts as a person would first:
// "hint=value" types into the field with that hint, any other step taps the view with that text.
// It also plays the rest of Android that Robolectric leaves to its driver: the device holds a few
// launcher apps (games Arena, Space Racers, Zombie Raid; other apps Atlas Maps, Калькулятор), and
// after each step a pending VPN consent request is accepted as the person would, and each service
// intent the app started runs as Android runs it (the service created once, then onStartCommand).
package tech.selvera.boost.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import tech.selvera.boost.BoostVpnService
import tech.selvera.boost.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val android = AndroidHost()

    @Test
    fun start() {
        BackendStandIn().use { backend ->
            System.setProperty("boost.backend", backend.url)
            println("Backend stand-in: ${backend.url}")
            listOf("Arena", "Space Racers", "Zombie Raid").forEach { android.installApp("com.games.${it.replace(" ", "").lowercase()}", it, game = true) }
            listOf("Atlas Maps", "Калькулятор").forEachIndexed { index, label -> android.installApp("com.tools.app$index", label, game = false) }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.window.decorView
            settle()
            System.getProperty("steps").orEmpty().split(';').filter(String::isNotBlank).forEach { step ->
                println("> $step")
                val views = views(root)
                if ('=' in step) {
                    views.filterIsInstance<EditText>().first { it.hint == step.substringBefore('=') }.setText(step.substringAfter('='))
                } else {
                    (views.firstOrNull { it.text.toString() == step } ?: views.first { it.text.contains(step) }).performClick()
                }
                settle()
                host(activity)
                println("  ${texts(root).firstOrNull()}")
            }
            println("--- screen ---")
            texts(root).forEach(::println)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- screenshot: ${file.absolutePath} (${root.width}x${root.height})")
        }
    }

    /** Android's part after a step: the user accepts the VPN consent request, and started services run. */
    private fun host(activity: MainActivity) {
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            android.acceptVpnConsent(activity)
            settle()
        }
        while (true) {
            android.runService(shadowOf(activity.application).nextStartedService ?: return)
            settle()
        }
    }

    /** Lets background work land, moving the host clock along with real time. */
    private fun settle() {
        var last = System.nanoTime()
        repeat(800) {
            Thread.sleep(5)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
        }
    }

    private fun views(view: View): List<TextView> =
        (view as? TextView)?.let(::listOf) ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty()

    private fun texts(view: View): List<String> = when {
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint }}]")
        view is TextView -> listOf(view.text.toString()).filter(String::isNotBlank)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/** What Android does for the app and Robolectric leaves to its driver (the device's apps among it): the start command and the tests share it. */
class AndroidHost {
    /** The app's BoostVpnService, created by the first intent that starts it. */
    private var service: ServiceController<BoostVpnService>? = null
    private var starts = 0

    /** Installs a launcher app that the games list can find. */
    fun installApp(pkg: String, label: String, game: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            category = if (game) ApplicationInfo.CATEGORY_GAME else ApplicationInfo.CATEGORY_UNDEFINED
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info } },
        )
    }

    /** The person accepts the pending VPN consent request (the app's only request for a result); prepare then answers null. */
    fun acceptVpnConsent(activity: Activity) {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    }

    /** Runs [intent] as Android runs a started service: the service is created once, then onStartCommand runs for each intent. */
    fun runService(intent: Intent) {
        starts++
        service = service?.withIntent(intent)?.also { it.startCommand(0, starts) }
            ?: Robolectric.buildService(BoostVpnService::class.java, intent).create().startCommand(0, starts)
    }
}
