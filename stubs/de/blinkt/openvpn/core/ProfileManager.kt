// Stand-in for the VPN library de.blinkt.openvpn, which no registry serves: keeps the VPN profiles, each in a
// file of the app's private storage, with the list of their UUIDs and the mark of the connected one in its
// preferences.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Loads profiles once, from the UUID set in the "VPNList" preferences and each UUID's .vp file,
 * skipping any file that fails to read; addProfile changes only memory, so the stored list follows
 * only after saveProfileList or removeProfile.
 */
class ProfileManager private constructor() {
    private val profiles = LinkedHashMap<String, VpnProfile>()

    fun addProfile(profile: VpnProfile?) {
        if (profile != null) profiles[profile.getUUID().toString()] = profile
    }

    /** The newest profile of that name. */
    fun getProfileByName(name: String?): VpnProfile? = profiles.values.lastOrNull { it.mName == name }

    fun saveProfileList(context: Context) {
        prefs(context).edit().putStringSet(LIST_KEY, profiles.keys.toSet()).apply()
    }

    fun saveProfileMe(context: Context, profile: VpnProfile?) {
        if (profile == null) return
        ObjectOutputStream(context.openFileOutput(fileName(profile.getUUID().toString()), Context.MODE_PRIVATE)).use { it.writeObject(profile) }
    }

    fun removeProfile(context: Context, profile: VpnProfile?) {
        if (profile == null) return
        profiles.remove(profile.getUUID().toString())
        context.deleteFile(fileName(profile.getUUID().toString()))
        saveProfileList(context)
    }

    companion object {
        private const val LIST_KEY = "vpnlist"
        private const val CONNECTED_KEY = "lastConnectedProfile"
        private var instance: ProfileManager? = null

        @Synchronized
        fun getInstance(context: Context): ProfileManager = instance ?: ProfileManager().also { manager ->
            for (uuid in prefs(context).getStringSet(LIST_KEY, emptySet())!!) {
                runCatching {
                    ObjectInputStream(context.openFileInput(fileName(uuid))).use { manager.addProfile(it.readObject() as VpnProfile) }
                }
            }
            instance = manager
        }

        fun get(context: Context, uuid: String?): VpnProfile? = getInstance(context).profiles[uuid]

        fun setConnectedVpnProfile(context: Context, profile: VpnProfile) {
            prefs(context).edit().putString(CONNECTED_KEY, profile.getUUID().toString()).apply()
        }

        fun setConntectedVpnProfileDisconnected(context: Context) {
            prefs(context).edit().remove(CONNECTED_KEY).apply()
        }

        private fun prefs(context: Context) = context.getSharedPreferences("VPNList", Context.MODE_PRIVATE)

        private fun fileName(uuid: String) = "$uuid.vp"
    }
}
