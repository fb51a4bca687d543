package com.rennoro.vpnine

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.telrozo.sibadmin.web_service.ApiInterface
import de.blinkt.openvpn.core.OpenVPNService
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part, for the start and the tests: serves the web calls here, binds OpenVPNService, runs what the app starts. */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /** The server's answer for each file; any other gets 404. */
    val answers = HashMap<String, MockResponse>()
    val service: OpenVPNService = Robolectric.setupService(OpenVPNService::class.java)
    private var calls = 0

    init {
        // As on a phone, Retrofit then calls back on the main looper.
        System.setProperty("java.vm.name", "Dalvik")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers[request.path!!.removePrefix("/")] ?: MockResponse().setResponseCode(404)
        }
        ApiInterface.BASE_URL = server.url("/").toString()
        val bind = Intent(app, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), service.onBind(bind))
    }

    fun serve(folder: File) = folder.listFiles()!!.forEach { answers[it.name] = MockResponse().setBody(it.readText()) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Runs the activity that the app started (LaunchVPN), then the service that it started; gives its intent. */
    fun followStarts(): Intent {
        val launch = shadowOf(app).nextStartedActivity
        start<Activity>(launch)
        // Robolectric lists bindService's intents among the started ones: LaunchVPN's comes last.
        generateSequence { shadowOf(app).nextStartedService }.lastOrNull()?.let { service.onStartCommand(it, 0, 1) }
        return launch
    }

    /** Waits for the app's next [count] web calls to end, then runs their callbacks on the main looper. */
    fun settle(count: Int) {
        calls += count
        val end = System.currentTimeMillis() + 20_000
        while (server.requestCount < calls || Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }) {
            check(System.currentTimeMillis() < end) { "the web calls did not end" }
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
