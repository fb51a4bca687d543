// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: the level that a reported state carries.
package de.blinkt.openvpn.core

enum class ConnectionStatus {
    LEVEL_CONNECTING,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
