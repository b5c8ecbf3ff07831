/*
 * Function0 that re-renders the game list with all of its shared Ref state.
 */
package tech.selvera.boost

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ShowGamesRenderAction(private val displayLimit: Ref.IntRef, private val search: EditText, private val list: LinearLayout, private val appsLoaded: Ref.BooleanRef, private val activity: MainActivity, private val showAllApps: Ref.BooleanRef, private val apps: Ref.ObjectRef<List<MainActivity.InstalledApp>>, private val games: Ref.ObjectRef<List<MainActivity.InstalledApp>>, private val selectedPackage: String, private val account: JSONObject) : Function0<Unit> {
    override fun invoke() {
        // The query is read from the search field when invoked, not when constructed, so each call
        // uses whatever text the field holds at that moment.
        MainActivity.showGamesRender(list, appsLoaded, activity, showAllApps, apps, games, displayLimit, search, selectedPackage, account, search.text.toString())
    }
}
