/*
 * Keeps login, connection and config strings in a private SharedPreferences file named after the
 * package, so they outlast restarts. Each setter writes one key through the shared editor and
 * applies it. Each getter reads that key from the preferences and gives an empty string when it
 * was never set. Values are stored and returned as given, with no checks.
 */
package com.rennoro.vpnine

import android.content.Context
import android.content.SharedPreferences

@Suppress("PrivatePropertyName")
class AppConfig(context: Context) {
    private val KEY_USERNAME = "KEY_USERNAME"
    private val KEY_PASSWORD = "KEY_PASSWORD"
    private val KEY_UDP = "KEY_UDP"
    private val KEY_TCP = "KEY_TCP"
    private val KEY_ADAPTIVE = "KEY_ADAPTIVE"
    private val KEY_CONFIG = "KEY_CONFIG"
    private val KEY_CURRENT_TYPE = "KEY_CURRENT_TYPE"

    var mPreferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    /**
     * One editor is made once and reused by every setter. apply() updates memory at once and
     * writes to disk later, so a getter called right after a setter sees the new value.
     */
    var editor: SharedPreferences.Editor = mPreferences.edit()


    fun clearData() {
        // Removes every key in this preferences file, including keys not named above.
        editor.clear().apply()
    }

    fun setUsername(username: String) {
        editor.putString(KEY_USERNAME, username).apply()
    }

    fun getUserName(): String? {
        return mPreferences.getString(KEY_USERNAME, "")
    }

    fun setPassword(password: String) {
        editor.putString(KEY_PASSWORD, password).apply()
    }

    fun getPassword(): String? {
        return mPreferences.getString(KEY_PASSWORD, "")
    }

    fun setUdp(udp: String) {
        editor.putString(KEY_UDP, udp).apply()
    }

    fun getUdp(): String? {
        return mPreferences.getString(KEY_UDP, "")
    }

    fun setTcp(tcp: String) {
        editor.putString(KEY_TCP, tcp).apply()
    }

    fun getTcp(): String? {
        return mPreferences.getString(KEY_TCP, "")
    }

    fun setAdaptive(adaptive: String) {
        editor.putString(KEY_ADAPTIVE, adaptive).apply()
    }

    fun getAdaptive(): String? {
        return mPreferences.getString(KEY_ADAPTIVE, "")
    }

    fun setCurrentType(currentType: String) {
        editor.putString(KEY_CURRENT_TYPE, currentType).apply()
    }

    fun getCurrentType(): String? {
        return mPreferences.getString(KEY_CURRENT_TYPE, "")
    }

    fun setConfig(config: String) {
        editor.putString(KEY_CONFIG, config).apply()
    }

    fun getConfig(): String? {
        return mPreferences.getString(KEY_CONFIG, "")
    }
}
