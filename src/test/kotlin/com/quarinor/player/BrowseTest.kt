/*
 * Robolectric tests of BrowseActivity on a 1280x1000 dp screen, with AppConfig.PANEL_URL pointed
 * at StandIn.url. Each test calls open, which registers with PanelApi, applies the panel to
 * Session, takes playlist 0 (logged in through XtreamApi) or playlist 1 (parsed as M3U) and fills
 * the session before building the activity. The helpers read the private current rail list by
 * reflection, locate tabs and cards and answer PIN or filter dialogs. Because rails and the hero
 * load in coroutines and with delays, waitUntil and idle drive the main looper. StandIn.log
 * records the requests, so tests can check which loads happened.
 */
package com.quarinor.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilUtils
import org.robolectric.RuntimeEnvironment.getApplication
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp")
class BrowseTest {
    private lateinit var ctl: ActivityController<BrowseActivity>
    /**
     * Resetting before every test keeps panel state and the request log from leaking between
     * tests.
     */
    @Before fun setUp() { AppConfig.PANEL_URL = StandIn.url; StandIn.reset() }

    /** Browse as OpenSourceAction leaves the session: panel data applied, the panel's playlist opened. */
    private fun open(state: String = "{}", m3u: Boolean = false): BrowseActivity = runBlocking {
        // The JSON given to StandIn.admin shapes the panel state for this run; "{}" keeps the
        // defaults.
        StandIn.admin("state", state)
        val p = PanelApi.register(Store(getApplication())).first
        Session.applyPanel(p)
        val src = p.playlists[if (m3u) 1 else 0]
        // For Xtream, the server returned by the login is written back into src.server before
        // browsing.
        Session.account = if (m3u) null else XtreamApi.login(listOf(src.server), "ana", "segredo").also { src.server = it.server }
        // M3U categories are parsed from the playlist URL up front, while Xtream leaves them
        // empty.
        Session.m3uCategories = if (m3u) M3uParser.parse(Net.get(src.url)) else emptyList()
        Session.source = src; Session.reset()
        ctl = Robolectric.buildActivity(BrowseActivity::class.java).setup(); ctl.get()
    }

    /**
     * idleFor advances the main looper's clock by ms and runs whatever was posted for that span,
     * so delayed work fires without real waiting.
     */
    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    @Suppress("UNCHECKED_CAST")
    private fun BrowseActivity.rails(): List<Rail> { idle()
        // The rail list is read through the private field "current", so renaming that field breaks
        // these tests; idling first lets pending updates land.
        return BrowseActivity::class.java.getDeclaredField("current").apply { isAccessible = true }.get(this) as List<Rail> }
    private fun BrowseActivity.titles() = rails().map { it.title }
    private fun BrowseActivity.tab(i: Int) = findViewById<ViewGroup>(R.id.tabs).getChildAt(i) as TextView
    private fun BrowseActivity.tabs() = (0 until findViewById<ViewGroup>(R.id.tabs).childCount).map { tab(it).text.toString() }
    private fun BrowseActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The helper waits until the first three rails have items or are locked. It then scrolls the
     * outer list to the rail and the inner list to the item, retrying until that card's view
     * exists.
     */
    private fun card(a: BrowseActivity, rail: Int, i: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.rails); var v: View? = null
        waitUntil { a.rails().take(3).all { it.items != null || Parental.locked(it.title) } }; idle(100) // app's refocus done
        a.tabs().indices.map { a.tab(it) }.first { it.isActivated }.requestFocus() // as Back does: scrolling can't drop focus
        waitUntil { rv.scrollToPosition(rail); val l = (rv.findViewHolderForAdapterPosition(rail) as? RailAdapter.VH)?.list
            l?.scrollToPosition(i); idle(); v = l?.findViewHolderForAdapterPosition(i)?.itemView; v != null }
        return v!!
    }
    /**
     * Collects the text of every TextView below v, depth first, in child order.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
    /**
     * Types into the latest dialog's input field and presses its positive button.
     */
    private fun enter(text: String) { val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<TextView>(R.id.dialogInput)!!.text = text; d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * On the Xtream source, opening Filmes loads only the rails in view, the hero follows the
     * focused card, and a later login failure shows the empty message.
     */
    @Test fun xtreamTabsLoadRailsOnDemandAndTheHeroFollowsFocus() {
        val a = open()
        assertEquals(listOf("Início", "TV ao vivo", "Filmes", "Séries"), a.tabs())
        a.tab(2).performClick()
        waitUntil { a.titles() == listOf("Ação", "Comédia", "Drama", "Adultos +18") }
        waitUntil { card(a, 0, 1).requestFocus(); a.text(R.id.heroTitle) == "Cidade em Chamas" }
        waitUntil { a.rails().take(3).all { it.items != null } }
        val log = StandIn.log()
        // Category 12 was fetched and 13 was not, which shows that rails off screen are not
        // loaded.
        assertTrue(log.contains("category_id=12") && !log.contains("category_id=13"))
        assertEquals(null, a.rails()[3].items)
        // Advancing 600 ms lets the delayed hero description appear.
        idle(600)
        waitUntil { a.text(R.id.heroDesc).startsWith("Bombeiros") }
        StandIn.admin("state", """{"account": {"password": "outra"}}""") // the server stops taking the account
        a.tab(3).performClick()
        waitUntil { a.text(R.id.empty).startsWith("Sem sinal por aqui.") }
    }

    @Test fun aCardRecycledToAnItemWithoutLogoDropsThePendingLogo() {
        val a = open()
        // These are two real card view holders from the first rail, rebound below with a separate
        // CardAdapter.
        val (h, other) = (0..1).map { card(a, 0, it).let { v -> (v.parent as RecyclerView).getChildViewHolder(v) as CardAdapter.VH } }
        val logo = "${StandIn.url}/img/cover/3112.png"
        val cards = CardAdapter(listOf(Item("movie", "A", logo = "${StandIn.url}/img/cover/3111.png"), Item("movie", "B"), Item("movie", "C", logo = logo)), { _, _ -> }, { _, _ -> })
        // h is bound to A (with a logo) and then to B (without one), so A's pending logo must not
        // land later; other loads C so that there is a signal that loads are being processed.
        cards.bindViewHolder(h, 0); cards.bindViewHolder(h, 1); cards.bindViewHolder(other, 2)
        waitUntil { CoilUtils.result(other.image!!)?.request?.data == logo } // a load sent with it is done
        // About 25 rounds of 20 ms each give a stray load of A's logo time to finish before the
        // check.
        repeat(25) { idle(); Thread.sleep(20) }
        assertNull(h.image!!.drawable)
    }

    @Test fun m3uTabsAndHomeComeFromItsCategories() {
        val a = open(m3u = true)
        // M3U has no Séries tab, and its Filmes tab lists the groups straight from the parsed
        // categories.
        assertEquals(listOf("Início", "TV ao vivo", "Filmes"), a.tabs())
        assertEquals(listOf("Filmes em destaque", "Canais"), a.titles())
        a.tab(2).performClick()
        assertEquals(listOf("Ação", "Comédia", "Drama"), a.titles())
        // Browsing the M3U source never calls player_api with the account.
        assertFalse(StandIn.log().contains("player_api.php?username=ana&password=segredo&action"))
    }

    @Test fun homeRailsComeFromTheCatalogsOrFromThePanel() {
        var a = open()
        waitUntil { a.titles().isNotEmpty() }
        assertEquals(listOf("Top 10 filmes hoje", "Top 10 séries hoje"), a.titles())
        val top = a.rails()[0]
        // The first home rail is ranked and holds 8 titles when no PIN is set.
        assertTrue(top.ranked && top.items!!.size == 8 && top.items!![0].title == "Mar Aberto")
        waitUntil { a.text(R.id.heroDesc).startsWith("Um pescador") }
        // Without server_catalog the home rails come from the catalogs, and catalog/home is
        // requested only once the flag is on.
        assertFalse(StandIn.log().contains("catalog/home"))
        a = open("""{"server_catalog": true}""")
        waitUntil { a.titles().isNotEmpty() }
        assertTrue("Séries em alta" in a.titles())
        assertTrue(StandIn.log().contains("catalog/home"))
    }

    @Test fun personalRailsAreRebuiltOnReturn() {
        val a = open(); waitUntil { a.titles().isNotEmpty() }
        val movie = a.rails()[0].items!![0]
        Resume.save(a, movie, 1800, 3600)
        Resume.save(a, a.rails()[0].items!![1], 20, 3600) // under 30 s: not kept
        Favs.toggle(a, movie); Favs.toggle(a, Item("live", "Jornal 24h", streamId = "102"))
        // The pause and resume rebuild the home, and the personal rails are placed ahead of the
        // catalog rails.
        ctl.pause().resume()
        assertEquals(listOf("Continuar assistindo", "Minha lista", "Top 10 filmes hoje"), a.titles().take(3))
        // 1800 of 3600 seconds gives a progress of 50.
        assertEquals(listOf(50), a.rails()[0].items!!.map { it.progress })
        a.tab(1).performClick()
        waitUntil { a.titles().size > 1 }
        // On the live tab, the favourite channel gets its own rail, placed first.
        assertEquals(listOf("Canais favoritos", "Notícias"), a.titles().take(2))
    }

    @Test fun parentalPinLocksTheAdultRailAndFiltersHome() {
        val a = open("""{"parental_pin": "1234"}""")
        waitUntil { a.titles().isNotEmpty() }
        // The top rail has 7 items here against 8 without a PIN, because the adult title is
        // filtered out.
        assertEquals(7, a.rails()[0].items!!.size)
        assertFalse(a.rails().flatMap { it.items!! }.any { it.title == "Noites Privê" })
        a.tab(2).performClick(); waitUntil { a.titles().size == 4 }
        // The wrong PIN only shows a toast; the right one loads the locked rail.
        card(a, 3, 0).performClick(); enter("0000")
        assertEquals("PIN incorreto.", ShadowToast.getTextOfLatestToast())
        card(a, 3, 0).performClick(); enter("1234")
        waitUntil { a.rails()[3].items?.map { it.title } == listOf("Noites Privê") }
    }

    @Test fun parentalPinFiltersTheM3uGroupOutOfHome() {
        val a = open("""{"parental_pin": "1234"}""", m3u = true)
        val home = a.rails().flatMap { it.items!! }.map { it.title }
        // With a PIN, the M3U home holds neither adult title.
        assertTrue("Jornal 24h" in home && "Noite Privê" !in home && "Noites Privê" !in home)
    }

    /**
     * This creates 26 movies in category 10, named "Ação 1" to "Ação 26".
     */
    @Test fun verMaisOpensTheWholeCategoryWithAnAccentFreeFilter() {
        val a = open((1..26).joinToString(",", """{"movies": [""", "]}") {
            """{"id": ${400 + it}, "name": "Ação $it", "cat": "10", "rating": 5, "added": $it, "ext": "mp4", "release_date": "2024"}""" })
        a.tab(2).performClick(); waitUntil { a.titles().isNotEmpty() }
        // The card at position 25 is the last one and shows the "see all" line with the total of
        // 26.
        waitUntil { card(a, 0, 25).requestFocus(); a.text(R.id.heroMeta) == "Ver todos os 26 títulos" }
        card(a, 0, 25).performClick()
        val cat = Robolectric.buildActivity(CategoryActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val count = cat.findViewById<TextView>(R.id.catCount)
        assertEquals("26 títulos", count.text.toString())
        // "acao 1" matches the accented names "Ação 1" and "Ação 10" to "Ação 19", giving 11 of
        // 26.
        cat.findViewById<View>(R.id.catSearch).performClick(); enter("acao 1")
        assertEquals("11 de 26", count.text.toString())
        cat.findViewById<View>(R.id.catSearch).performClick(); enter("zzz")
        assertEquals("Nada encontrado", ShadowToast.getTextOfLatestToast())
        // A filter with no match keeps the previous filter and count.
        assertEquals("11 de 26", count.text.toString())
        val grid = cat.findViewById<RecyclerView>(R.id.grid)
        waitUntil { idle(); grid.findViewHolderForAdapterPosition(1) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(DetailActivity::class.java.name, shadowOf(cat).nextStartedActivity.component?.className)
        // After the filter, grid position 1 holds "Ação 10", which opens in DetailActivity.
        assertEquals("Ação 10", Session.detailItem?.title)
    }

    @Test fun listNoticeShowsOncePerDayAndLevel() {
        // rails() is called only for its idle; the notice is then found among all the texts under
        // the content view.
        fun notice(a: BrowseActivity) = a.rails().let { texts(a.findViewById(android.R.id.content)).filter { it.startsWith("Sua lista vence") } }
        assertEquals(listOf("Sua lista vence em 2 dias"), notice(open()))
        // A second open on the same day shows no notice.
        assertEquals(emptyList<String>(), notice(open()))
        // An expiry within an hour is a new level, so the notice appears again on the same day.
        Session.account = Session.account!!.copy(expUnix = System.currentTimeMillis() / 1000 + 3600)
        assertEquals(1, notice(Robolectric.buildActivity(BrowseActivity::class.java).setup().get()).size)
    }
}
