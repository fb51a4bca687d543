/*
 * Runs AppConfig against Robolectric's Application to check how its seven string settings are
 * stored, read back and cleared.
 */
package com.rennoro.vpnine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun settings_keptInTheAppsPreferencesEmptyWhenNeverSetClearDataRemovesAll() {
        val app = RuntimeEnvironment.getApplication()
        // Reads all seven settings in one fixed order, so each assertion compares a whole list and
        // a failure shows which position differs.
        val settings = { config: AppConfig ->
            config.run { listOf(getUserName(), getPassword(), getUdp(), getTcp(), getAdaptive(), getCurrentType(), getConfig()) }
        }
        val config = AppConfig(app)
        assertEquals(List(7) { "" }, settings(config))
        config.run { setUsername("1"); setPassword("2"); setUdp("3"); setTcp("4"); setAdaptive("5"); setCurrentType("6"); setConfig("7") }
        // A fresh AppConfig reads what the first one wrote, so the values live in storage and not
        // only in the instance.
        assertEquals((1..7).map { "$it" }, settings(AppConfig(app)))

        val preferences = app.getSharedPreferences(app.packageName, 0)
        // commit() writes at once, so this unrelated key is present before clearData runs; its
        // absence afterwards shows clearData also removes keys AppConfig never wrote.
        preferences.edit().putString("other", "8").commit()
        config.clearData()
        assertEquals(List(7) { "" }, settings(AppConfig(app)))
        assertFalse(preferences.contains("other"))
    }
}
