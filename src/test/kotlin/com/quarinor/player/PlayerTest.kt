/*
 * Drives PlayerActivity under Robolectric against the panel at StandIn.url and checks the
 * on-screen display, the no-signal screen, channel wrapping, zoom, the guide, search, resume
 * saving and stepping through episodes. Each test writes the play queue, index and label into
 * Session, then builds the activity, which reads them when it is created. The helpers read views
 * by id, send key events, and poll StandIn's JSON log for the requests and error reports the
 * player made. While they wait, the helpers advance the main looper in small steps so that delayed
 * work and ExoPlayer's clock move forward.
 */
package com.quarinor.player

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
import androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PlayerTest {
    @Before
    fun session() {
        AppConfig.PANEL_URL = StandIn.url
        // The log is cleared before each test because req and the report checks search the whole
        // log, and a request left from an earlier test would otherwise satisfy them.
        StandIn.reset()
        Session.source = xt()
        Session.reset()
    }

    /**
     * The username and password end up in every stream path the tests expect, for example
     * /live/ana/segredo/101.
     */
    private fun xt() = Source("Ana TV", "xtream", "", StandIn.url, "ana", "segredo")
    /**
     * The Session fields are set inside also, before setup() runs the lifecycle, so onCreate
     * already sees this queue at index 0. Callers take get() for the activity, or keep the
     * controller to pause and stop it later, as the movie case does.
     */
    private fun start(q: List<Item>, label: String = "") = Robolectric.buildActivity(PlayerActivity::class.java)
        .also { Session.playQueue = q; Session.playIndex = 0; Session.playLabel = label }.setup()
    private fun PlayerActivity.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.osd() = listOf(t(R.id.osdNumber), t(R.id.osdTitle), t(R.id.osdHint))
    private fun PlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun PlayerActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun PlayerActivity.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    /**
     * Fails with a null error if position i has no laid-out holder, so callers wait for children
     * first.
     */
    private fun PlayerActivity.row(id: Int, i: Int) = findViewById<RecyclerView>(id).findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Waits for at least one child, then reads text view v from positions 0 until childCount. Only
     * rows that are laid out are returned.
     */
    private fun PlayerActivity.rows(id: Int, v: Int) = findViewById<RecyclerView>(id).let { r ->
        waitUntil { r.childCount > 0 }
        (0 until r.childCount).map { row(id, it).findViewById<TextView>(v).text.toString() } }
    private fun log() = JSONObject(StandIn.log())
    /**
     * Advances the looper until a request with exactly this path is logged, then returns the last
     * such request's User-Agent and Referer as a pair.
     */
    private fun req(path: String): Pair<String, String> {
        var r: JSONObject? = null
        tick { r = log().getJSONArray("requests").objects().lastOrNull { it["path"] == path }; r != null }
        return r!!.getString("user_agent") to r!!.getString("referer")
    }
    // This hour's EPG; SimpleDateFormat("") leaves the times out.
    private fun epg(vararg n: String) = (Instant.now().epochSecond / 3600).toInt()
        .let { "Agora: ${n[it % n.size]}      A seguir: ${n[(it + 1) % n.size]}" }
    /**
     * User-Agent expected for items that set none of their own; the referer is then empty.
     */
    private val vlc = "VLC/3.0.20 LibVLC/3.0.20"
    /**
     * Key help that the OSD hint appends after the queue label.
     */
    private val keys = "   •   OK guia   ▲▼ canais   MENU favorito"
    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Each poll first idles 50 ms, so a condition that waits on delayed tasks becomes true as
     * virtual time passes.
     */
    private fun tick(done: () -> Boolean) = waitUntil { idle(50); done() } // moves ExoPlayer's clock

    @Test
    fun channelsShowTheOsdReachNoSignalAndWrapWhileAMovieResumes() {
        // Live category 1 yields Quarinor News and then Jornal 24h, and the label becomes the
        // start of the OSD hint.
        val a = start(runBlocking { XtreamApi.items(xt(), "live", "1", "Notícias") }, "Notícias").get()
        assertEquals(listOf("1", "Quarinor News", "Notícias$keys"), a.osd())
        waitUntil { a.shown(R.id.osdEpg) }
        assertEquals(epg("Jornal da Manhã", "Economia Hoje", "Mundo em Foco"), a.t(R.id.osdEpg))
        // The Xtream live URL ends in a bare dot because mapJson leaves the extension empty, as
        // RulesTest also expects.
        assertEquals(vlc to "", req("/live/ana/segredo/101."))
        // No decoder: no signal, host reported.
        tick { a.shown(R.id.noSignal) && log().getJSONArray("reports").length() > 0 }
        assertEquals("Sem sinal" to "Quarinor News não respondeu. ▲ ▼ troca de canal   •   OK abre o guia", a.t(R.id.nsTitle) to a.t(R.id.nsHint))
        val rep = log().getJSONArray("reports").getJSONObject(0)
        // The report carries the host from StandIn.url, the item's kind and title, and the
        // player's error name as the result.
        assertEquals(listOf("127.0.0.1", "live", "Quarinor News", "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"),
            listOf("host", "kind", "title", "result").map { rep[it] })

        // Up steps forward in the queue, here from index 0 to index 1.
        a.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf("2", "Jornal 24h"), a.osd().take(2))
        // A live queue wraps.
        assertEquals(listOf("Quarinor News", "Jornal 24h", "Quarinor News"), listOf({ a.key(KeyEvent.KEYCODE_DPAD_UP) },
            { a.click(R.id.btnPrev) }, { a.click(R.id.btnNext) }).map { it(); a.t(R.id.osdTitle) })
        val pv = a.findViewById<PlayerView>(R.id.playerView)
        // Each click switches the resize mode, and the button then names the other mode: first
        // ZOOM labelled Ajustar, then FIT labelled Zoom.
        assertEquals(listOf("Ajustar" to RESIZE_MODE_ZOOM, "Zoom" to RESIZE_MODE_FIT),
            (1..2).map { a.click(R.id.btnZoom); a.t(R.id.btnZoom) to pv.resizeMode })
        assertTrue(a.shown(R.id.osd))
        // After 5 s with no further input the OSD hides.
        idle(5000)
        assertFalse(a.shown(R.id.osd))

        // A movie resumes and is saved on stop (duration unknown).
        val movies = runBlocking { XtreamApi.items(xt(), "movie", "10") }
        // The first movie is saved at position 1800 of 6720 before it opens, so the player starts
        // from that position.
        Resume.save(a, movies[0], 1800, 6720)
        val c = start(movies, "Ação")
        tick { c.get().shown(R.id.noSignal) }
        // Stopping triggers the save. Playback never got a duration, so 0 is stored while the
        // position stays at 1800.
        c.pause().stop()
        val e = Resume.entries(a).single()
        assertEquals(1800L to 0L, e.pos to e.dur)

        // An M3U channel's own User-Agent and Referer, then VLC's.
        val m3u = "${StandIn.url}/get.php?username=ana&password=segredo&type=m3u_plus&output=ts"
        // The M3U export groups channels by group-title. In the Esportes group the first channel
        // sends its own headers and the second sends none.
        val b = start(runBlocking { M3uParser.parse(Net.get(m3u)) }.first { it.name == "Esportes" }.items!!).get()
        assertEquals("QuarinorBox/1.0" to "${StandIn.url}/portal", req("/live/ana/segredo/103.ts"))
        b.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(vlc to "", req("/live/ana/segredo/104.ts"))
    }

    @Test
    fun guideListsFavouritesAndCategoriesShowsEpgSearchesAndPlays() {
        // Only the first rail is filled here. The others stay null, which is why the test waits
        // after clicking Esportes.
        val rails = runBlocking { XtreamApi.categories(xt(), "live") }.map { Rail(it.name, it.id) }
        rails[0].items = runBlocking { XtreamApi.items(xt(), "live", "1", "Notícias") }
        Session.liveRails = rails
        val a = start(rails[0].items!!, "Notícias").get()
        // MENU adds the current channel to favourites.
        a.key(KeyEvent.KEYCODE_MENU)
        assertEquals("Adicionado aos Canais favoritos", ShadowToast.getTextOfLatestToast())
        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // The favourites row comes first, followed by the panel's categories in their order.
        assertEquals(listOf("★ Favoritos", "Notícias", "Esportes", "Infantil", "Adultos +18"), a.rows(R.id.guideCats, R.id.name))
        assertEquals("Notícias  •  2 canais", a.t(R.id.guideTitle))
        // Focusing the second channel loads its EPG into guideEpg, where the entries are split by
        // a line break instead of spacing.
        a.row(R.id.guideChannels, 1).requestFocus()
        tick { a.t(R.id.guideEpg).isNotEmpty() }
        assertEquals(epg("Plantão", "Entrevista da Noite").replace("      A", "\nA"), a.t(R.id.guideEpg))

        a.row(R.id.guideCats, 2).performClick()
        waitUntil { a.t(R.id.guideTitle) == "Esportes  •  2 canais" }
        assertEquals(listOf("Esporte Total", "Arena Futebol"), a.rows(R.id.guideChannels, R.id.name))
        a.row(R.id.guideCats, 0).performClick()
        // No wait is needed here: the favourites hold the one channel that MENU added, and the
        // singular "canal" is used.
        assertEquals("★ Favoritos  •  1 canal", a.t(R.id.guideTitle))

        // A miss changes the title to "Nada encontrado". A hit ignores case, so JORNAL finds
        // Jornal 24h.
        for ((q, title) in listOf("xyz" to "Nada encontrado para \"xyz\"", "JORNAL" to "Busca: JORNAL  •  1 canal")) {
            a.click(R.id.guideSearch)
            (ShadowDialog.getLatestDialog() as AlertDialog).run {
                findViewById<EditText>(R.id.dialogInput)!!.setText(q); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
            waitUntil { a.t(R.id.guideTitle) == title }
        }
        assertEquals(listOf("Jornal 24h"), a.rows(R.id.guideChannels, R.id.name))
        // Playing a search result makes the results the queue, so the OSD shows number 1 and the
        // search title as the hint.
        a.row(R.id.guideChannels, 0).performClick()
        assertFalse(a.shown(R.id.guide))
        assertEquals(listOf("1", "Jornal 24h", "Busca: JORNAL$keys"), a.osd())
        // Only waits for the request for channel 102 to appear.
        req("/live/ana/segredo/102.")
        // Back: the guide, then the player.
        a.key(KeyEvent.KEYCODE_DPAD_CENTER)
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.shown(R.id.guide) || a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun episodesGoOnToTheNextAndThePanelPicksSeasonAndEpisode() {
        // Series 301 has two seasons of two episodes each.
        val ss = runBlocking { XtreamApi.series(xt(), "301", "", "O Farol") }.seasons
        Session.playSeasons = ss; Session.playSeason = 0
        val a = start(ss[0].episodes, "O Farol  •  Temporada 1").get()
        assertTrue(a.shown(R.id.btnEps))
        // optString("") leaves the id out of the path: 404.
        assertEquals(vlc to "", req("/series/ana/segredo/.mp4"))
        // Next episode: in the season, then the next season's first.
        assertEquals(listOf("02A Tempestade", "01O Retorno"), (1..2).map { a.click(R.id.nextEp); a.t(R.id.osdTitle) })
        // Moving into the next season also switches the hint to that season's label.
        assertEquals("O Farol  •  Temporada 2", a.t(R.id.osdHint))

        // The panel opens on the season that is playing, here season 2.
        a.click(R.id.btnEps)
        assertTrue(a.shown(R.id.epPanel))
        assertEquals("Temporada 2   ▾", a.t(R.id.epSeasonBtn))
        assertEquals(listOf("O Retorno", "A Luz Apagada"), a.rows(R.id.epList, R.id.epTitle))
        a.click(R.id.epSeasonBtn)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let {
            // Choices read "Temporada N (count episódios)"; picking index 0 reloads the list with
            // season 1.
            assertEquals("Temporada 1 (2 episódios)", it.adapter.getItem(0)); shadowOf(it).performItemClick(0) }
        assertEquals("Temporada 1   ▾", a.t(R.id.epSeasonBtn))
        assertEquals(listOf("A Chegada", "A Tempestade"), a.rows(R.id.epList, R.id.epTitle))
        a.row(R.id.epList, 1).performClick()
        assertFalse(a.shown(R.id.epPanel))
        // Starting an episode from the panel leaves the OSD number empty.
        assertEquals(listOf("", "02A Tempestade", "O Farol  •  Temporada 1"), a.osd())

        // Alone: loadSeasons matches every id-less episode, the last wins.
        Session.playSeasons = emptyList()
        // With no seasons in Session the player looks them up itself, hence the wait for the
        // episodes button.
        val b = start(listOf(ss[0].episodes[0])).get()
        waitUntil { b.shown(R.id.btnEps) }
        // Every id-less episode matches, so the last one found, at season 2 index 1, becomes the
        // current episode.
        assertEquals(listOf("O Farol  •  Temporada 2", 1), listOf(Session.playLabel, Session.playIndex))
        val title = b.t(R.id.osdTitle)
        b.click(R.id.nextEp) // the last episode has no next
        assertEquals(title, b.t(R.id.osdTitle))
    }
}
