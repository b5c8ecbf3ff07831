// Stand-in for the part of Android's VPN host that Robolectric lacks (listed under shadows= in
// robolectric.properties, so it applies to every run): Builder.establish gives a real descriptor
// and shows the VPN as a network with TRANSPORT_VPN until that descriptor is closed,
// addAllowedApplication refuses a package that is not installed, and protect accepts sockets.
// VpnService.prepare stays Robolectric's: the host answers null once the user has consented.
package tech.selvera.boost.stubs

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.DatagramSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class VpnHostService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: Int): Boolean = socket >= 0

    @Implementation
    override fun protect(socket: Socket): Boolean = true

    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}

@Implements(VpnService.Builder::class)
class VpnHostBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder {
        // Throws PackageManager.NameNotFoundException, as Android does, for a package that is not installed.
        RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(networkIds.incrementAndGet())
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        connectivity.addNetwork(network, info)
        connectivity.setNetworkCapabilities(network, capabilities)
        // The network goes away when the app closes the interface's descriptor.
        Thread({
            while (descriptor.fileDescriptor.valid()) Thread.sleep(20)
            connectivity.removeNetwork(network)
        }, "vpn-host-watch").apply { isDaemon = true }.start()
        return descriptor
    }

    companion object {
        private val networkIds = AtomicInteger(1000)
    }
}
