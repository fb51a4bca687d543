// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: the VPN service. The tunnel is a
// device and is not rebuilt: a profile that names a server and carries a login connects at once.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder
import de.blinkt.openvpn.LaunchVPN

class OpenVPNService : Service() {
    private val binder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean) {
            VpnStatus.updateStateString("DISCONNECTED", "", ConnectionStatus.LEVEL_NOTCONNECTED)
        }
    }

    override fun onBind(intent: Intent): IBinder? = if (intent.action == START_SERVICE) binder else null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val started = ProfileManager.get(this, intent?.getStringExtra(LaunchVPN.EXTRA_KEY))
        if (started == null || started.mConnections.isEmpty() ||
            started.mUsername.isNullOrEmpty() || started.mPassword.isNullOrEmpty()) {
            VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED)
            return START_NOT_STICKY
        }
        val server = started.mConnections[0]
        VpnStatus.updateStateString("RESOLVE", server.host, ConnectionStatus.LEVEL_CONNECTING)
        VpnStatus.updateStateString("AUTH", started.mUsername!!, ConnectionStatus.LEVEL_CONNECTING)
        ProfileManager.setConnectedVpnProfile(this, started)
        VpnStatus.updateStateString("CONNECTED", "${server.host}:${server.port}/${server.proto}", ConnectionStatus.LEVEL_CONNECTED)
        return START_NOT_STICKY
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
    }
}
