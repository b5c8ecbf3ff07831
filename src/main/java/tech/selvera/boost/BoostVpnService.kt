/*
 * Runs a per-app VPN that sends one chosen package's traffic through an embedded sing-box core
 * (libbox) and serves as that core's Android platform layer. A start intent carries the config and
 * probe data. onStartCommand checks it, goes foreground, and starts the core on a worker thread.
 * The core then calls back into openTun, the interface monitors and socket protection. Session
 * data lives in the "vpn_state" shared preferences, which startCore writes and stopVpn reads,
 * clears and turns into an uploaded session record. stopVpn is the single teardown path, used by
 * user stops, core stops, permission revocation, account checks and failed starts. The stopping
 * flag keeps concurrent stops from overlapping.
 */
package tech.selvera.boost

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class BoostVpnService : VpnService(), PlatformInterface, CommandServerHandler {
    /**
     * A single-thread scheduler, so account checks run one at a time and never overlap; onDestroy
     * shuts it down for good.
     */
    private val accountMonitor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds each core listener's network callback so closeDefaultInterfaceMonitor and stopVpn can
     * unregister the exact callback that was registered.
     */
    private val interfaceCallbacks = mutableMapOf<InterfaceUpdateListener, ConnectivityManager.NetworkCallback>()
    private var accountMonitorJob: ScheduledFuture<*>? = null
    private var underlayProbe: UnderlayEchoProbe? = null
    private var core: CommandServer? = null
    private var tunDescriptor: ParcelFileDescriptor? = null

    /**
     * Set for the whole of stopVpn; read without the lock by serviceStop so a core callback
     * arriving mid-teardown returns at once.
     */
    @Volatile
    private var stopping = false

    /**
     * Only a STOP action or a start carrying both a non-blank config and a package does anything;
     * every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            SupportDiagnostics.record(this, "VPN stop action received")
            stopVpn(explicitUserStop = true)
            return START_NOT_STICKY
        }
        val config = intent?.getStringExtra(EXTRA_CONFIG)
        val packageName = intent?.getStringExtra(EXTRA_PACKAGE)
        val serverId = intent?.getStringExtra(EXTRA_SERVER_ID)
        // -1 marks an absent probe value; stopVpn later adds these to the session payload only
        // when they are 0 or more.
        val probeRtt = intent?.getLongExtra(EXTRA_PROBE_RTT, -1L) ?: -1L
        val probeJitter = intent?.getLongExtra(EXTRA_PROBE_JITTER, -1L) ?: -1L
        val probeLoss = intent?.getDoubleExtra(EXTRA_PROBE_LOSS, -1.0) ?: -1.0
        val routeIds = intent?.getStringExtra(EXTRA_ROUTE_IDS)
        val routeMeasurements = intent?.getStringExtra(EXTRA_ROUTE_MEASUREMENTS)
        val echoHost = intent?.getStringExtra(EXTRA_ECHO_HOST)
        val echoPort = intent?.getIntExtra(EXTRA_ECHO_PORT, -1) ?: -1
        val lanRoomId = intent?.getStringExtra(EXTRA_LAN_ROOM_ID)
        // A missing config or package records a stopped state with a user-facing reason and ends
        // only this start request, leaving the core untouched.
        if (config.isNullOrBlank() || packageName.isNullOrBlank()) {
            val reason = "Нет конфигурации или не выбрана игра"
            SupportDiagnostics.record(this, "VPN start rejected: missing config or selected game")
            recordState(false, reason)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        SupportDiagnostics.record(this, "VPN service starting for $packageName; server=${serverId ?: "unknown"}")
        // The LAN room id is saved before the core starts, so stopVpn can still send the
        // disconnect request if startup fails.
        getSharedPreferences(STATE, MODE_PRIVATE).edit().putString("active_lan_room_id", lanRoomId).apply()
        // Clears any stale error from an earlier session before the new attempt.
        recordState(false, null)
        startForegroundCompat()
        // Core startup blocks and may throw, so it runs off the main thread; the foreground
        // notification is already up by this point.
        Thread(
            {
                startCore(
                    config,
                    packageName,
                    serverId,
                    probeRtt,
                    probeJitter,
                    probeLoss,
                    routeIds,
                    routeMeasurements,
                    echoHost,
                    echoPort
                )
            },
            "lbh-singbox-start"
        ).start()
        return START_NOT_STICKY
    }

    private fun startCore(
        config: String,
        packageName: String,
        serverId: String?,
        probeRtt: Long,
        probeJitter: Long,
        probeLoss: Double,
        routeIds: String?,
        routeMeasurements: String?,
        echoHost: String?,
        echoPort: Int
    ) {
        try {
            // core is assigned before start() so that a throw in start or reload still leaves
            // stopVpn a handle to close.
            val server = CommandServer(this, this).also { core = it }
            server.start()
            server.startOrReloadService(
                config,
                OverrideOptions().apply { includePackage = StringArray(listOf(packageName)) }
            )
            // These keys describe the live session; stopVpn reads them back to build the usage
            // upload and then removes them.
            getSharedPreferences(STATE, MODE_PRIVATE).edit()
                .putLong("session_started", System.currentTimeMillis())
                .putString("session_game", packageName)
                .putString("session_server", serverId)
                .putLong("session_probe_rtt", probeRtt)
                .putLong("session_probe_jitter", probeJitter)
                .putString("session_probe_loss", probeLoss.takeIf { it >= 0 }?.toString())
                .putString("session_route_ids", routeIds)
                .putString("session_route_measurements", routeMeasurements)
                .apply()
            // The underlay probe runs only with a host and a port from 1 to 65535, and it is kept
            // only if start() returns true. The lambda hands it VpnService.protect so its socket
            // can bypass the tunnel.
            if (!echoHost.isNullOrBlank() && echoPort in 1..65535) {
                underlayProbe = UnderlayEchoProbe(echoHost, echoPort) { protect(it) }.takeIf { it.start() }
            }
            recordState(true, null)
            startAccountMonitor()
            SupportDiagnostics.record(this, "VPN core started for $packageName via ${serverId ?: "unknown"}")
            Log.i("LBH Boost", "VPN core started for selected app")
        } catch (error: Exception) {
            SupportDiagnostics.record(this, "VPN core failed: ${error.javaClass.simpleName}: ${error.message ?: ""}")
            Log.e("LBH Boost", "VPN core failed to start", error)
            stopVpn(error.message ?: "Не удалось запустить сетевой туннель")
        }
    }

    private fun startForegroundCompat() {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created on every start; creating an existing channel id again does not
        // add a duplicate.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "LBH Boost VPN", NotificationManager.IMPORTANCE_LOW))
        // Request codes 0 and 1 keep the open and stop intents as separate PendingIntents; the
        // stop one comes back to onStartCommand as ACTION_STOP.
        val openPendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, BoostVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("LBH Boost работает")
            .setContentText("Игровой трафик проходит через ускоритель")
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                    "Остановить",
                    stopPendingIntent
                ).build()
            )
            .build()
        // From API 34 a foreground service must name its type, so the system-exempted type is
        // passed there; older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun recordState(running: Boolean, error: String?) {
        // For a stop with error "x" the record reads "stopped; error=x"; a running state never
        // carries an error suffix.
        val details = if (running) "running" else "stopped" + (error?.let { "; error=$it" } ?: "")
        SupportDiagnostics.record(this, "VPN state changed: $details")
        getSharedPreferences(STATE, MODE_PRIVATE).edit()
            .putBoolean("running", running)
            .putString("error", error)
            .apply()
    }

    /**
     * Cancels any earlier schedule, then checks the account every 10 minutes with a first check 10
     * minutes in. With a fixed delay, the next wait starts only after the previous check ends.
     */
    private fun startAccountMonitor() {
        accountMonitorJob?.cancel(true)
        accountMonitorJob = accountMonitor.scheduleWithFixedDelay({
            try {
                val data = ApiClient(this).me()
                val plan = data.optJSONObject("plan")
                val device = data.optJSONObject("device")
                // The tunnel stays up only while a plan object exists, it is active, and the
                // device status is exactly "this"; a missing device object also stops it.
                if (plan == null || !plan.optBoolean("active") || device?.optString("status") != "this") {
                    stopVpn("Подписка или привязка устройства больше не активна")
                }
            } catch (error: ApiException) {
                // Only HTTP 401 ends the tunnel; other API statuses and any other exception are
                // logged, and the session keeps running.
                if (error.status == 401) {
                    SupportDiagnostics.record(this, "Account refresh ended with HTTP 401; stopping VPN")
                    stopVpn("Сессия аккаунта завершилась — войдите снова")
                } else {
                    SupportDiagnostics.record(this, "Account refresh failed (${error.status}); VPN kept running")
                    Log.w("LBH Boost", "Account refresh failed; keeping the current tunnel", error)
                }
            } catch (error: Exception) {
                SupportDiagnostics.record(this, "Account refresh failed: ${error.javaClass.simpleName}; VPN kept running")
                Log.w("LBH Boost", "Account refresh failed; keeping the current tunnel", error)
            }
        }, 10, 10, TimeUnit.MINUTES)
    }

    /**
     * Synchronized and guarded by stopping, so repeated or concurrent calls from the user, the
     * core, onRevoke, onDestroy or the monitor tear down only once at a time.
     */
    @Synchronized
    private fun stopVpn(error: String? = null, explicitUserStop: Boolean = false) {
        if (stopping) return
        stopping = true
        // The session values are read before the keys are removed below; they feed the disconnect
        // request and the upload.
        val state = getSharedPreferences(STATE, MODE_PRIVATE)
        val startedAt = state.getLong("session_started", 0)
        val game = state.getString("session_game", null)
        val server = state.getString("session_server", null)
        val rtt = state.getLong("session_probe_rtt", -1)
        val jitter = state.getLong("session_probe_jitter", -1)
        val loss = state.getString("session_probe_loss", null)?.toDoubleOrNull()
        val routeIds = state.getString("session_route_ids", null)
        val routeMeasurements = state.getString("session_route_measurements", null)
        val lanRoomId = state.getString("active_lan_room_id", null)
        // A stop with no session, no core, no tunnel and no error writes no diagnostic record, for
        // example the second call from onDestroy after a normal stop.
        if (startedAt > 0 || core != null || tunDescriptor != null || error != null) {
            SupportDiagnostics.record(
                this,
                if (error == null) "VPN stop requested${if (explicitUserStop) " by user" else " by core"}"
                else "VPN stopping with error: $error"
            )
        }
        // Clearing the keys here means a later stopVpn sees startedAt 0 and does not queue the
        // same session twice.
        state.edit().remove("session_started").remove("session_game").remove("session_server")
            .remove("session_probe_rtt").remove("session_probe_jitter").remove("session_probe_loss")
            .remove("session_route_ids").remove("session_route_measurements").remove("active_lan_room_id").apply()

        if (!lanRoomId.isNullOrBlank()) {
            // The disconnect is a network call on its own daemon thread; a failure is only
            // recorded and does not hold up teardown.
            Thread({
                runCatching {
                    ApiClient(this).lanRoom("disconnect", JSONObject().put("roomId", lanRoomId))
                }.onFailure {
                    SupportDiagnostics.record(this, "LAN room disconnect request failed: ${it.javaClass.simpleName}")
                }
            }, "lbh-lan-disconnect").apply { isDaemon = true }.start()
        }

        accountMonitorJob?.cancel(true)
        accountMonitorJob = null
        // stop() returns the probe's live summary, which is added to the route measurements below.
        val underlaySummary = underlayProbe?.stop()
        underlayProbe = null
        val connectivity = getSystemService(ConnectivityManager::class.java)
        // Every registered interface callback is dropped, and failures are ignored, so the map
        // starts empty for the next session.
        interfaceCallbacks.values.forEach { runCatching { connectivity.unregisterNetworkCallback(it) } }
        interfaceCallbacks.clear()
        // Teardown order is core service, then core server, then the tun descriptor; each step's
        // exception is swallowed so the later steps still run.
        try {
            core?.closeService()
        } catch (e: Exception) {
        }
        try {
            core?.close()
        } catch (e: Exception) {
        }
        core = null
        try {
            tunDescriptor?.close()
        } catch (e: Exception) {
        }
        tunDescriptor = null
        // An explicit error wins; a user stop clears the error; otherwise the stored error is
        // kept, such as one written by a failed start.
        recordState(
            false,
            when {
                error != null -> error
                explicitUserStop -> null
                else -> getSharedPreferences(STATE, MODE_PRIVATE).getString("error", null)
            }
        )

        if (startedAt > 0 && !game.isNullOrBlank()) {
            // Whole minutes rounded down and at least 1: a 30-second session reports 1, and
            // 150,000 ms reports 2.
            val minutes = ((System.currentTimeMillis() - startedAt) / 60_000L).coerceAtLeast(1L).toInt()
            val payload = JSONObject()
                .put("gameId", game.lowercase().replace(Regex("[^a-z0-9_-]"), "_").take(32))
                .put("region", "auto")
                .put("startedAt", startedAt)
                .put("minutes", minutes)
                .put("server", server ?: "")
            if (rtt >= 0) payload.put("probeRtt", rtt)
            if (jitter >= 0) payload.put("probeJitter", jitter)
            if (loss != null) payload.put("probeLoss", loss)
            // routeIds must be JSON array text; if it fails to parse, the field is left out and
            // the upload goes ahead.
            runCatching { routeIds?.let { payload.put("routeIds", JSONArray(it)) } }
            val routeRows = runCatching { JSONArray(routeMeasurements ?: "[]") }.getOrDefault(JSONArray())
            underlaySummary?.let { summary ->
                if (routeRows.length() >= 12) routeRows.remove(11)
                routeRows.put(
                    JSONObject()
                        .put("id", server ?: "")
                        .put("transport", "udp")
                        .put("phase", "live")
                        .put("ms", summary.ms)
                        .put("jitter", summary.jitter)
                        .put("loss", summary.loss)
                        .put("lossSource", "udp-echo")
                        .put("samples", summary.samples)
                        .put("received", summary.received)
                        .put("jitterSamples", summary.jitterSamples)
                )
            }
            if (routeRows.length() > 0) payload.put("routeMeasurements", routeRows)
            // The payload is queued first and then flushed on a background thread; a flush count
            // of 0 leaves it queued for a later attempt.
            ApiClient(this).queueSession(payload)
            Thread({
                if (ApiClient(this).flushPendingSessions() == 0) {
                    Log.w("LBH Boost", "Session upload deferred until the next account refresh")
                }
            }, "lbh-session-upload").start()
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Reset at the end so a later session can be stopped; the stopSelf above leads to
        // onDestroy, whose stopVpn call finds nothing left to tear down.
        stopping = false
    }

    override fun onRevoke() {
        SupportDiagnostics.record(this, "Android revoked VPN permission")
        stopVpn("Android revoked VPN permission")
    }

    /**
     * stopVpn runs before the scheduler is shut down, so an account check can still be cancelled
     * cleanly while the executor is alive.
     */
    override fun onDestroy() {
        stopVpn()
        accountMonitor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? = super.onBind(intent)


    override fun serviceReload() = Unit
    /**
     * Called by the core when it stops itself; the volatile check skips stopVpn while a teardown
     * is already in progress.
     */
    override fun serviceStop() {
        if (!stopping) {
            stopVpn()
        }
    }

    override fun getSystemProxyStatus(): SystemProxyStatus? = null
    override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit
    override fun writeDebugMessage(message: String?) {
        val text = message ?: ""
        // Core messages that contain a whole word such as error, failed or warn are copied into
        // support diagnostics; all messages go to logcat.
        if (Regex("""(?i)\b(error|fatal|failed|warning|warn)\b""").containsMatchIn(text)) {
            SupportDiagnostics.record(this, "VPN core: $text")
        }
        Log.d("LBH sing-box", text)
    }

    /**
     * Protects each socket the core opens so it leaves through the physical network instead of
     * looping back into the tunnel; the throw reports the failure to the core.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!protect(fd)) error("Could not protect sing-box socket from VPN loop")
    }

    override fun openTun(options: TunOptions): Int {
        // A non-null prepare intent means the user has not granted VPN consent, so no interface
        // can be built.
        if (prepare(this) != null) error("Android VPN permission was not granted")
        val builder = Builder().setSession("LBH Boost").setMtu(options.mtu)
        addAddresses(builder, options.inet4Address)
        addAddresses(builder, options.inet6Address)
        if (options.autoRoute) {
            addDnsServers(builder, options.dnsServerAddress)
            // From API 33 the builder supports excluded routes, so include and exclude lists are
            // used; older versions get the core's precomputed route ranges instead.
            if (Build.VERSION.SDK_INT >= 33) {
                addRoutes(builder, options.inet4RouteAddress, exclude = false)
                addRoutes(builder, options.inet6RouteAddress, exclude = false)
                addRoutes(builder, options.inet4RouteExcludeAddress, exclude = true)
                addRoutes(builder, options.inet6RouteExcludeAddress, exclude = true)
            } else {
                addRoutes(builder, options.inet4RouteRange, exclude = false)
                addRoutes(builder, options.inet6RouteRange, exclude = false)
            }

            // Counts packages actually added; a package that is not installed is skipped with a
            // diagnostic entry.
            var includedGame = 0
            val packages = options.includePackage
            while (packages.hasNext()) {
                val packageName = packages.next()
                try {
                    builder.addAllowedApplication(packageName)
                    includedGame++
                } catch (e: PackageManager.NameNotFoundException) {
                    SupportDiagnostics.record(this, "Selected app is not installed: $packageName")
                    Log.w("LBH Boost", "Selected package is not installed: $packageName")
                }
            }
            // With no allowed application the builder would route every app, so having none added
            // is treated as a failure.
            if (includedGame <= 0) error("The selected game is not installed; refusing to route all phone traffic")

            val excluded = options.excludePackage
            while (excluded.hasNext()) {
                // Exclusions that the builder rejects are ignored, one package at a time.
                runCatching { builder.addDisallowedApplication(excluded.next()) }
            }
        }

        // On success the previous descriptor, if any, is closed and the new one is kept for
        // stopVpn to close. Its raw fd goes to the core, while the service keeps ownership of the
        // descriptor. A null from establish falls through to the error.
        builder.establish()?.also { descriptor ->
            tunDescriptor?.close()
            tunDescriptor = descriptor
        }?.let {
            SupportDiagnostics.record(this, "Android VPN interface established")
            return it.fd
        }
        error("Android refused to establish the VPN interface")
    }

    /**
     * Each prefix's address text is resolved with InetAddress.getByName and added with its prefix
     * length; addresses are literals from the core.
     */
    private fun addAddresses(builder: Builder, values: RoutePrefixIterator) {
        while (values.hasNext()) {
            val prefix = values.next()
            builder.addAddress(InetAddress.getByName(prefix.address()), prefix.prefix())
        }
    }

    /**
     * Each DNS server is added on its own; a rejected address is skipped without stopping the
     * loop.
     */
    private fun addDnsServers(builder: Builder, values: StringIterator) {
        while (values.hasNext()) runCatching { builder.addDnsServer(values.next()) }
    }

    private fun addRoutes(builder: Builder, values: RoutePrefixIterator, exclude: Boolean) {
        while (values.hasNext()) {
            val prefix = values.next()
            // The API check is repeated here so exclude routes are never passed to excludeRoute
            // below API 33; there they would be added as ordinary routes.
            if (exclude && Build.VERSION.SDK_INT >= 33) {
                builder.excludeRoute(IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()))
            } else {
                builder.addRoute(InetAddress.getByName(prefix.address()), prefix.prefix())
            }
        }
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner =
        throw UnsupportedOperationException("Per-process routing is not used; Android filters the selected game at the VPN interface")

    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState? = null
    override fun clearDNSCache() = Unit
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) = Unit
    /**
     * Registers a default-network callback for this listener, then pushes the current active
     * network right away, because the callback alone fires only on later events.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = updateDefaultInterface(connectivity, network, listener)
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                updateDefaultInterface(connectivity, network, listener)
            }
        }
        interfaceCallbacks[listener] = callback
        connectivity.registerDefaultNetworkCallback(callback)
        connectivity.activeNetwork?.let { updateDefaultInterface(connectivity, it, listener) }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        interfaceCallbacks.remove(listener)?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
    }

    private fun updateDefaultInterface(
        connectivity: ConnectivityManager,
        network: Network,
        listener: InterfaceUpdateListener
    ) {
        val capabilities = connectivity.getNetworkCapabilities(network)
        // When the default network is itself a VPN, for example this tunnel, the first non-VPN
        // network with internet is used instead. If there is none, the update is skipped.
        val underlying = if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
            connectivity.allNetworks.firstOrNull { candidate ->
                val candidateCapabilities = connectivity.getNetworkCapabilities(candidate)
                candidateCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                    !candidateCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } ?: return
        } else network
        val linkProperties = connectivity.getLinkProperties(underlying) ?: return
        val interfaceName = linkProperties.interfaceName ?: return
        // Index 0 is sent when the interface name cannot be looked up on the JVM side.
        val interfaceIndex = runCatching { NetworkInterface.getByName(interfaceName)?.index ?: 0 }.getOrDefault(0)
        listener.updateDefaultInterface(
            interfaceName,
            interfaceIndex,
            connectivity.getNetworkCapabilities(underlying)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false,
            false
        )
    }
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun underNetworkExtension(): Boolean = false
    override fun registerMyInterface(name: String) = Unit
    override fun startNeighborMonitor(listener: NeighborUpdateListener) = Unit
    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit
    /**
     * Lists only non-VPN networks whose interface name matches a JVM NetworkInterface, and builds
     * each entry from both sources.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val interfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrDefault(emptyList())
        val values = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        for (network in connectivity.allNetworks) {
            val linkProperties = connectivity.getLinkProperties(network) ?: continue
            val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val jvmInterface = interfaces.firstOrNull { it.name == linkProperties.interfaceName } ?: continue
            values.add(
                io.nekohasekai.libbox.NetworkInterface().apply {
                    name = linkProperties.interfaceName
                    index = jvmInterface.index
                    mtu = jvmInterface.mtu
                    // Scope suffixes are stripped, so "fe80::1%wlan0" with prefix 64 becomes
                    // "fe80::1/64".
                    addresses = StringArray(
                        jvmInterface.interfaceAddresses.mapNotNull { address ->
                            val hostAddress = address.address.hostAddress ?: return@mapNotNull null
                            "${hostAddress.substringBefore('%')}/${address.networkPrefixLength.toInt()}"
                        }
                    )
                    dnsServer = StringArray(
                        linkProperties.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }
                    )
                    // Gateways come only from default routes (prefix length 0), with unspecified
                    // gateways dropped.
                    gateway = StringArray(
                        linkProperties.routes
                            .filter { it.destination.prefixLength == 0 }
                            .mapNotNull { it.gateway?.hostAddress?.substringBefore('%') }
                            .filterNot { it == "0.0.0.0" || it == "::" }
                    )
                    // Interface type codes: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other.
                    type = when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    }
                    // Interface flags: up and running.
                    flags = 0x41
                    // Uses the same rule as updateDefaultInterface: metered unless NOT_METERED is
                    // present.
                    metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                }
            )
        }
        return InterfaceArray(values.iterator())
    }

    /**
     * Returning true has the core protect its sockets through autoDetectInterfaceControl above.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun useProcFS(): Boolean = false

    override fun triggerNativeCrash() = Unit

    override fun usePlatformShell(): Boolean {
        return false
    }

    override fun checkPlatformShell() {
        throw UnsupportedOperationException("Shell integration is unavailable")
    }

    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int
    ): ShellSession {
        throw UnsupportedOperationException("Shell integration is unavailable")
    }

    override fun lookupUser(username: String): PlatformUser {
        throw UnsupportedOperationException("User lookup is unavailable")
    }

    override fun lookupSFTPServer(): String {
        throw UnsupportedOperationException("SFTP integration is unavailable")
    }

    override fun connectSSHAgent(): Int {
        return -1
    }

    override fun readSystemSSHHostKey(): String {
        throw UnsupportedOperationException("SSH integration is unavailable")
    }

    override fun tailscaleHostname(): String {
        // Manufacturer and model joined by a space.
        return Build.MANUFACTURER + " " + Build.MODEL
    }

    override fun usePlatformBridge(): Boolean {
        return false
    }

    override fun createBridge(options: BridgeOptions): BridgeSession {
        throw UnsupportedOperationException("Bridge is unavailable")
    }

    override fun cancelNotification(identifier: String, typeID: Int) = Unit

    /**
     * A one-pass cursor over a fixed list; once next() has used it up, hasNext() stays false, so a
     * consumer cannot rewind it.
     */
    private class StringArray(private val values: List<String>) : StringIterator {
        private var index = 0
        override fun len(): Int = values.size
        override fun hasNext(): Boolean = index < values.size
        override fun next(): String = values[index++]
    }

    /**
     * Wraps a Kotlin iterator, so it can be read only once as well.
     */
    private class InterfaceArray(private val values: Iterator<io.nekohasekai.libbox.NetworkInterface>) :
        NetworkInterfaceIterator {
        override fun hasNext(): Boolean = values.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = values.next()
    }

    /**
     * The EXTRA keys are the intent fields onStartCommand reads; STATE names the preferences file
     * shared by the service and these helpers.
     */
    companion object {
        const val ACTION_START = "tech.selvera.boost.action.START"
        const val ACTION_STOP = "tech.selvera.boost.action.STOP"
        const val EXTRA_PACKAGE = "package"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_SERVER_ID = "server_id"
        const val EXTRA_PROBE_RTT = "probe_rtt"
        const val EXTRA_PROBE_JITTER = "probe_jitter"
        const val EXTRA_PROBE_LOSS = "probe_loss"
        const val EXTRA_ROUTE_IDS = "route_ids"
        const val EXTRA_ROUTE_MEASUREMENTS = "route_measurements"
        const val EXTRA_ECHO_HOST = "echo_host"
        const val EXTRA_ECHO_PORT = "echo_port"
        const val EXTRA_LAN_ROOM_ID = "lan_room_id"
        private const val CHANNEL = "lbh-boost-vpn"
        private const val NOTIFICATION_ID = 7201
        private const val STATE = "vpn_state"

        /**
         * Needs both the stored running flag and at least one network with VPN transport. That
         * network may belong to any app, so a stale flag after a crash reads false only when no
         * VPN is up.
         */
        fun isRunning(context: Context): Boolean {
            val state = context.getSharedPreferences(STATE, MODE_PRIVATE)
            return state.getBoolean("running", false) && (context.getSystemService(ConnectivityManager::class.java)
                .allNetworks.any { network ->
                    context.getSystemService(ConnectivityManager::class.java).getNetworkCapabilities(network)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                })
        }

        /**
         * Returns the error kept by recordState, which is null after a clean or user-initiated
         * stop.
         */
        fun lastError(context: Context): String? =
            context.getSharedPreferences(STATE, MODE_PRIVATE).getString("error", null)
    }
}
