/*
 * Drives the splash and main screens under Robolectric against Host's local web server, which
 * answers from the files in stubs/server. The tests cover loading the notice and config, the login
 * dialog, connecting, disconnecting, the state display, refresh and the channel link. Each test
 * starts with the static connection flags reset and a fresh Host. open() builds the main screen
 * and then waits for its two web calls, so the assertions see the fetched answers. Connecting runs
 * the activity the app starts and then the bound OpenVPNService, whose reported states reach the
 * screen through VpnStatus.
 */
package com.rennoro.vpnine

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.EditText
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new one is made in each setUp, because Host's constructor points ApiInterface.BASE_URL at
     * a new server and binds a new service.
     */
    private lateinit var host: Host

    @Before
    fun setUp() {
        // These flags are static, so without this reset a value left by an earlier test in the
        // same run would still be in place.
        ICSOpenVPNApplication.connection_status = 0
        ICSOpenVPNApplication.isStart = false
        host = Host()
        // Must come after Host() and before any activity is built, because the main screen makes
        // its web calls as soon as it is set up, and a file that is not served gets a 404.
        host.serve(File("stubs/server"))
    }

    @After
    fun tearDown() = host.server.shutdown()

    /**
     * The main screen makes two web calls when it is set up, and their answers fill the notice and
     * the saved config; settle(2) waits for both and runs their callbacks.
     */
    private fun open(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.settle(2)
        return main
    }

    /**
     * Writes the login straight into AppConfig, skipping the dialog; both values are non-empty,
     * which OpenVPNService requires before it reports CONNECTED.
     */
    private fun login() = AppConfig(host.app).run { setUsername("ann"); setPassword("secret") }

    /**
     * Robolectric keeps the latest dialog even after it is dismissed, so the isShowing filter
     * makes a closed dialog count as none.
     */
    private fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Returns the dialog so callers can check whether OK closed it or left it open.
     */
    private fun submitLogin(main: MainActivity, username: String, password: String): Dialog {
        main.loginButton.performClick()
        val dialog = shownDialog()!!
        dialog.findViewById<EditText>(R.id.usernameEdt).setText(username)
        dialog.findViewById<EditText>(R.id.passwordEdt).setText(password)
        dialog.findViewById<View>(R.id.bt_ok).performClick()
        return dialog
    }

    /** Taps the power button and runs what it starts; gives the profile that the VPN was started for. */
    private fun connect(main: MainActivity): VpnProfile? {
        main.btn_connection.performClick()
        // followStarts gives the intent LaunchVPN was started with, and its shortcut extra holds
        // the profile's UUID; the result is null if no profile of that UUID was saved.
        return ProfileManager.get(host.app, host.followStarts().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID"))
    }

    private fun label(main: MainActivity) = main.textPower.text.toString()

    @Test
    fun launch_splashShowsItsLayoutThenOpensMain() {
        // Starts the splash from the package's launch intent, as the launcher would.
        val splash = host.start<SplashActivity>(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        assertNotNull(splash.findViewById(R.id.main))
        // Advances the main looper's clock by two seconds so the splash's delayed start of
        // MainActivity can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun serverFiles_noticeShownAndConfigKept() {
        val main = open()
        // The notice is shown as the file's text exactly, with no trimming.
        assertEquals(File("stubs/server/text.txt").readText(), main.text.text.toString())
        assertEquals(File("stubs/server/ovpnapp.ovpn").readText(), AppConfig(host.app).getAdaptive())
    }

    @Test
    fun serverFiles_otherAnswerOrFailedCallKeepsTheOldConfig() {
        // Seeds an old config so that a failure which overwrote it with an error body or a partial
        // download would show.
        AppConfig(host.app).setAdaptive("remote old.example.net")
        // There are two failures: a 500 whose body looks like a config, and a 200 cut off
        // mid-body. Neither may replace the saved config.
        for (failure in listOf(
            MockResponse().setResponseCode(500).setBody("remote error.example.net"),
            MockResponse().setBody("remote cut.example.net\n".repeat(50)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        )) {
            host.answers["ovpnapp.ovpn"] = failure
            // Each pass opens a new main screen, which fetches again and gets the current failing
            // answer.
            open()
            assertEquals("remote old.example.net", AppConfig(host.app).getAdaptive())
        }
    }

    @Test
    fun login_okSavesBothFieldsAndCancelCloses() {
        val main = open()
        val dialog = submitLogin(main, "ann", "secret")
        assertEquals("Your login information has been saved", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        // Both fields are saved exactly as typed.
        assertEquals(listOf("ann", "secret"), AppConfig(host.app).run { listOf(getUserName(), getPassword()) })

        main.loginButton.performClick()
        shownDialog()!!.findViewById<View>(R.id.bt_cancel).performClick()
        // shownDialog ignores dismissed dialogs, so null here means Cancel closed it.
        assertNull(shownDialog())
    }

    @Test
    fun login_emptyFieldSavesNothingAndKeepsTheDialogOpen() {
        val main = open()
        // Each pair leaves one field empty, and either one alone must block saving.
        for ((username, password) in listOf("" to "secret", "ann" to "")) {
            val dialog = submitLogin(main, username, password)
            assertEquals("You must fill in all fields", ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
            // A partly filled form saves neither field, not even the one that was filled.
            assertEquals(listOf("", ""), AppConfig(host.app).run { listOf(getUserName(), getPassword()) })
            // Closed here because the failed check leaves the dialog open and the next pass opens
            // a new one.
            dialog.dismiss()
        }
    }

    @Test
    fun login_powerButtonAfterClearDataOpensTheDialogAndStartsNoVpn() {
        login()
        // The login is written and then cleared, so the power button must go by what AppConfig
        // holds now and not by anything read earlier.
        AppConfig(host.app).clearData()
        open().btn_connection.performClick()
        assertNotNull(shownDialog()!!.findViewById(R.id.usernameEdt))
        // No started activity means LaunchVPN was never launched, so no VPN start was attempted.
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun connect_tapCountsBuildsTheProfileAndConnects() {
        login()
        // The list of blocked apps is stored encrypted under app_details in app_values, and its
        // entries must end up in the profile.
        host.app.getSharedPreferences("app_values", 0).edit()
            .putString("app_details", EncryptData().encrypt("""{"blocked":[{"app":"org.example.mail"}]}""")).commit()
        // The key for today's count is the current date as yyyy-MM-dd followed by _connections.
        // Seeded with 2 for today and 5 in total, one tap must give 3 and 6.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) + "_connections"
        val usage = host.app.getSharedPreferences("daily_usage", 0)
        usage.edit().putLong(today, 2).putLong("total_connections", 5).commit()
        val main = open()

        val profile = connect(main)!!
        assertEquals(listOf(3L, 6L), listOf(usage.getLong(today, 0), usage.getLong("total_connections", 0)))
        // The profile is named after the device model and carries the saved login.
        assertEquals(listOf(Build.MODEL, "ann", "secret"), listOf(profile.mName, profile.mUsername, profile.mPassword))
        // The listed apps are excluded from the tunnel; they are not the only apps routed through
        // it.
        assertTrue(profile.mAllowedAppsVpnAreDisallowed)
        assertEquals(setOf("org.example.mail"), profile.mAllowedAppsVpn)
        // One Connection for each remote line of the served ovpnapp.ovpn, kept in file order.
        assertEquals(
            listOf(VpnProfile.Connection("vpn.example.net", "1194", "udp"), VpnProfile.Connection("vpn2.example.net", "443", "tcp")),
            profile.mConnections
        )
        // The label reads CONNECTED because the service reports that state through VpnStatus
        // during followStarts.
        assertEquals("CONNECTED", label(main))
    }

    @Test
    fun connect_appDetailsMissingOrNotJsonStillConnectAndAConfigRejectedPartWayStartsNothing() {
        login()
        val main = open()
        val appValues = host.app.getSharedPreferences("app_values", 0)
        // A null value removes the key. The second value is valid Base64 but not JSON. In both
        // cases the VPN still starts, with no apps excluded.
        for (details in listOf(null, EncryptData().encrypt("blocked: org.example.mail"))) {
            appValues.edit().putString("app_details", details).commit()
            assertTrue(connect(main)!!.mAllowedAppsVpn.isEmpty())
            assertEquals("CONNECTED", label(main))
            // Tapping while connected stops the VPN, so the next pass starts from idle.
            main.btn_connection.performClick()
        }
        // The second line has an odd number of quotes, so ConfigParser throws after it has already
        // read the first remote. The app must start nothing rather than connect with the part it
        // read.
        AppConfig(host.app).setAdaptive("remote first.example.net\nauth-user-pass \"open\nremote second.example.net\n")
        main.btn_connection.performClick()
        assertEquals("The VPN could not be started", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun connect_tapWhileConnectingOrConnectedStopsInstead() {
        login()
        val main = open()
        // Both a connecting and a connected state make a tap stop the VPN instead of starting it.
        // The label returns to Start through the service's DISCONNECTED report.
        for (state in listOf("WAIT", "CONNECTED")) {
            // The level is LEVEL_CONNECTING for both states, so the app's choice rests on the
            // state string.
            VpnStatus.updateStateString(state, "", ConnectionStatus.LEVEL_CONNECTING)
            main.btn_connection.performClick()
            assertNull(shadowOf(host.app).nextStartedActivity)
            assertEquals("Start", label(main))
        }
    }

    @Test
    fun stateDisplay_eachStateSetsTheButtonAndTheRings() {
        val main = open()
        val blue = main.getColor(R.color.colorBlue)
        // In the idle look, the label reads Start in blue, with the plain button and the blue
        // power icon, and both rings are hidden.
        val idle = listOf("Start", blue, R.drawable.circular_button_selector, R.drawable.power_blue, View.INVISIBLE, View.INVISIBLE)
        for ((state, shown) in listOf(
            "CONNECTED" to listOf("CONNECTED", main.getColor(R.color.white), R.drawable.circular_blue_button_selector, R.drawable.power_white, View.INVISIBLE, View.VISIBLE),
            "DISCONNECTED" to idle,
            "WAIT" to listOf("CONNECTING", blue, R.drawable.circular_button_selector, R.drawable.power_blue, View.VISIBLE, View.INVISIBLE),
            "NOPROCESS" to idle
        )) {
            // Every state is sent with LEVEL_NOTCONNECTED, which shows that the display follows
            // the state string alone.
            VpnStatus.updateStateString(state, "", ConnectionStatus.LEVEL_NOTCONNECTED)
            // The state is passed as the assertion message, so a failure names the state that went
            // wrong.
            assertEquals(state, shown, listOf(
                label(main), main.textPower.currentTextColor, shadowOf(main.btn_connection.background).createdFromResId,
                shadowOf(main.imagePower.drawable).createdFromResId, main.progressBar.visibility, main.progressBarConnected.visibility
            ))
        }
        // The last state, NOPROCESS, hides this bar, yet its progress must still change over half
        // a second of looper time.
        val progress = main.progressBar.progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNotEquals(progress, main.progressBar.progress)
    }

    @Test
    fun disconnect_tapStopsTheServiceAndRemovesTheProfile() {
        login()
        val main = open()
        val profile = connect(main)!!
        main.btn_connection.performClick()
        assertEquals("Start", label(main))
        // The status flag is back to idle (0) once the VPN is stopped.
        assertEquals(0, ICSOpenVPNApplication.connection_status)
        // Stopping also deletes the saved profile, so a lookup by its UUID finds nothing.
        assertNull(ProfileManager.get(host.app, profile.getUUID().toString()))
    }

    @Test
    fun disconnect_withNoBoundServiceResetsTheStatusOnly() {
        login()
        // Binding to the service then fails, so the activity has no service to stop. A tap resets
        // the flag, but with no DISCONNECTED report the label stays CONNECTED.
        shadowOf(host.app).declareActionUnbindable(OpenVPNService.START_SERVICE)
        val main = open()
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED)
        main.btn_connection.performClick()
        assertEquals(0, ICSOpenVPNApplication.connection_status)
        assertEquals("CONNECTED", label(main))
    }

    @Test
    fun serviceBinding_resumeBindsAndListensPauseUnbinds() {
        // Built directly rather than through open(), to keep the controller for pause().
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.settle(2)
        // mService is set once binding, done while the activity resumes, reaches the bound
        // OpenVPNService.
        assertNotNull(controller.get().mService)
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED)
        assertEquals("CONNECTED", label(controller.get()))
        controller.pause()
        // Pausing unbinds exactly one service connection.
        assertEquals(1, shadowOf(host.app).unboundServiceConnections.size)
    }

    @Test
    fun refresh_okFetchesTheConfigAgainAndCancelCloses() {
        val main = open()
        // The answer is changed before refreshing, so the saved config shows whether a new fetch
        // happened.
        host.answers["ovpnapp.ovpn"] = MockResponse().setBody("remote new.example.net")
        main.refreshButton.performClick()
        val dialog = shownDialog()!!
        dialog.findViewById<View>(R.id.bt_ok).performClick()
        assertEquals("Refresh Servers Files Started", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        // Refreshing makes one more web call, and settle adds it to the calls already counted.
        host.settle(1)
        assertEquals("remote new.example.net", AppConfig(host.app).getAdaptive())

        main.refreshButton.performClick()
        shownDialog()!!.findViewById<View>(R.id.bt_cancel).performClick()
        assertNull(shownDialog())
    }

    @Test
    fun channel_telegramOpensTheChannelAddress() {
        open().telegram.performClick()
        val intent = shadowOf(host.app).nextStartedActivity
        // A view intent, so Android picks the app that opens the address.
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://chat.example/channel"), intent.data)
    }
}
