package com.quarinor.player

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Before
    fun panel() {
        AppConfig.PANEL_URL = StandIn.url
        StandIn.reset()
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun status(m: MainActivity) = m.findViewById<TextView>(R.id.status).text.toString()

    @Test
    fun newerVersionAtStartIsOfferedDownloadedAndHandedToTheInstaller() {
        // Set before the activity starts, so the check made at start already finds 2.2.0.
        StandIn.admin("/admin/state", """{"app":{"version_code":421,"version_name":"2.2.0"}}""")
        val m = main()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("A versão 2.2.0 do app está disponível (você usa a 2.1.0). Instalar agora?",
            d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download runs off the main thread; peeking leaves the intent for nextStartedActivity
        // to pop.
        waitUntil { shadowOf(m).peekNextStartedActivity() != null }
        val i = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        assertEquals("content://com.quarinor.player.files/cache/update.apk", i.data.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // "PK" is the zip header every APK starts with.
        assertTrue(File(m.cacheDir, "update.apk").readText().startsWith("PK"))
        assertEquals("", status(m))
    }

    @Test
    fun sameVersionStaysQuietAtStartAndUpdateBtnSaysUpToDateOrTheFailure() {
        val m = main()
        // Waiting for the start-up request to /api/v1/app means the missing dialog below is not
        // just a check that has not run yet.
        waitUntil { m.panel != null && StandIn.log().contains("/api/v1/app") }
        m.findViewById<TextView>(R.id.updateBtn).performClick()
        waitUntil { status(m) == "O app já está atualizado (versão 2.1.0)." }
        assertNull(ShadowDialog.getLatestDialog())

        // A wrong base path makes the panel answer 404, which the status must report.
        AppConfig.PANEL_URL = StandIn.url + "/nada"
        m.findViewById<TextView>(R.id.updateBtn).performClick()
        waitUntil { !status(m).startsWith("Procurando") }
        assertEquals("Não foi possível verificar a atualização. O servidor respondeu com erro (HTTP 404).", status(m))
    }
}
