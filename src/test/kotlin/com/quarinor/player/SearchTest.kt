/*
 * Searches through SearchActivity against the StandIn panel, either by letting 500 ms pass after
 * the text is set or by the IME search action. It then waits until the info line no longer starts
 * with "Buscando". The results list holds one rail per kind, and each rail has a nested list of
 * cards. Clicking a channel card starts PlayerActivity with Session's queue, index and label set.
 * Clicking a series card starts DetailActivity with the detail item and its rail.
 */
package com.quarinor.player

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun session() { // as OpenSourceAction leaves it for "Ana TV"
        AppConfig.PANEL_URL = StandIn.url
        StandIn.reset()
        Session.source = StandIn.anaTv()
        Session.reset()
        // With the server catalog off, the search runs over the source's own lists.
        Session.serverCatalog = false
        Session.parentalPin = ""
    }

    private fun search(q: String, typed: Boolean = false): SearchActivity {
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val e = a.findViewById<EditText>(R.id.query)
        e.setText(q)
        // The typed path only waits; the search fires once the delay after typing has passed.
        if (typed) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        else e.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { !info(a).startsWith("Buscando") }
        return a
    }

    private fun info(a: SearchActivity) = a.findViewById<TextView>(R.id.searchInfo).text.toString()
    private fun rail(a: SearchActivity, i: Int): RailAdapter.VH {
        // Scrolls first, because the holder exists only once that rail is laid out.
        val r = a.findViewById<RecyclerView>(R.id.results).apply { scrollToPosition(i) }
        waitUntil { r.findViewHolderForAdapterPosition(i) != null }
        return r.findViewHolderForAdapterPosition(i) as RailAdapter.VH
    }
    private fun click(a: SearchActivity, i: Int, card: Int) {
        val l = rail(a, i).list
        waitUntil { l.findViewHolderForAdapterPosition(card) != null }
        l.findViewHolderForAdapterPosition(card)!!.itemView.performClick()
    }
    /**
     * Class name of the last activity started from the search, or null if none was started.
     */
    private fun started(a: SearchActivity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun typedQueryShowsARailPerKindWithoutAdultTitlesAndPlaysOrOpensTheChoice() {
        // The PIN keeps adult titles out of the counts and rails.
        Session.parentalPin = "1234"
        val a = search("o", typed = true)
        assertEquals("Encontrado para \"o\": 6 canais, 5 filmes, 2 séries", info(a))
        assertEquals(listOf("Canais", "Filmes", "Séries"), (0..2).map { rail(a, it).title.text.toString() })

        // The second channel card makes the whole channel rail the queue, at index 1 with the
        // label Canais.
        click(a, 0, 1)
        assertEquals(PlayerActivity::class.java.name, started(a))
        assertEquals(listOf("Quarinor News", "Jornal 24h", "Esporte Total", "Arena Futebol", "Kids Mundo", "Desenhos Clássicos"),
            Session.playQueue.map { it.title })
        assertEquals(1 to "Canais", Session.playIndex to Session.playLabel)

        // The first series card opens details, with the series rail as its neighbours.
        click(a, 2, 0)
        assertEquals(DetailActivity::class.java.name, started(a))
        assertEquals("O Farol", Session.detailItem!!.title)
        assertEquals(listOf("O Farol", "Vizinhos de Porta"), Session.detailRail!!.map { it.title })
    }

    @Test
    fun queryWithoutMatchesSaysSoAndABlankOneFindsNothing() {
        val a = search("zzz")
        assertEquals("Nada encontrado para \"zzz\".", info(a))
        assertEquals(0, a.findViewById<RecyclerView>(R.id.results).adapter!!.itemCount)
        // Blank text clears the info line without searching.
        a.findViewById<EditText>(R.id.query).setText("  ")
        assertEquals("", info(a))
    }

    @Test
    fun serverCatalogSearchesThePanelIndexAndAnUnknownListSaysSo() {
        Session.serverCatalog = true
        val a = search("ar")
        assertEquals("Encontrado para \"ar\": 2 canais, 2 filmes, 1 série", info(a))
        click(a, 1, 0)
        assertEquals("Mar Aberto", Session.detailItem!!.title)
        val log = StandIn.log()
        // The panel's catalog endpoint answered, and Xtream's stream lists were never fetched.
        assertTrue(log.contains("/api/v1/catalog/search") && !log.contains("get_live_streams"))

        // The panel answers panel id 9 with a 404, shown as Net.friendly's text after a fixed
        // prefix.
        Session.source = Session.source!!.copy(panelId = "9")
        assertEquals("Sem sinal por aqui. O servidor respondeu com erro (HTTP 404).", info(search("ar")))
    }
}
