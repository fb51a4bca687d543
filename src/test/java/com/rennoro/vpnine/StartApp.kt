package com.rennoro.vpnine

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, run by the README's start command: serves stubs/server/ on this machine, launches the app in
 * Robolectric as Android would from its launcher entry, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        host.serve(File("stubs/server"))
        host.start<SplashActivity>(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main = host.start<MainActivity>(shadowOf(host.app).nextStartedActivity)
        host.settle(2)
        println("Power button: " + main.textPower.text)
        println("Notice: " + main.text.text)
        host.server.shutdown()
    }
}
