/*
 * TextWatcher that re-renders the game list on each keystroke. Before and after callbacks do
 * nothing. All list state comes from shared Ref objects, so the render sees and changes the same
 * loaded, show-all, app and game lists as the other holders of those refs.
 */
package tech.selvera.boost

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ShowGamesTextWatcher internal constructor(
    private val displayLimit: Ref.IntRef,
    private val list: LinearLayout,
    private val appsLoaded: Ref.BooleanRef,
    private val activity: MainActivity,
    private val showAllApps: Ref.BooleanRef,
    private val apps: Ref.ObjectRef<List<MainActivity.InstalledApp>>,
    private val games: Ref.ObjectRef<List<MainActivity.InstalledApp>>,
    private val search: EditText,
    private val selectedPackage: String,
    private val account: JSONObject
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Changing the query resets the shared limit to 50 items before rendering, so every holder
        // of this ref sees the reset.
        displayLimit.element = 50
        // Uses the new text passed in rather than reading the field; a null sequence becomes an
        // empty query.
        MainActivity.showGamesRender(list, appsLoaded, activity, showAllApps, apps, games, displayLimit, search, selectedPackage, account, s?.toString() ?: "")
    }
}
