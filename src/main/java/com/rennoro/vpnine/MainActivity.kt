/*
 * Runs a one-screen OpenVPN client. At start it fetches an "adaptive" config and a text banner
 * from a web API, and it keeps login credentials in AppConfig. A tap on the round button either
 * starts a tunnel or stops it. A start parses the stored config into a VpnProfile, adds the
 * credentials and excluded apps, saves it through ProfileManager and hands its UUID to LaunchVPN.
 * A stop goes through the IOpenVPNServiceInternal binder, which is bound in onResume and released
 * in onPause. VpnStatus state callbacks set the shared ICSOpenVPNApplication flags and restyle the
 * button, and those flags decide what the next tap does.
 */
package com.rennoro.vpnine

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.telrozo.sibadmin.web_service.ApiInterface
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ICSOpenVPNApplication
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers for both VpnStatus callbacks, but only updateState does any work; the byte-count and
 * connected-VPN hooks are empty.
 */
class MainActivity : AppCompatActivity(), VpnStatus.ByteCountListener, VpnStatus.StateListener {

    lateinit var progressBar: ProgressBar
    lateinit var progressBarConnected: ProgressBar
    lateinit var btn_connection: LinearLayout
    lateinit var textPower: TextView
    lateinit var imagePower: ImageView
    lateinit var refreshButton: Button
    lateinit var loginButton: Button
    lateinit var telegram: Button
    lateinit var text: TextView

    /**
     * Lazy, so AppConfig is built on first use, when the Activity already exists and can serve as
     * its Context.
     */
    private val appConfig: AppConfig by lazy { AppConfig(this) }
    /**
     * Shared by start_vpn and stop_vpn, which both look up the profile stored under Build.MODEL.
     */
    var pm: ProfileManager? = null
    var vp: VpnProfile? = null
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * Reset at the top of each start_vpn and then rebuilt from that call's config string.
     */
    var inputStream: InputStream? = null
    var bufferedReader: BufferedReader? = null
    var cp: ConfigParser? = null
    /**
     * Set by mConnection once the service is bound and cleared on disconnect; while it is null,
     * stop_vpn skips both stopVPN and profile removal.
     */
    var mService: IOpenVPNServiceInternal? = null
    /**
     * Day of the most recent start, in yyyy-MM-dd form, used as the prefix of the daily counter
     * key.
     */
    var TODAY: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // Pads the root view by the system bar insets so edge-to-edge content stays clear of the
        // bars; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }


        progressBar = findViewById(R.id.circularProgressBar)
        progressBarConnected = findViewById(R.id.circularProgressBarConnected)
        val progressBarBackground: ProgressBar = findViewById(R.id.circularProgressBarBackground)
        btn_connection = findViewById(R.id.connectionBtn)
        textPower = findViewById(R.id.powerTxt)
        imagePower = findViewById(R.id.powerImg)
        refreshButton = findViewById(R.id.refresh)
        loginButton = findViewById(R.id.login)
        telegram = findViewById(R.id.telegram)
        text = findViewById(R.id.text)

        // Both requests are asynchronous, so a tap uses whatever adaptive config AppConfig holds
        // at that moment, which may be an earlier fetch.
        serverAdaptive()
        getServerText()
        // The background ring is drawn full as a static track behind the animated rings.
        progressBarBackground.isIndeterminate = false
        progressBarBackground.max = 100
        progressBarBackground.progress = 100

        // Starts the ring animation loop, which keeps reposting itself until onDestroy removes it.
        startLoading()

        btn_connection.setOnClickListener {
            Log.i("webTag", "btn_connection is connection_status: " + ICSOpenVPNApplication.connection_status)
            Log.i("webTag", "btn_connection is isStart: " + ICSOpenVPNApplication.isStart)
            Log.i("webTag", "onCreate getConfig: " + appConfig.getConfig())
            // An empty username or password opens the login dialog instead of connecting.
            if (appConfig.getUserName() == "" || appConfig.getPassword() == ""){
                showLoginDialog()
            } else {
                // A start needs status 0 and isStart false, which updateState sets only for
                // DISCONNECTED or NOPROCESS; in the connecting (1) or connected (2) states, a tap
                // stops the tunnel.
                if (ICSOpenVPNApplication.connection_status == 0 && !ICSOpenVPNApplication.isStart) {
                    Log.i("webTag", "onCreate: start vpn 0")
                    // getAdaptive must not return null here, because !! throws on null.
                    start_vpn(appConfig.getAdaptive()!!)
                } else {
                    stop_vpn()
                }
            }
        }

        refreshButton.setOnClickListener {
            showSubmitRefreshDialog()
        }

        loginButton.setOnClickListener {
            showLoginDialog()
        }
        telegram.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/channel"))
            startActivity(intent)
        }
    }


    /**
     * Counts the attempt, then builds and launches a profile from the config text in str. Example:
     * the third start of a day, with 10 earlier starts in total, writes 3 to "<day>_connections"
     * and 11 to "total_connections".
     */
    private fun start_vpn(str: String?) {
        // Locale.US keeps the date digits ASCII, so the key is the same whatever the device
        // language.
        TODAY = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The counters are written before any parsing, so a start that fails later is still
        // counted.
        val settings = getSharedPreferences("daily_usage", Context.MODE_PRIVATE)
        val dailyCount = settings.getLong("${TODAY}_connections", 0)
        val totalCount = settings.getLong("total_connections", 0)
        val editor = settings.edit()
        editor.putLong("${TODAY}_connections", dailyCount + 1)
        editor.putLong("total_connections", totalCount + 1)
        editor.apply()

        try {
            inputStream = null
            bufferedReader = null
            // A null config leaves inputStream null. The next step then leaves bufferedReader
            // null, and parseConfig's error ends the start in the last catch, with a message.
            try {
                inputStream = ByteArrayInputStream(checkNotNull(str).toByteArray(Charset.forName("UTF-8")))
            } catch (_: Exception) {

            }
            try {
                bufferedReader = BufferedReader(InputStreamReader(checkNotNull(inputStream)))
            } catch (_: Exception) {}
        } catch (_: Exception) {
            return
        }
        try {
            cp = ConfigParser()
            // A config that cannot be read ends the start in the catch below, so no profile is
            // built from part of it.
            cp!!.parseConfig(bufferedReader)
            vp = cp!!.convertProfile()
            // Flips the meaning of mAllowedAppsVpn: the packages added below are excluded, not
            // made the only apps that are routed.
            vp!!.mAllowedAppsVpnAreDisallowed = true
            val appDetails = getSharedPreferences("app_values", Context.MODE_PRIVATE)
            // "NA" is the default when nothing is stored. If the decrypted text is not an object
            // with a "blocked" array, the JSONException catch skips exclusions and the start goes
            // on.
            val encryptedData = appDetails.getString("app_details", "NA")
            val decryptedData = EncryptData().decrypt(encryptedData)

            // Apps listed under "blocked" are kept out of the VPN tunnel
            try {
                val jsonObject = JSONObject(decryptedData)
                val jsonArray: JSONArray = jsonObject.getJSONArray("blocked")
                val len = jsonArray.length()

                // Example: {"blocked":[{"app":"a.b"},{"app":"c.d"}]} adds a.b and c.d to the
                // excluded list.
                for (i in 0 until len) {
                    val dataObj: JSONObject = jsonArray.getJSONObject(i)
                    vp!!.mAllowedAppsVpn.add(dataObj.getString("app"))
                    Log.e("packages", dataObj.getString("app"))
                }
            } catch (e: JSONException) {
                Log.i("webTag", "start_vpn: $e")
            }

            try {
                // The device model is the profile name; this call and stop_vpn find the profile
                // again by that name, so all three must agree.
                vp!!.mName = Build.MODEL
            } catch (_: Exception) {}

            vp!!.mUsername = appConfig.getUserName()
            vp!!.mPassword = appConfig.getPassword()

            pm = ProfileManager.getInstance(this)

            // The profile is added and saved before the lookup and launch, so LaunchVPN can find
            // it by UUID.
            pm!!.addProfile(vp)
            pm!!.saveProfileList(this)
            pm!!.saveProfileMe(this, vp)
            vp = pm!!.getProfileByName(Build.MODEL)

            val connectIntent = Intent(applicationContext, LaunchVPN::class.java)
            // LaunchVPN reads the profile UUID from this shortcut extra and starts that profile.
            connectIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp!!.getUUID().toString())
            connectIntent.setAction(Intent.ACTION_MAIN)
            startActivity(connectIntent)
        } catch (e: Exception) {
            Toast.makeText(this, "The VPN could not be started", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sets connection_status to 0 at once but leaves isStart as it is, so taps keep calling
     * stop_vpn until updateState reports DISCONNECTED or NOPROCESS.
     */
    fun stop_vpn() {
        Log.i("webTag", " stop_vpn is start ")
        ICSOpenVPNApplication.connection_status = 0
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        if (this.mService != null) {
            try {
                Log.i("webTag", " try stop_vpn: ")
                // Asks the bound service to stop the tunnel; a RemoteException is logged and
                // removal still runs.
                mService!!.stopVPN(false)
            } catch (e: RemoteException) {
                Log.i("webTag", "stop_vpn: $e")
            }
            try {
                Log.i("webTag", " try removeProfile: ")
                pm = ProfileManager.getInstance(this)
                vp = pm!!.getProfileByName(Build.MODEL)
                // Deletes the profile stored under the model name, so the next start adds a fresh
                // one.
                pm!!.removeProfile(this, vp)
            } catch (e: Exception) {
                Log.i("webTag", "removeProfile: $e")
            }
        }
    }

    override fun setConnectedVPN(string: String?) {
    }

    override fun updateByteCount(inByte: Long, outByte: Long, diffIn: Long, diffOut: Long) {
    }

    override fun onPause() {
        super.onPause()
        // Pairs with bindService in onResume, so the binding exists only while the screen is in
        // the foreground.
        unbindService(mConnection)
    }

    override fun onResume() {
        super.onResume()
        try {
            // The binding below is rebuilt on each resume, which refills mService through
            // mConnection.
            VpnStatus.addStateListener(this)
            VpnStatus.addByteCountListener(this)
            val intent = Intent(this, OpenVPNService::class.java)
            intent.setAction(
                "de.blinkt.openvpn.START_SERVICE")
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        } catch (_: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After deregistering, no more state callbacks reach this Activity's views once it is
        // destroyed.
        VpnStatus.removeStateListener(this)
        VpnStatus.removeByteCountListener(this)
        stopLoading()
    }

    private val mConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Wraps the raw binder in the AIDL proxy that stop_vpn calls.
            mService = IOpenVPNServiceInternal.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
        }
    }


    //update state
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        // Callbacks may come from a non-UI thread, so all view and flag updates are posted to the
        // main thread.
        runOnUiThread {
            Log.i("webTag", "updateState: $state")
            // The nullable String equals returns false for a null state, so a null state falls
            // through to the CONNECTING branch.
            if (state.equals("CONNECTED")) {
                ICSOpenVPNApplication.isStart = true
                ICSOpenVPNApplication.connection_status = 2

                Log.i("webTag", "updateState: CONNECTED")
                textPower.text = "CONNECTED"
                textPower.setTextColor(resources.getColor(R.color.white))
                btn_connection.setBackgroundResource(R.drawable.circular_blue_button_selector)
                imagePower.setImageResource(R.drawable.power_white)

                progressBar.setVisibility(View.INVISIBLE)
                progressBarConnected.setVisibility(View.VISIBLE)
            } else if (state.equals(
                    "DISCONNECTED"
                )
            ) {
                ICSOpenVPNApplication.isStart = false
                ICSOpenVPNApplication.connection_status = 0
                Log.i("webTag", "updateState: DISCONNECTED")
                textPower.text = "Start"
                textPower.setTextColor(resources.getColor(R.color.colorBlue))
                btn_connection.setBackgroundResource(R.drawable.circular_button_selector)
                imagePower.setImageResource(R.drawable.power_blue)

                progressBar.setVisibility(View.INVISIBLE)
                progressBarConnected.setVisibility(View.INVISIBLE)
            } else if (state.equals("NOPROCESS")
            ) {
                ICSOpenVPNApplication.isStart = false
                ICSOpenVPNApplication.connection_status = 0
                Log.i("webTag", "updateState: DISCONNECTED")
                textPower.text = "Start"
                textPower.setTextColor(resources.getColor(R.color.colorBlue))
                btn_connection.setBackgroundResource(R.drawable.circular_button_selector)
                imagePower.setImageResource(R.drawable.power_blue)

                progressBar.setVisibility(View.INVISIBLE)
                progressBarConnected.setVisibility(View.INVISIBLE)
            } else {
                // Any other state string counts as connecting and sets isStart true, so a tap in
                // this state stops the tunnel.
                ICSOpenVPNApplication.isStart = true
                ICSOpenVPNApplication.connection_status = 1
                Log.i("webTag", "updateState: CONNECTING")
                textPower.text = "CONNECTING"
                textPower.setTextColor(resources.getColor(R.color.colorBlue))
                btn_connection.setBackgroundResource(R.drawable.circular_button_selector)
                imagePower.setImageResource(R.drawable.power_blue)

                progressBar.setVisibility(View.VISIBLE)
                progressBarConnected.setVisibility(View.INVISIBLE)
            }


        }

    }


    /**
     * Moves the ring forward 1 step every 50 ms and wraps from 100 to 0, so one sweep takes about
     * 101 ticks, roughly 5 s; the first tick comes after 100 ms.
     */
    private fun startLoading() {
        handler = Handler()
        runnable = object : Runnable {
            override fun run() {
                if (progressBar.progress < 100) {
                    progressBar.progress += 1
                } else {
                    progressBar.progress = 0
                }
                // The runnable reposts itself, so the loop ends only when removeCallbacks is given
                // this same runnable.
                handler!!.postDelayed(this, 50)
            }
        }
        handler!!.postDelayed(runnable!!, 100)
    }

    private fun stopLoading() {
        // Relies on startLoading having set handler and runnable; onCreate always calls it before
        // onDestroy can run.
        handler!!.removeCallbacks(runnable!!)
    }

    private fun serverAdaptive() {


        ApiInterface.create().serverAdaptive().enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // Only an exact 200 stores the body; other responses and failures keep the
                // previously stored config.
                if (response.isSuccessful && response.code() == 200) {
                    // string() reads the whole body once; a null body stores an empty string.
                    appConfig.setAdaptive(response.body()?.string() ?: "")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.i("webTag", "############ serverAdaptive is onFailure ")
                Log.i("webTag", "############ serverAdaptive  onFailure $t")
            }
        })
    }

    private fun getServerText() {


        ApiInterface.create().getText().enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful && response.code() == 200) {
                    // Retrofit delivers Android callbacks on the main thread, so the view can be
                    // set here directly.
                    text.text = response.body()?.string() ?: ""
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Log.i("webTag", "############ serverAdaptive is onFailure ")
                Log.i("webTag", "############ serverAdaptive  onFailure $t")
            }
        })
    }

    private fun showSubmitRefreshDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_submit_refresh)
        dialog.setCancelable(false)
        // The layout params are copied before show and applied after it, so the dialog fills the
        // screen width.
        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window!!.attributes)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }

        dialog.findViewById<AppCompatButton>(R.id.bt_ok).setOnClickListener {
            // The fetch is asynchronous, so the toast means the refresh has started, not finished.
            serverAdaptive()
            dialog.dismiss()
            Toast.makeText(this, "Refresh Servers Files Started", Toast.LENGTH_SHORT).show()
        }

        dialog.findViewById<AppCompatButton>(R.id.bt_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        dialog.window!!.attributes = lp
    }

    private fun showLoginDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_login)
        dialog.setCancelable(false)
        val lp = WindowManager.LayoutParams().apply {
            copyFrom(dialog.window!!.attributes)
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }


        val editUsername = dialog.findViewById<EditText>(R.id.usernameEdt)
        val editPassword = dialog.findViewById<EditText>(R.id.passwordEdt)
        dialog.findViewById<AppCompatButton>(R.id.bt_ok).setOnClickListener {
            // Both fields are required; the credentials are saved locally as typed and go into the
            // next profile that start_vpn builds.
            if(editUsername.text.toString() == "" || editPassword.text.toString() == "" ) {
                Toast.makeText(this, "You must fill in all fields", Toast.LENGTH_SHORT).show()
            } else {
                appConfig.setPassword(editPassword.text.toString())
                appConfig.setUsername(editUsername.text.toString())
                Toast.makeText(this, "Your login information has been saved", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        dialog.findViewById<AppCompatButton>(R.id.bt_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        dialog.window!!.attributes = lp
    }
}
