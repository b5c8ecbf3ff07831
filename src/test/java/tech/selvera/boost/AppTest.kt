package tech.selvera.boost

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.selvera.boost.stubs.BackendStandIn

/** Runs the app under Robolectric against a fresh backend stand-in and taps its screens by their texts. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStandIn
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = BackendStandIn()
        System.setProperty("boost.backend", backend.url)
    }

    @After
    fun stopBackend() = backend.close()

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper and moves the host clock along with real time until [condition] holds. */
    fun waitFor(seconds: Long = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        var last = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(1, now - last)))
            last = now
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    fun MainActivity.views(): List<TextView> = allViews().filterIsInstance<TextView>()

    fun MainActivity.allViews(view: View = window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    fun MainActivity.texts() = views().map { it.text.toString() }

    /** Waits until a view shows [text] (or has it as its hint) and returns it. */
    fun MainActivity.find(text: String): TextView {
        var found: TextView? = null
        runCatching { waitFor { found = views().let { all -> all.firstOrNull { it.text.toString() == text } ?: all.firstOrNull { it.text.contains(text) || (it is EditText && it.hint == text) } }; found != null } }
        return checkNotNull(found) { "\"$text\" is not on the screen: ${texts()}" }
    }

    fun MainActivity.shows(text: String) = find(text).let { }

    fun MainActivity.tap(text: String) {
        find(text).performClick()
    }

    fun MainActivity.type(hint: String, value: String) = (find(hint) as EditText).setText(value)

    /** An account made through the app's own client, signed in and with its token stored. */
    fun signedIn(email: String = "player@example.com"): String {
        ApiClient(app).register(email, "secret1", consent = true, termsAccepted = true, ageConfirmed = true)
        return email
    }
}
