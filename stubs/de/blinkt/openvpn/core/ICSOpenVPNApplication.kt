// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: the connection flags that the app
// reads and writes.
package de.blinkt.openvpn.core

object ICSOpenVPNApplication {
    /** 0 idle, 1 connecting, 2 connected. */
    var connection_status = 0
    var isStart = false
}
