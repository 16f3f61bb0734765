/*
 * Drives the start path with a blank panel address. The splash shows the app name, and a D-pad
 * centre press starts MainActivity. That activity, built from the captured intent, shows the
 * profile heading and a row holding one item.
 */
package com.quarinor.player

import android.view.KeyEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashShowsTheNameAndAKeyOpensTheProfiles() {
        AppConfig.PANEL_URL = ""
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("QuariNor", splash.findViewById<TextView>(R.id.splashName).text.toString())

        splash.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // Robolectric only records the started intent; it is popped here so MainActivity is
        // created with exactly the intent the splash sent.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("Quem está assistindo?", main.findViewById<TextView>(R.id.heading).text.toString())
        val profiles = main.findViewById<RecyclerView>(R.id.profilesRow).adapter!!
        assertEquals(1, profiles.itemCount) // "Adicionar"
    }
}
