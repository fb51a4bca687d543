// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: hands the states that the service
// reports to every listener.
package de.blinkt.openvpn.core

import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?, intent: Intent?)
        fun setConnectedVPN(uuid: String?)
    }

    interface ByteCountListener {
        fun updateByteCount(inByte: Long, outByte: Long, diffIn: Long, diffOut: Long)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val byteCountListeners = CopyOnWriteArrayList<ByteCountListener>()

    /**
     * Only states reported after this call reach a new listener, while the library's VpnStatus
     * also passes it the last reported state at once.
     */
    fun addStateListener(listener: StateListener) {
        stateListeners.addIfAbsent(listener)
    }

    fun addByteCountListener(listener: ByteCountListener) {
        byteCountListeners.addIfAbsent(listener)
    }

    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    fun removeByteCountListener(listener: ByteCountListener) {
        byteCountListeners.remove(listener)
    }

    fun updateStateString(state: String, message: String, level: ConnectionStatus) {
        for (listener in stateListeners) listener.updateState(state, message, 0, level, null)
    }
}
