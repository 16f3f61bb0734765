/*
 * Robolectric tests of MainActivity on a 1280x720 dp screen. They cover registration and the texts
 * it shows, and the cached answer used when the panel URL points at a closed port. They also cover
 * the blocked, expired and trial states set through StandIn.admin, the profiles row that mixes
 * panel and local lists with their avatars, managing a local profile, and the subscription dialog
 * with its polling. The helpers read a view from the latest dialog first and from the activity
 * otherwise, drive dialog lists and buttons, and count request paths in StandIn.log.
 */
package com.quarinor.player

import android.content.ClipboardManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilUtils
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Jobs 2, 3, 7 and 8: registration and home texts, profiles row, managing profiles, subscription. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class HomeTest {
    private lateinit var a: MainActivity
    private val off = "http://127.0.0.1:9" // a closed port
    /**
     * Every access builds a new Store over the same application, so it reads what the activity
     * wrote.
     */
    private val store get() = Store(RuntimeEnvironment.getApplication())
    private val local = Source("Minha", "xtream", server = "http://x.example", username = "ana", password = "x")

    @Before fun reset() { StandIn.reset(); AppConfig.PANEL_URL = StandIn.url }

    private fun start() { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * If the latest dialog has no view with that id, the activity's view is read instead.
     */
    private fun t(id: Int) = (ShadowDialog.getLatestDialog()?.findViewById<TextView>(id) ?: a.findViewById(id)).text.toString()
    private fun row() = a.findViewById<RecyclerView>(R.id.profilesRow)
    private fun vh(i: Int) = row().findViewHolderForAdapterPosition(i) as ProfileAdapter.VH?
    private fun dlg() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The row view is built through the adapter's getView so that performItemClick has a view to
     * pass along.
     */
    private fun pick(i: Int) = dlg().listView.let { it.performItemClick(it.adapter.getView(i, null, it), i, i.toLong()) }
    /**
     * Idling after OK runs the work the button posted.
     */
    private fun ok() { dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun click(id: Int) = a.findViewById<View>(id).performClick()
    /**
     * The status line clearing marks the end of the refresh.
     */
    private fun refresh() { click(R.id.refreshBtn); waitUntil { t(R.id.status) == "" } }
    /**
     * The log split on s has one more piece than matches: a log holding s twice splits into 3
     * pieces, giving 2.
     */
    private fun hits(s: String) = StandIn.log().split(s).size - 1
    /**
     * This is the UTC date n days ahead in dd/MM/yyyy, the form the home text uses.
     */
    private fun day(n: Long) = LocalDate.now(ZoneOffset.UTC).plusDays(n).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    /**
     * Each check advances the clock by one second, so periodic polls get a chance to fire.
     */
    private fun tick(done: () -> Boolean) = waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); done() }

    @Test
    fun registersShowsTheTextsCachesTheAnswerAndRetries() {
        start(); waitUntil { t(R.id.status) == "" }
        assertEquals("QuariNor Play", t(R.id.brand))
        val code = t(R.id.codeBig)
        // The code shown on screen must appear in a request body the panel received.
        assertTrue(code, StandIn.log().contains("\"code\": \"$code\""))
        assertEquals("Teste grátis: 5 dias restantes. Assine por R$ 19,90/ano quando quiser.\nAcesso válido até ${day(30)}.", t(R.id.homeInfo))
        assertEquals("♛  Assinar agora", t(R.id.subscribeBtn))

        AppConfig.PANEL_URL = off // offline: the cached answer is used
        start(); waitUntil { t(R.id.status) != "Conectando ao painel..." }
        assertEquals("Sem conexão com o painel agora. Usando as últimas listas recebidas.", t(R.id.status))
        assertEquals(code, t(R.id.codeBig))
        assertEquals(3, row().adapter!!.itemCount) // Ana TV, Ana M3U, Adicionar

        AppConfig.PANEL_URL = StandIn.url
        StandIn.admin("state", """{"notice":"Manutenção às 22h"}""")
        refresh()
        // The panel notice is appended to the home info on its own line.
        assertTrue(t(R.id.homeInfo), t(R.id.homeInfo).endsWith("\nAviso: Manutenção às 22h"))
    }

    @Test
    fun offlineWithoutCacheThenBlockedExpiredAndLastTrialDay() {
        AppConfig.PANEL_URL = off
        start(); waitUntil { t(R.id.status) != "Conectando ao painel..." }
        assertEquals("Sem conexão com o painel agora. Escolha Atualizar para tentar de novo.", t(R.id.status))
        // With no cached answer, the brand and code fall back to their placeholders.
        assertEquals("QuariNor", t(R.id.brand)); assertEquals("······", t(R.id.codeBig))

        AppConfig.PANEL_URL = StandIn.url
        StandIn.admin("state", """{"status":"blocked","license":{"state":"off"}}""")
        refresh()
        assertEquals("Este aparelho está bloqueado", t(R.id.homeSub))
        assertEquals("Fale com o seu fornecedor e informe o código ao lado.", t(R.id.homeInfo))
        // A blocked device has no profiles row and no subscribe button.
        assertEquals(View.GONE, row().visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.subscribeBtn).visibility)

        StandIn.admin("state", """{"status":"expired","access_days":-2}""")
        refresh()
        assertEquals("O acesso deste aparelho venceu", t(R.id.homeSub))
        // access_days -2 prints a date two days back.
        assertEquals("Vencido em ${day(-2)}. Fale com o seu fornecedor para renovar e informe o código ao lado.", t(R.id.homeInfo))

        StandIn.admin("state", """{"status":"active","access_days":1,"license":{"state":"trial","days_left":0}}""")
        refresh()
        // days_left 0 turns the trial text into its last-day wording.
        assertEquals("Último dia do teste grátis. Assine por R$ 19,90/ano quando quiser.\nAcesso válido até ${day(1)}.", t(R.id.homeInfo))
    }

    @Test
    fun profilesRowHasPanelAndLocalListsWithDistinctAvatarsFromThePanel() {
        store.upsertLocal(local) // same key "ana" as the panel's Ana TV
        start(); waitUntil { t(R.id.status) == "" && vh(3) != null }
        assertEquals(listOf("Ana TV", "Ana M3U", "Minha", "Adicionar"), (0..3).map { vh(it)!!.name.text.toString() })
        // "ana" -> av05 for Ana TV, so the local profile moves on to av06; Ana M3U ("") -> av01
        val want = listOf(5, 1, 6).map { "${StandIn.url}/avatars/av0$it.png" }
        waitUntil { (0..2).map { CoilUtils.result(vh(it)!!.image)?.request?.data } == want }
        // The Adicionar card shows no avatar image.
        assertTrue(vh(3)!!.image.visibility != View.VISIBLE)
    }

    @Test
    fun manageChangesAvatarRenamesAndRemovesALocalProfile() {
        store.upsertLocal(local)
        start(); waitUntil { t(R.id.status) == "" && vh(2) != null }
        shadowOf(a).setCurrentFocus(vh(0)!!.itemView) // the focused profile (Robolectric keeps currentFocus apart)
        // The menu key opens the options for the focused profile.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(1, dlg().listView.adapter.count) // a panel list: only "Trocar avatar"
        dlg().dismiss()

        click(R.id.manageBtn)
        assertEquals("Gerenciar perfis", t(R.id.heading))
        waitUntil { vh(2) != null }
        assertEquals(View.VISIBLE, vh(2)!!.edit.visibility) // each profile card shows the pencil
        // In the option list, 0 changes the avatar, 1 renames and 2 removes the profile.
        fun edit(opt: Int) { waitUntil { vh(2) != null }; vh(2)!!.itemView.performClick(); pick(opt) }
        edit(0)
        val grid = dlg().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as RecyclerView
        waitUntil { grid.findViewHolderForAdapterPosition(3) != null }
        // Grid position 3 gives av04.png, and the avatar is stored as 3.
        grid.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        waitUntil { CoilUtils.result(vh(2)!!.image)?.request?.data == "${StandIn.url}/avatars/av04.png" }

        edit(1); dlg().findViewById<EditText>(R.id.dialogInput)!!.setText("  "); ok()
        assertEquals("Minha", store.localSources()[0].name) // a blank name is ignored
        edit(1); dlg().findViewById<EditText>(R.id.dialogInput)!!.setText("Bia"); ok()
        waitUntil { vh(2)?.name?.text == "Bia" }
        assertEquals(3, store.savedAvatar(store.localSources()[0])) // the new avatar is kept

        // After removal, no local source is left and the row count drops to 2.
        edit(2); ok()
        assertTrue(store.localSources().isEmpty())
        assertEquals(2, row().adapter!!.itemCount)
    }

    @Test
    fun subscribeShowsPixQrAndCopyCodeAndPollingKeepsItPending() {
        start(); waitUntil { t(R.id.status) == "" }
        click(R.id.subscribeBtn)
        val d = dlg()
        waitUntil { t(R.id.payStatus) == "Aguardando o pagamento..." }
        assertEquals("Assine o QuariNor Play", t(R.id.payTitle))
        assertEquals("Aproveite sem limites. R$ 19,90/ano • listas ilimitadas.", t(R.id.paySub))
        assertNotNull(d.findViewById<ImageView>(R.id.pixQr)!!.drawable)
        val qr = t(R.id.pixCode)
        // The copy-paste code shown is checked only by its prefix.
        assertTrue(qr, qr.startsWith("000201"))
        d.findViewById<View>(R.id.copyBtn)!!.performClick()
        val clip = (a.getSystemService(ClipboardManager::class.java)).primaryClip!!
        assertEquals(qr, clip.getItemAt(0).text.toString())
        assertEquals("Código PIX copiado. Cole no app do banco.", t(R.id.status))

        tick { hits("/api/v1/pix/1?key=") >= 2 } // asked twice: "pending" keeps it waiting
        assertTrue(d.isShowing)
        assertEquals("Aguardando o pagamento...", t(R.id.payStatus))
    }

    @Test
    fun expiredLicenceOpensThePaywallWithTheSiteStepsWithoutPix() {
        StandIn.admin("state", """{"license":{"state":"expired","pix":false}}""")
        start(); waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Seu teste grátis acabou", t(R.id.homeSub))
        assertEquals("Assine por R$ 19,90/ano para continuar. Escolha Assinar.", t(R.id.homeInfo))
        assertEquals("♛  Assinar", t(R.id.subscribeBtn))
        assertEquals("Seu teste grátis acabou. R$ 19,90/ano • listas ilimitadas.", t(R.id.paySub))
        assertEquals("Para liberar este aparelho:\n1. Acesse ${StandIn.url.removePrefix("http://")}/assinar no computador ou celular\n" +
            "2. Informe o código do aparelho e pague com PIX (R$ 19,90/ano)", t(R.id.paySteps))
        assertEquals(t(R.id.codeBig), t(R.id.payCode))
        // With pix set to false, no payment request is sent.
        assertEquals(0, hits("/api/v1/pix"))

        tick { hits("/api/v1/device") >= 3 } // the site poll registers again; still expired
        assertTrue(dlg().isShowing)
        assertEquals("Seu teste grátis acabou", t(R.id.homeSub))
    }
}
