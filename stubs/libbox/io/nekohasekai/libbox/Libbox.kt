// Stand-in for the VPN core library io.nekohasekai.libbox (a Go library, not served for the JVM).
// Only the members that the app calls are here. CommandServer reads the config's tun inbound and
// asks the platform to open the tunnel with it; it routes no traffic itself.
package io.nekohasekai.libbox

import org.json.JSONObject

/**
 * Libbox's setLocale and setup only record their arguments, and CommandServer only turns a config
 * into a single openTun call on the platform. start must come before startOrReloadService, which
 * otherwise throws IllegalStateException. That method takes the first inbound whose type is tun
 * and throws if there is none. It sends each address containing ':' to inet6 and every other
 * address to inet4. It adds default routes for both families only when auto_route is true, and
 * keeps the descriptor that the platform returns in tunFd. closeService and close only set tunFd
 * back to -1 and clear the started flag; they close nothing.
 */
object Libbox {
    var locale: String = ""
        private set
    var setupOptions: SetupOptions? = null
        private set

    fun setLocale(tag: String) {
        locale = tag
    }

    fun setup(options: SetupOptions) {
        setupOptions = options
    }
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var logMaxLines = 0
    var debug = false
}

class OverrideOptions {
    var includePackage: StringIterator? = null
}

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    private var started = false
    var tunFd = -1
        private set

    fun start() {
        started = true
    }

    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server is not started" }
        val tun = JSONObject(config).getJSONArray("inbounds").let { inbounds ->
            (0 until inbounds.length()).map(inbounds::getJSONObject).first { it.optString("type") == "tun" }
        }
        val addresses = tun.optJSONArray("address")?.let { list -> (0 until list.length()).map(list::getString) }.orEmpty()
        val (inet6, inet4) = addresses.map(::prefix).partition { it.address().contains(':') }
        val autoRoute = tun.optBoolean("auto_route")
        val packages = mutableListOf<String>()
        options.includePackage?.let { while (it.hasNext()) packages.add(it.next()) }
        // auto_route sends every address of each family into the tunnel.
        val v4Routes = if (autoRoute) listOf(RoutePrefix("0.0.0.0", 0)) else emptyList()
        val v6Routes = if (autoRoute) listOf(RoutePrefix("::", 0)) else emptyList()
        tunFd = platform.openTun(
            TunOptions(
                mtu = tun.optInt("mtu", 9000),
                autoRoute = autoRoute,
                inet4Address = Prefixes(inet4),
                inet6Address = Prefixes(inet6),
                inet4RouteAddress = Prefixes(v4Routes),
                inet6RouteAddress = Prefixes(v6Routes),
                inet4RouteRange = Prefixes(v4Routes),
                inet6RouteRange = Prefixes(v6Routes),
                includePackage = Strings(packages),
            )
        )
    }

    fun closeService() {
        tunFd = -1
    }

    fun close() {
        closeService()
        started = false
    }

    private fun prefix(cidr: String) = RoutePrefix(cidr.substringBefore('/'), cidr.substringAfter('/', "").toIntOrNull() ?: 0)
}

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address() = address
    fun prefix() = prefix
}

class TunOptions(
    val mtu: Int,
    val autoRoute: Boolean,
    val inet4Address: RoutePrefixIterator,
    val inet6Address: RoutePrefixIterator,
    val inet4RouteAddress: RoutePrefixIterator,
    val inet6RouteAddress: RoutePrefixIterator,
    val inet4RouteRange: RoutePrefixIterator,
    val inet6RouteRange: RoutePrefixIterator,
    val includePackage: StringIterator,
    val inet4RouteExcludeAddress: RoutePrefixIterator = Prefixes(emptyList()),
    val inet6RouteExcludeAddress: RoutePrefixIterator = Prefixes(emptyList()),
    val excludePackage: StringIterator = Strings(emptyList()),
    val dnsServerAddress: StringIterator = Strings(emptyList()),
)

private class Prefixes(values: List<RoutePrefix>) : RoutePrefixIterator {
    private val iterator = values.iterator()
    override fun hasNext() = iterator.hasNext()
    override fun next() = iterator.next()
}

private class Strings(private val values: List<String>) : StringIterator {
    private val iterator = values.iterator()
    override fun len() = values.size
    override fun hasNext() = iterator.hasNext()
    override fun next() = iterator.next()
}

class NetworkInterface {
    var name: String? = null
    var index = 0
    var mtu = 0
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var gateway: StringIterator? = null
    var type = 0
    var flags = 0
    var metered = false
}

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface NeighborUpdateListener
interface LocalDNSTransport
interface ConnectionOwner
interface PlatformUser
interface ShellSession
interface SystemProxyStatus
interface WIFIState
interface Notification
interface BridgeOptions
interface BridgeSession

interface CommandServerHandler {
    fun serviceReload()
    fun serviceStop()
    fun getSystemProxyStatus(): SystemProxyStatus?
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun clearDNSCache()
    fun sendNotification(notification: Notification)
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun localDNSTransport(): LocalDNSTransport?
    fun underNetworkExtension(): Boolean
    fun registerMyInterface(name: String)
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun useProcFS(): Boolean
    fun triggerNativeCrash()
    fun usePlatformShell(): Boolean
    fun checkPlatformShell()
    fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int): ShellSession
    fun lookupUser(username: String): PlatformUser
    fun lookupSFTPServer(): String
    fun connectSSHAgent(): Int
    fun readSystemSSHHostKey(): String
    fun tailscaleHostname(): String
    fun usePlatformBridge(): Boolean
    fun createBridge(options: BridgeOptions): BridgeSession
    fun cancelNotification(identifier: String, typeID: Int)
}
