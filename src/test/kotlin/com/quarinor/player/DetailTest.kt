/*
 * Robolectric tests of DetailActivity for movies and series. The setup puts an Xtream source and
 * account in Session; rail loads a category through XtreamApi, and open sets Session.detailItem
 * and Session.detailRail before building the activity, since that is how the screen gets its
 * input. Tests wait for the details fetch that runs in the background, then check the texts, the
 * recommendations, and the play queue, index and label written to Session. They also check the
 * play button after Resume.save with a pause and resume, and the list toggle through Favs.
 */
package com.quarinor.player

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @Before
    fun session() { // as OpenSourceAction leaves it for "Ana TV"
        AppConfig.PANEL_URL = StandIn.url
        StandIn.reset()
        Session.source = StandIn.anaTv()
        // The account is built directly rather than through a login request.
        Session.account = Account(StandIn.url, "Active", "", "1", listOf("m3u8", "ts"))
        Session.reset()
    }

    private fun rail(kind: String, cat: String) = runBlocking { XtreamApi.items(Session.source!!, kind, cat) }

    // As BrowseActivity.onCardClicked does for a movie or series card.
    private fun open(item: Item, rail: List<Item>) = Robolectric.buildActivity(DetailActivity::class.java)
        .also { Session.detailItem = item; Session.detailRail = rail }.setup()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * nextStartedActivity removes the intent it returns, so each call sees only activities started
     * since the previous call, or null.
     */
    private fun started(a: DetailActivity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun movieDetailFetchesDetailsPlaysResumesTogglesMyListAndRecommends() {
        val movies = rail("movie", "10")
        val c = open(movies[0], movies)
        val a = c.get()
        val v = a.window.decorView
        waitUntil { v.text(R.id.credits).isNotEmpty() && v.shown(R.id.recsSection) }
        assertEquals("Rota de Fuga", v.text(R.id.title))
        // The meta line joins year, duration, quality and rating with four spaces.
        assertEquals("2024    152min    HD    7.8", v.text(R.id.meta))
        assertEquals("Um motorista precisa atravessar a cidade antes do amanhecer.", v.text(R.id.plot))
        assertEquals("Elenco: Bruno Reis, Carla Dias\nGêneros: Ação\nDireção: Lúcia Prado", v.text(R.id.credits))
        assertEquals("${StandIn.url}/img/backdrop/201.png", movies[0].backdrop)
        assertEquals(1f, a.findViewById<View>(R.id.backdrop).alpha)
        // Recommendations: the rest of its category, best score first.
        assertEquals(2, a.findViewById<RecyclerView>(R.id.recs).adapter!!.itemCount)
        assertEquals("O Último Assalto", v.text(R.id.recTitle))
        // Year and score are joined with nothing between them: 2022 and 8.6 give "20228.6".
        assertEquals("20228.6", v.text(R.id.recMeta))

        val play = a.findViewById<TextView>(R.id.play)
        assertEquals("▶  Assistir", play.text.toString())
        play.performClick()
        assertEquals(PlayerActivity::class.java.name, started(a))
        assertEquals(listOf(movies[0]), Session.playQueue)
        // The stream URL is built from the server, the account, stream id 201 and the mp4
        // extension.
        assertEquals("${StandIn.url}/movie/ana/segredo/201.mp4", Session.playQueue[0].url)
        assertEquals("2024Ação152min7.8", Session.playLabel)
        // Back from the player with a saved position: the button resumes.
        Resume.save(a, movies[0], 1800, 6720)
        c.pause().resume()
        assertEquals("▶  Continuar de 30:00", play.text.toString())

        val fav = a.findViewById<TextView>(R.id.fav)
        fav.performClick()
        // Each press toggles membership, and a toast confirms the change.
        assertEquals("✓" to "Na minha lista", fav.text.toString() to v.text(R.id.favHint))
        assertEquals("Adicionado à Minha lista", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Rota de Fuga"), Favs.vod(a).map { it.title })
        fav.performClick()
        assertEquals("+" to "Removido da Minha lista", fav.text.toString() to ShadowToast.getTextOfLatestToast())
        assertTrue(Favs.list(a).isEmpty())

        // A recommendation opens its own detail, with the recommendations as its rail.
        a.findViewById<RecyclerView>(R.id.recs).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(DetailActivity::class.java.name, started(a))
        assertEquals("O Último Assalto", Session.detailItem!!.title)
        // The clicked recommendation's detail gets the recommendation list as its rail.
        assertEquals(listOf("O Último Assalto", "Cidade em Chamas"), Session.detailRail!!.map { it.title })
    }

    @Test
    fun movieUnknownToTheServerKeepsItsFieldsAndRecommendsFromTheRail() {
        val lost = Item("movie", "Filme Perdido", streamId = "999", meta = "2020", credits = "Lista antiga",
            description = "Sem dados.", catId = "13", score = 4f)
        val rail = listOf(lost, Item("series", "Uma Série", seriesId = "9", score = 9.9f),
            Item("movie", "Baixo", streamId = "1", score = 2f), Item("movie", "Alto", streamId = "2", score = 9f))
        val a = open(lost, rail).get()
        val v = a.window.decorView
        // The details fetch finds nothing; a one-title category falls back to the rail (same kind, not itself).
        waitUntil { lost.infoLoaded && v.shown(R.id.recsSection) }
        // When the fetch finds nothing, the item's own meta is kept and its score of 4 is shown as
        // "★ 4.0".
        assertEquals("2020    HD    ★ 4.0", v.text(R.id.meta))
        assertEquals("Lista antiga", v.text(R.id.credits))
        assertEquals("Sem dados.", v.text(R.id.plot))
        assertEquals(2, a.findViewById<RecyclerView>(R.id.recs).adapter!!.itemCount)
        // The fallback keeps the movies other than the open one, best score first, so Alto (9)
        // comes before Baixo (2); the series is left out despite its 9.9.
        assertEquals("Alto", v.text(R.id.recTitle))
    }

    @Test
    fun seriesDetailSeasonsPickerEpisodesPlayAndResumeOfTheLastOne() {
        val shows = rail("series", "20")
        val c = open(shows[0], shows)
        val a = c.get()
        val v = a.window.decorView
        val eps = a.findViewById<LinearLayout>(R.id.epsList)
        val play = a.findViewById<TextView>(R.id.play)
        waitUntil { v.shown(R.id.seasonBtn) }
        // The season count comes from the fetched episodes.
        assertEquals("2022    2 temporadas    HD    8.4", v.text(R.id.meta))
        assertEquals("Elenco: Helena Sá, Tiago Luz\nGêneros: Drama\nDireção: Inês Ramos", v.text(R.id.credits))
        assertEquals("▶  Assistir 101", play.text.toString())
        assertEquals("Temporada 1   ▾", v.text(R.id.seasonBtn))
        assertEquals(2, eps.childCount)
        val r = eps.getChildAt(0)
        assertEquals(listOf("1", "A Chegada", "45min", "Um novo guarda chega à ilha."),
            listOf(R.id.epNum, R.id.epTitle, R.id.epDur, R.id.epDesc).map { r.text(it) })

        a.findViewById<View>(R.id.seasonBtn).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Each season row shows its episode count.
        assertEquals("Temporada 2 (2 episódios)", d.listView.adapter.getItem(1))
        shadowOf(d.listView).performItemClick(1)
        assertEquals("Temporada 2   ▾", v.text(R.id.seasonBtn))
        assertEquals("O Retorno", eps.getChildAt(0).text(R.id.epTitle))

        eps.getChildAt(0).performClick()
        assertEquals(PlayerActivity::class.java.name, started(a))
        assertEquals(listOf("O Retorno", "A Luz Apagada"), Session.playQueue.map { it.epName })
        // The queue starts at index 0; playSeason 1 is the second of the 2 seasons.
        assertEquals(listOf(0, 1, 2), listOf(Session.playIndex, Session.playSeason, Session.playSeasons.size))
        assertEquals("O Farol  •  Temporada 2", Session.playLabel)
        assertEquals("O Farol", Session.playQueue[0].showTitle)
        // optString("") reads no id: the stream path and the resume key lack it.
        assertEquals("" to "${StandIn.url}/series/ana/segredo/.mp4", Session.playQueue[0].epId to Session.playQueue[0].url)

        // Back from the player: with no episode id every episode matches the saved one, the last wins,
        // and no row gets a progress bar.
        Resume.save(a, Session.playQueue[0], 600, 2760)
        c.pause().resume()
        assertEquals("▶  Continuar 202", play.text.toString())
        assertTrue((0 until eps.childCount).none { eps.getChildAt(it).shown(R.id.epProg) })
        play.performClick()
        assertEquals(PlayerActivity::class.java.name, started(a))
        assertEquals("A Luz Apagada", Session.playQueue[Session.playIndex].epName)
        // Resuming reopens the second season, index 1, at its last episode.
        assertEquals(1, Session.playSeason)
    }

    @Test
    fun seriesWithoutEpisodesSaysSoAndPlayDoesNothing() {
        val a = open(Item("series", "Série Sumida", seriesId = "999"), emptyList()).get()
        val v = a.window.decorView
        // The status view appears once the episode fetch returns empty.
        waitUntil { v.shown(R.id.status) }
        assertEquals("Nenhum episódio encontrado.", v.text(R.id.status))
        assertEquals("Nenhum episódio disponível", v.text(R.id.play))
        a.findViewById<View>(R.id.play).performClick()
        // null means no activity was started.
        assertNull(started(a))
    }
}
