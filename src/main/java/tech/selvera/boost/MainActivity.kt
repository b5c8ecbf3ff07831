/*
 * Builds every screen in code around one shared content column: page() makes that column plus a
 * message line, and each render method appends views to it, so every tab or form switch replaces
 * the whole page. Network and disk calls go through work, which runs them on a background thread
 * and drops their results once page() has made a newer column. The chosen game, server, LAN room
 * and route text live in the "main" preferences. The boost tab reads them to prepare a config and
 * hand it to BoostVpnService, and tunnel state comes back through the "vpn_state" preferences
 * listener.
 */
package tech.selvera.boost

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher activity: sign-in without a token, otherwise the main screen with its five tabs.
 * Screens are built in code and each scrolls in a GentleScrollView.
 */
class MainActivity : Activity() {
    /**
     * One launcher entry; isGame comes from the app's category or the older game flag, and drives
     * the games-only filter.
     */
    data class InstalledApp(val label: String, val packageName: String, val isGame: Boolean)

    /**
     * Created on first use, once the activity has a context.
     */
    private val api by lazy { ApiClient(this) }
    private val prefs by lazy { getSharedPreferences("main", MODE_PRIVATE) }
    /**
     * Replaced by every page() call; work compares against it to tell whether its page is still on
     * screen.
     */
    private lateinit var content: LinearLayout
    /**
     * The top line of the current page, written by say and also replaced by page().
     */
    private lateinit var message: TextView
    /**
     * Exists only after showMain, which is why the listener checks isInitialized before touching
     * it.
     */
    private lateinit var mainScroll: GentleScrollView
    private lateinit var tabBar: LinearLayout
    /**
     * Index into TABS; it survives a sign-out, so the next showMain opens the same tab.
     */
    private var tab = HOME
    /**
     * Filled by the profile tab from me(); empty until that tab has loaded once, and handed to the
     * games renderer as it stands at render time.
     */
    private var account = JSONObject()
    /**
     * Set by startBoost and read by launchBoost, possibly only after the VPN consent screen
     * returns.
     */
    private var prepared: BoostConfig.Prepared? = null

    /** Shows the tunnel's state as BoostVpnService records it, whoever started or stopped it. */
    private val vpnState = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        val shown = ::mainScroll.isInitialized && content.parent === mainScroll
        // Only the home and boost tabs show tunnel state, so other tabs and the sign-in page are
        // not rebuilt under the user.
        if ((key == "running" || key == "error") && shown && (tab == HOME || tab == BOOST)) showTab(tab)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener lives in a field because SharedPreferences keeps its listeners only weakly.
        getSharedPreferences("vpn_state", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(vpnState)
        // A blank stored token reads as null, so it also leads to sign-in.
        if (TokenStore.read(this) == null) showSignIn() else showMain()
    }

    /**
     * register picks between the two forms; the bottom button calls this again with the flag
     * flipped, rebuilding the page.
     */
    fun showSignIn(register: Boolean = false) {
        setContentView(GentleScrollView(this).apply { setBackgroundColor(BACKGROUND); addView(page()) })
        content.addView(text(if (register) "Регистрация" else "Вход в LBH Boost", 24f))
        val email = input("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = input("Пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val friend = input("Код друга (необязательно)")
        // The boxes exist only on the registration form; the sign-in form leaves the cells empty.
        val consent = Ref.ObjectRef<CheckBox>()
        val terms = Ref.ObjectRef<CheckBox>()
        val age = Ref.ObjectRef<CheckBox>()
        content.addView(email)
        content.addView(password)
        if (register) {
            content.addView(friend)
            // check adds each box to the page itself, so the boxes appear below the friend code
            // field; the movement method makes the two link spans in the consent text tappable.
            consent.element = check(consentText()).apply { movementMethod = LinkMovementMethod.getInstance() }
            terms.element = check("Я принимаю условия использования сервиса")
            age.element = check("Мне исполнилось 14 лет")
        }
        // The action gets the Ref cells, not the boxes, so it works for either form; an empty cell
        // counts as unticked in submitForm.
        val submit = FormSubmitAction(email, password, register, consent, this, terms, age, friend)
        content.addView(button(if (register) "Зарегистрироваться" else "Войти") { submit() })
        content.addView(button("Войти через Google") { googleSignIn() }.apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.google_g, 0, 0, 0)
        })
        content.addView(button(if (register) "Уже есть аккаунт? Войти" else "Создать аккаунт") { showSignIn(!register) })
    }

    private fun consentText(): SpannableString {
        val terms = "Пользовательское соглашение"
        val privacy = "Политику конфиденциальности"
        val text = SpannableString("Я согласен на обработку персональных данных и принимаю $terms и $privacy")
        // Each phrase is found in the built text and gets a span that opens the backend page at
        // the matching path.
        for ((words, path) in listOf(terms to "/terms", privacy to "/privacy")) {
            val start = text.indexOf(words)
            text.setSpan(LegalLinkSpan(this, ApiClient.backend + path), start, start + words.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    private fun googleSignIn() {
        // A random session id ties the browser flow to this app's polling; oauthPoll asks the
        // backend for the token under the same id.
        val session = UUID.randomUUID().toString()
        openExternal(ApiClient.backend + "/oauth/google?s=" + session)
        say("Завершите вход в открывшемся браузере…")
        work({
            // Polls once a second for two minutes until the browser side completes the session.
            var token = ""
            // 120 tries with a one-second sleep, about two minutes plus request time; an exception
            // from oauthPoll ends the loop and reaches work's error handling.
            for (attempt in 1..120) {
                token = api.oauthPoll(session).optString("token")
                if (token.isNotBlank()) break
                Thread.sleep(1000)
            }
            // A blank token after all tries becomes an IllegalArgumentException, whose message
            // work shows as it stands.
            token.ifBlank { throw IllegalArgumentException("Вход через Google не был завершён") }
        }) { token ->
            TokenStore.write(this, token)
            showMain()
        }
    }

    /**
     * Builds the scroll area and the tab bar once; later tab changes only refill the scroll area.
     */
    private fun showMain() {
        mainScroll = GentleScrollView(this)
        tabBar = LinearLayout(this).apply { setBackgroundColor(BAR) }
        // Each tab is an equal-width label with its icon on top; the click index matches the
        // HOME…PROFILE constants because TABS lists them in that order.
        TABS.forEachIndexed { index, (label, icon) ->
            tabBar.addView(TextView(this).apply {
                text = label
                textSize = 12f
                gravity = Gravity.CENTER
                setPadding(0, 12, 0, 12)
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                setOnClickListener { showTab(index) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BACKGROUND)
            // Height 0 with weight 1 lets the scroll area take all the space the tab bar does not
            // use.
            addView(mainScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(tabBar)
        })
        showTab(tab)
    }

    /**
     * Needs the tab bar, so it is valid only after showMain.
     */
    fun showTab(index: Int) {
        tab = index
        for (i in 0 until tabBar.childCount) {
            (tabBar.getChildAt(i) as TextView).apply {
                isSelected = i == index
                setTextColor(if (i == index) ACCENT else HINT)
                setBackgroundColor(if (i == index) SELECTED else Color.TRANSPARENT)
            }
        }
        // The fresh page() replaces content, so results of work started for the previous tab are
        // dropped.
        mainScroll.removeAllViews()
        mainScroll.addView(page())
        // Any index past ROOMS, PROFILE included, renders the profile.
        when (index) {
            HOME -> renderHome()
            GAMES -> renderGames()
            BOOST -> renderBoost()
            ROOMS -> renderRooms()
            else -> renderProfile()
        }
    }

    private fun renderHome() {
        content.addView(text("LBH Boost", 24f))
        content.addView(text("Игра: " + (prefs.getString("game_label", null) ?: "не выбрана")))
        // Reads the running state once; the vpnState listener re-renders this tab when it changes.
        content.addView(text(if (BoostVpnService.isRunning(this)) "Ускорение включено" else "Ускорение выключено"))
        content.addView(button("К ускорению") { showTab(BOOST) })
    }

    private fun renderGames() {
        val search = input("Поиск игры")
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Cells shared by the render action, the search watcher and the buttons, so each sees the
        // others' changes; the limit starts at 50 entries.
        val displayLimit = Ref.IntRef().apply { element = 50 }
        val appsLoaded = Ref.BooleanRef()
        val showAllApps = Ref.BooleanRef()
        val apps = Ref.ObjectRef<List<InstalledApp>>().apply { element = emptyList() }
        val games = Ref.ObjectRef<List<InstalledApp>>().apply { element = emptyList() }
        // Read once per render; selectGame re-renders the tab so the check mark follows a new
        // choice.
        val selected = prefs.getString("game", null).orEmpty()
        val render = ShowGamesRenderAction(displayLimit, search, list, appsLoaded, this, showAllApps, apps, games, selected, account)
        search.addTextChangedListener(ShowGamesTextWatcher(displayLimit, list, appsLoaded, this, showAllApps, apps, games, search, selected, account))
        content.addView(search)
        // Switching between games and all apps resets the limit to 50 before redrawing.
        content.addView(button("Показать все приложения") { toggle ->
            showAllApps.element = !showAllApps.element
            toggle.text = if (showAllApps.element) "Показать только игры" else "Показать все приложения"
            displayLimit.element = 50
            render()
        })
        content.addView(list)
        // This first call shows the loading line, since appsLoaded is still false.
        render()
        // Loading the app list runs in work; the render that follows shows the real list.
        work({ installedApps() }) { sorted ->
            apps.element = sorted
            games.element = sorted.filter { it.isGame }
            appsLoaded.element = true
            render()
        }
    }

    private fun installedApps(): List<InstalledApp> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Queries launcher activities, so only apps a user can start are listed; an app with
        // several launcher activities appears once after distinctBy, and this app itself is left
        // out.
        return packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .map {
                @Suppress("DEPRECATION")
                val game = it.category == ApplicationInfo.CATEGORY_GAME || it.flags and ApplicationInfo.FLAG_IS_GAME != 0
                InstalledApp(it.loadLabel(packageManager).toString(), it.packageName, game)
            }
            .sortedWith(LauncherAppsLabelComparator(LauncherAppsGameComparator()))
    }

    private fun selectGame(app: InstalledApp) {
        // The label is stored with the package so the home and boost tabs can show it without
        // asking the package manager.
        prefs.edit().putString("game", app.packageName).putString("game_label", app.label).apply()
        showTab(GAMES)
        say("Выбрана игра: ${app.label}")
    }

    private fun renderBoost() {
        val running = BoostVpnService.isRunning(this)
        content.addView(text("Игра: " + (prefs.getString("game_label", null) ?: "не выбрана")))
        content.addView(text(if (running) "Ускорение включено" else "Ускорение выключено", 20f))
        // The route line is the text figures() stored when the tunnel was started, shown only
        // while it runs.
        if (running) prefs.getString("route", null)?.let { content.addView(text(it)) }
        BoostVpnService.lastError(this)?.let { content.addView(text("Последняя ошибка: $it")) }
        prefs.getString("room_name", null)?.let { content.addView(text("LAN-комната: $it")) }
        content.addView(button(if (running) "Выключить ускорение" else "Включить ускорение") {
            if (running) stopBoost() else startBoost()
        })
        content.addView(text("Сервер", 18f))
        val choices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(choices)
        // The server list comes from access(); a response without servers gives an empty array and
        // leaves only the automatic choice.
        work({ api.access().optJSONArray("servers") ?: JSONArray() }) { servers ->
            val chosen = prefs.getString("server", null)
            choices.addView(button(mark(chosen == null) + "Автоматически: лучший по замерам") {
                // No stored server means the automatic choice, which BoostConfig.prepare receives
                // as null.
                prefs.edit().remove("server").apply()
                showTab(BOOST)
            })
            val list = servers.toObjects()
            val names = list.associate { it.optString("id") to it.optString("name") }
            // Pairs each server id with its location; aggregate collects each group's ids into one
            // list in arrival order, and each group becomes a heading with its buttons below.
            ServerChoicesGrouping(list.map { it.optString("id") to it.optString("location") })
                .aggregate { _, ids: MutableList<String>?, server, _ -> (ids ?: mutableListOf()).apply { add(server.first) } }
                .forEach { (location, ids) ->
                    choices.addView(text(location, 16f))
                    ids.forEach { id ->
                        choices.addView(button(mark(id == chosen) + (names[id] ?: id)) {
                            prefs.edit().putString("server", id).apply()
                            showTab(BOOST)
                        })
                    }
                }
        }
    }

    private fun startBoost() {
        // say returns Unit, so without a chosen game this returns at once.
        if (prefs.getString("game", null) == null) return say("Сначала выберите игру на вкладке «Игры»")
        say("Проверяем серверы…")
        work({
            val access = api.access()
            // With a LAN room picked, this also connects to it and passes the answer to prepare;
            // without one, lan is null.
            val lan = prefs.getString("room", null)?.let { api.lanRoom("connect", JSONObject().put("roomId", it)) }
            BoostConfig.prepare(access, prefs.getString("server", null), lan)
        }) { ready ->
            prepared = ready
            // Saved so the boost tab can show the route while the tunnel runs.
            prefs.edit().putString("route", figures(ready)).apply()
            // Android asks the user once; after consent prepare answers null.
            val consent = VpnService.prepare(this)
            // Both paths end in launchBoost: at once, or from onActivityResult after the user
            // agrees.
            if (consent == null) launchBoost() else startActivityForResult(consent, VPN_REQUEST)
        }
    }

    /**
     * Appends each probe figure only when present; for example probeRtt 42 and probeLoss 0.015
     * give "Сервер: id · задержка 42 мс · потери 2%", as 1.5 rounds to 2.
     */
    private fun figures(ready: BoostConfig.Prepared) = buildString {
        append("Сервер: ${ready.serverId}")
        ready.probeRtt?.let { append(" · задержка $it мс") }
        ready.probeJitter?.let { append(" · джиттер $it мс") }
        ready.probeLoss?.let { append(" · потери ${(it * 100).roundToInt()}%") }
        ready.tcpRtt?.let { append(" · TCP $it мс") }
    }

    private fun launchBoost() {
        // Nothing to launch unless startBoost has prepared a config in this activity instance.
        val ready = prepared ?: return
        // The notification permission request is not awaited; the service starts in the same step.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Absent figures travel as -1 or -1.0 in place of null; the config, route ids and
        // measurements go as JSON text.
        startForegroundService(
            Intent(this, BoostVpnService::class.java).setAction(BoostVpnService.ACTION_START)
                .putExtra(BoostVpnService.EXTRA_CONFIG, ready.config.toString())
                .putExtra(BoostVpnService.EXTRA_PACKAGE, prefs.getString("game", null))
                .putExtra(BoostVpnService.EXTRA_SERVER_ID, ready.serverId)
                .putExtra(BoostVpnService.EXTRA_PROBE_RTT, ready.probeRtt ?: -1L)
                .putExtra(BoostVpnService.EXTRA_PROBE_JITTER, ready.probeJitter ?: -1L)
                .putExtra(BoostVpnService.EXTRA_PROBE_LOSS, ready.probeLoss ?: -1.0)
                .putExtra(BoostVpnService.EXTRA_ROUTE_IDS, ready.routeIds.toString())
                .putExtra(BoostVpnService.EXTRA_ROUTE_MEASUREMENTS, ready.routeMeasurements.toString())
                .putExtra(BoostVpnService.EXTRA_ECHO_HOST, ready.echoHost)
                .putExtra(BoostVpnService.EXTRA_ECHO_PORT, ready.echoPort ?: -1)
                .putExtra(BoostVpnService.EXTRA_LAN_ROOM_ID, prefs.getString("room", null))
        )
        say("Запускаем туннель…")
    }

    private fun stopBoost() {
        // Stopping goes through startService with the stop action; the state change comes back
        // through vpnState.
        startService(Intent(this, BoostVpnService::class.java).setAction(BoostVpnService.ACTION_STOP))
        say("Останавливаем ускорение…")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, such as the notification permission one, are ignored here.
        if (requestCode != VPN_REQUEST) return
        if (resultCode == RESULT_OK) launchBoost() else say("Без разрешения Android на VPN ускорение не включится")
    }

    private fun renderRooms() {
        val name = input("Название новой комнаты")
        val code = input("Код комнаты")
        val rooms = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(text("LAN-комнаты", 20f))
        content.addView(name)
        content.addView(button("Создать комнату") {
            // The name is sent trimmed; the tab re-renders so the list picks up the new room.
            work({ api.lanRoom("create", JSONObject().put("name", name.text.toString().trim())) }) {
                showTab(ROOMS)
                say("Комната создана, код: ${it.optJSONObject("room")?.optString("code")}")
            }
        })
        content.addView(code)
        content.addView(button("Войти по коду") {
            work({ api.lanRoom("join", JSONObject().put("code", code.text.toString().trim())) }) {
                showTab(ROOMS)
                say("Вы вошли в комнату «${it.optJSONObject("room")?.optString("name")}»")
            }
        })
        content.addView(rooms)
        // The list loads after the forms are on screen; the picked room is marked by comparing
        // ids.
        work({ api.lanRoom("list").optJSONArray("rooms") ?: JSONArray() }) { list ->
            val picked = prefs.getString("room", null)
            if (list.length() == 0) rooms.addView(text("Комнат пока нет"))
            for (room in list.toObjects()) {
                val id = room.optString("id")
                val members = room.optJSONArray("members")?.length() ?: 0
                rooms.addView(text("${room.optString("name")} · код ${room.optString("code")} · участников: $members", 16f))
                rooms.addView(button(if (id == picked) "✓ Выбрана для ускорения" else "Выбрать для ускорения") {
                    val edit = prefs.edit()
                    // Tapping the picked room clears the choice; tapping another replaces it, name
                    // included, for the boost tab.
                    if (id == picked) edit.remove("room").remove("room_name")
                    else edit.putString("room", id).putString("room_name", room.optString("name"))
                    edit.apply()
                    showTab(ROOMS)
                })
                rooms.addView(button("Покинуть") {
                    work({ api.lanRoom("leave", JSONObject().put("roomId", id)) }) {
                        // Leaving the room picked for boosting also clears that choice, so
                        // startBoost no longer connects to it.
                        if (id == picked) prefs.edit().remove("room").remove("room_name").apply()
                        showTab(ROOMS)
                    }
                })
            }
        }
    }

    private fun renderProfile() {
        // Pending sessions are sent before me() is fetched, in the same background task.
        work({
            api.flushPendingSessions()
            api.me()
        }) { me ->
            account = me
            val user = me.optJSONObject("user") ?: JSONObject()
            val avatar = ImageView(this)
            content.addView(avatar, LinearLayout.LayoutParams(160, 160))
            // The avatar loads in its own task, so the rest of the profile appears without waiting
            // for it.
            work({ api.avatar(user.optInt("id"), user.optInt("avatarVersion")) }) { bitmap -> avatar.setImageBitmap(bitmap) }
            content.addView(text(user.optString("email"), 20f))
            if (!user.optBoolean("verified")) {
                content.addView(text("Почта не подтверждена"))
                content.addView(button("Отправить письмо ещё раз") {
                    work({ api.verifyResend() }) { say("Письмо отправлено на ${user.optString("email")}") }
                })
            }
            val plan = me.optJSONObject("plan")
            // Only a plan with active set to true shows its name and end date.
            content.addView(text(
                if (plan?.optBoolean("active") == true) "Тариф: ${plan.optString("name")}, до ${plan.optString("until")}"
                else "Тариф: нет активной подписки"
            ))
            // A missing device object or status falls to the not-bound text, like any unknown
            // value.
            val device = me.optJSONObject("device")?.optString("status")
            content.addView(text("Устройство: " + when (device) {
                "this" -> "это устройство"
                "other" -> "привязано другое устройство"
                else -> "не привязано"
            }))
            // The bind button is offered unless this device is the bound one.
            if (device != "this") content.addView(button("Привязать это устройство") {
                work({ api.bind() }) { showTab(PROFILE); say("Устройство привязано") }
            })
            content.addView(button("Активировать пробный период") {
                work({ api.trial() }) { showTab(PROFILE); say("Пробный период активирован") }
            })
            renderPlans()
            renderSupport()
            content.addView(button("Проверить обновления") { checkUpdate() })
            content.addView(button("Выйти из аккаунта") {
                // Clears the token before showing sign-in so the next launch also starts there.
                TokenStore.clear(this)
                showSignIn()
            })
        }
    }

    private fun renderPlans() {
        val promo = input("Промокод (необязательно)")
        val plans = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(text("Тарифы", 18f))
        content.addView(promo)
        content.addView(button("Показать тарифы") {
            val code = promo.text.toString().trim()
            work({
                // A non-empty code is applied first and then passed to plans, so the listed prices
                // are those the backend gives for it.
                if (code.isNotEmpty()) api.promo(code)
                api.plans(code).optJSONArray("plans") ?: JSONArray()
            }) { list ->
                plans.removeAllViews()
                for (plan in list.toObjects()) {
                    plans.addView(text("${plan.optString("name")}: ${plan.optInt("price")} ₽ за ${plan.optInt("days")} дн."))
                    plans.addView(button("Оплатить «${plan.optString("name")}»") {
                        // The payment page opens in an external app through openExternal.
                        work({ api.pay(plan.optString("id"), code) }) { openExternal(it.getString("url")) }
                    })
                }
                // An empty string clears the message line when no code was used.
                say(if (code.isEmpty()) "" else "Промокод $code применён")
            }
        })
        content.addView(plans)
        content.addView(button("Проверить оплату") {
            work({ api.paySync() }) {
                say(if (it.optBoolean("paid")) "Оплата получена, подписка активна" else "Оплата пока не поступила")
            }
        })
    }

    private fun renderSupport() {
        val ticket = input("Код обращения")
        content.addView(text("Поддержка", 18f))
        content.addView(button("Отправить диагностику") {
            // The stored lines are read on the main thread at the tap, then sent with the device
            // model.
            val lines = JSONArray(SupportDiagnostics.lines(this))
            work({ api.supportLog(JSONObject().put("lines", lines).put("device", "Android ${Build.MODEL}")) }) {
                say("Диагностика отправлена, код обращения: ${it.optString("code")}")
            }
        })
        content.addView(ticket)
        content.addView(button("Проверить статус обращения") {
            work({ api.supportStatus(ticket.text.toString().trim()) }) {
                say("Обращение ${it.optString("code")}: ${it.optString("status")}")
            }
        })
    }

    private fun checkUpdate() {
        // Goes through the device's ABIs in their order and takes the first one the update list
        // names; none means no update.
        val abi = Build.SUPPORTED_ABIS.firstOrNull { it in ApiClient.UPDATE_ABIS } ?: return say("Для этого устройства обновлений нет")
        // A missing version name becomes empty, which compares as 0.
        val installed = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        work({ api.androidUpdate(abi) }) { update ->
            val version = update.optString("version")
            // Only a strictly newer version offers the download button.
            if (compareVersions(version, installed) <= 0) return@work say("Установлена последняя версия $installed")
            say("Доступна версия $version")
            content.addView(button("Скачать и установить $version") { download ->
                download.isEnabled = false
                work({
                    try {
                        api.downloadAndroidUpdate(version, abi, update.optString("url"), update.optString("sha256")) { done, total ->
                            runOnUiThread { download.text = "Загрузка обновления: ${done * 100 / total}%" }
                        }
                    } catch (e: IllegalArgumentException) {
                        // Rethrown with a user-facing message, which work shows because it is an
                        // IllegalArgumentException.
                        throw IllegalArgumentException("Пакет обновления не прошёл проверку и не будет установлен", e)
                    }
                }) { file ->
                    install(file)
                    say("Обновление $version передано установщику Android")
                }
            })
        }
    }

    /** Compares dotted versions part by part as numbers: 1.10.0 is newer than 1.9.3. */
    private fun compareVersions(left: String, right: String): Int {
        val a = left.split('.').map { it.toIntOrNull() ?: 0 }
        val b = right.split('.').map { it.toIntOrNull() ?: 0 }
        // Missing and non-numeric parts count as 0, so "1.2" equals "1.2.0" and "2.0-beta"
        // compares as 2.0.
        return (0 until maxOf(a.size, b.size)).map { compareValues(a.getOrElse(it) { 0 }, b.getOrElse(it) { 0 }) }
            .firstOrNull { it != 0 } ?: 0
    }

    private fun install(file: File) {
        val installer = packageManager.packageInstaller
        // Writes the whole downloaded file into one full-install session, then commits it.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite(file.name, 0, file.length()).use { output -> file.inputStream().use { it.copyTo(output) } }
            // The intent sender reopens this activity when the session reports back.
            val done = PendingIntent.getActivity(this, 2, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            session.commit(done.intentSender)
        }
    }

    fun openExternal(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Runs [task] off the main thread and hands its result to [done] while this page is still shown. */
    private fun <T> work(task: () -> T, done: (T) -> Unit) {
        // Captures the current page so the result can be dropped if a later page() replaced it.
        val page = content
        Thread {
            val result = runCatching(task)
            runOnUiThread {
                // A destroyed activity or a newer page drops the result, errors included.
                if (page !== content || isDestroyed) return@runOnUiThread
                result.onSuccess(done).onFailure { error ->
                    when {
                        // ApiClient has already cleared the token.
                        error is ApiException && error.status == 401 -> {
                            showSignIn()
                            say("Сессия завершилась, войдите снова")
                        }
                        // These messages are shown as they stand; any other error reads as a
                        // connection problem.
                        error is ApiException || error is IllegalArgumentException -> say(error.message.orEmpty())
                        else -> say("Нет связи с сервером. Проверьте интернет и повторите попытку")
                    }
                }
            }
        }.start()
    }

    /**
     * Every screen starts with an empty message line, so say always writes to the page on screen.
     */
    private fun page(): LinearLayout {
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        message = text("").apply { setTextColor(ACCENT) }
        content.addView(message)
        return content
    }

    private fun say(text: String) {
        message.text = text
    }

    /**
     * Prefixes a check mark to the selected entry's label.
     */
    private fun mark(selected: Boolean) = if (selected) "✓ " else ""

    private fun text(value: CharSequence, size: Float = 15f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(FOREGROUND)
        setPadding(0, 8, 0, 8)
    }

    private fun input(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        inputType = type
        setTextColor(FOREGROUND)
        setHintTextColor(HINT)
    }

    /**
     * Adds the box to the current page as it is created.
     */
    private fun check(label: CharSequence) = CheckBox(this).apply {
        text = label
        setTextColor(FOREGROUND)
        content.addView(this)
    }

    /**
     * The click passes the button itself, so handlers can relabel or disable it.
     */
    private fun button(label: CharSequence, onClick: (Button) -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick(this) }
    }

    companion object {
        /**
         * Tab indexes; they follow the order of TABS and the cases in showTab.
         */
        private const val HOME = 0
        private const val GAMES = 1
        private const val BOOST = 2
        private const val ROOMS = 3
        private const val PROFILE = 4
        /**
         * Request code for the VPN consent screen, matched in onActivityResult.
         */
        private const val VPN_REQUEST = 7
        private val BACKGROUND = Color.rgb(18, 18, 18)
        private val BAR = Color.rgb(30, 30, 30)
        private val SELECTED = Color.rgb(52, 64, 30)
        private val FOREGROUND = Color.rgb(236, 236, 236)
        private val HINT = Color.rgb(150, 150, 150)
        private val ACCENT = 0xFFB6FF3B.toInt()
        private val TABS = listOf(
            "Главная" to R.drawable.ic_tab_home,
            "Игры" to R.drawable.ic_tab_games,
            "Ускорение" to R.drawable.ic_tab_boost,
            "Комнаты" to R.drawable.ic_tab_rooms,
            "Профиль" to R.drawable.ic_tab_profile,
        )

        /**
         * Checks in order: both fields filled, then, on registration, all three boxes ticked; only
         * then does it call the API in work and open the main screen on success.
         */
        fun submitForm(
            email: EditText,
            password: EditText,
            register: Boolean,
            consent: Ref.ObjectRef<*>,
            activity: MainActivity,
            terms: Ref.ObjectRef<*>,
            age: Ref.ObjectRef<*>,
            friend: EditText,
        ) {
            val mail = email.text.toString().trim()
            val secret = password.text.toString()
            // An empty cell or a non-CheckBox counts as unticked.
            fun ticked(box: Ref.ObjectRef<*>) = (box.element as? CheckBox)?.isChecked == true
            when {
                mail.isEmpty() || secret.isEmpty() -> activity.say("Введите email и пароль")
                register && !(ticked(consent) && ticked(terms) && ticked(age)) ->
                    activity.say("Отметьте согласие на обработку данных, условия использования и возраст")
                else -> activity.work({
                    if (register) {
                        activity.api.register(mail, secret, ticked(consent), ticked(terms), friend.text.toString().trim(), ticked(age))
                    } else {
                        activity.api.login(mail, secret)
                    }
                }) { activity.showMain() }
            }
        }

        /**
         * Redraws the list from the shared cells with the given query, whenever the query, the
         * filter or the limit changes.
         */
        fun showGamesRender(
            list: LinearLayout,
            appsLoaded: Ref.BooleanRef,
            activity: MainActivity,
            showAllApps: Ref.BooleanRef,
            apps: Ref.ObjectRef<List<InstalledApp>>,
            games: Ref.ObjectRef<List<InstalledApp>>,
            displayLimit: Ref.IntRef,
            search: EditText,
            selectedPackage: String,
            account: JSONObject,
            query: String,
        ) {
            list.removeAllViews()
            // Until installedApps has finished, only the loading line shows.
            if (!appsLoaded.element) {
                list.addView(activity.text("Загрузка приложений…"))
                return
            }
            // Matches the label or package name without regard to case; an empty query keeps every
            // app.
            val needle = query.trim().lowercase()
            val found = (if (showAllApps.element) apps.element else games.element).filter {
                needle.isEmpty() || it.label.lowercase().contains(needle) || it.packageName.lowercase().contains(needle)
            }
            if (found.isEmpty()) {
                list.addView(activity.text(if (showAllApps.element) "Ничего не найдено" else "Игры не найдены, покажите все приложения"))
            }
            // Shows at most displayLimit entries; with 130 matches, 50 show with a "more" button,
            // then 100, then all 130 once the limit reaches 150.
            found.take(displayLimit.element).forEach { app ->
                list.addView(activity.button(activity.mark(app.packageName == selectedPackage) + app.label) { activity.selectGame(app) })
            }
            if (found.size > displayLimit.element) {
                list.addView(activity.button("Показать ещё") {
                    // Raises the shared limit by 50 and redraws through a new render action.
                    displayLimit.element += 50
                    ShowGamesRenderAction(displayLimit, search, list, appsLoaded, activity, showAllApps, apps, games, selectedPackage, account).invoke()
                })
            }
        }
    }
}
