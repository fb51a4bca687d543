// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: a VPN profile, with the fields that
// the app sets and the servers that ConfigParser reads into it.
package de.blinkt.openvpn

import java.io.Serializable
import java.util.UUID

class VpnProfile : Serializable {
    /** One server of a `remote` line. */
    data class Connection(val host: String, val port: String, val proto: String) : Serializable

    var mName: String? = null
    var mUsername: String? = null
    var mPassword: String? = null
    var mAllowedAppsVpnAreDisallowed = false
    var mAllowedAppsVpn: MutableSet<String> = HashSet()
    var mConnections: MutableList<Connection> = ArrayList()
    private val mUuid: UUID = UUID.randomUUID()

    fun getUUID(): UUID = mUuid
}
