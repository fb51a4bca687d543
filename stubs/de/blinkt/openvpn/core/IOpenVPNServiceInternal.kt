// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: the binder interface of the VPN
// service, with a stub in the form that a generated binder has.
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException

interface IOpenVPNServiceInternal : IInterface {
    @Throws(RemoteException::class)
    fun stopVPN(replaceConnection: Boolean)

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal"

            /** A binder of this process gives itself back; only the service's own process is served. */
            fun asInterface(obj: IBinder?): IOpenVPNServiceInternal? =
                obj?.queryLocalInterface(DESCRIPTOR) as? IOpenVPNServiceInternal
        }
    }
}
