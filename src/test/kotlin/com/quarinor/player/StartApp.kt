package com.quarinor.player

import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start command: plays the host's part. Points the panel at the panel.url setting,
 * starts the app from SplashActivity, opens the profile screen and prints what it shows.
 * Not part of `mvn test` (run with -Dtest=StartApp -Dpanel.url=...).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp") // a TV screen, as the tests use: the whole profiles row is laid out
class StartApp {
    @Test
    fun start() {
        AppConfig.PANEL_URL = System.getProperty("panel.url") ?: ""
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Splash: " + splash.findViewById<TextView>(R.id.splashName).text)
        splash.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
        waitUntil(20_000) { main.panel != null || !AppConfig.panelConfigured() }
        val row = main.findViewById<RecyclerView>(R.id.profilesRow)
        println("Brand: ${text(R.id.brand)}   Code: ${text(R.id.codeBig)}")
        println(text(R.id.heading) + "  " + text(R.id.homeSub))
        println("Profiles: " + (0 until row.childCount).joinToString(", ") { row.getChildAt(it).findViewById<TextView>(R.id.name).text })
        println("Info: " + text(R.id.homeInfo).replace("\n", " | "))
    }
}
