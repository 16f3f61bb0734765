/*
 * Plays one item at a time from a queue handed over through Session. The ExoPlayer is built in
 * onStart and released in onStop, so each return to the screen restarts the current item from its
 * saved point. play() is the single path that writes the queue back to Session, fills the OSD,
 * starts the EPG lookup and gives the stream to the player. playAt() saves the resume point and
 * then calls it. Keys pass through dispatchKeyEvent and handleKey, which zap live channels, open
 * the channel guide or show the OSD; the guide and episode panels are driven by focus and adapter
 * callbacks. Coroutines on lifecycleScope fetch EPG text, guide categories, search results and a
 * series' seasons, and each checks that its list or index is still the shown one before writing.
 */
package com.quarinor.player

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * User-Agent sent when an item carries none of its own (item.userAgent empty).
 */
private const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

/** How long the OSD stays up after a change or a key. */
private const val OSD_MS = 5_000L

/** The next-episode button shows when this much of the episode is left. */
private const val NEXT_EP_MS = 40_000L

/**
 * Player com:
 *  - OSD com o EPG do item atual.
 *  - Guia lateral da playlist inteira (categorias | canais), com busca de canais.
 *
 * Entrada: Session.playQueue/playIndex/playLabel (+ playSeasons/playSeason para episódios).
 * Canais: ▲▼ e CH+/CH- trocam de canal, OK abre o guia, MENU favorita o canal.
 * Filmes e episódios retomam de onde pararam (Resume) e salvam a posição ao sair.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : ComponentActivity() {

    // ---- estado da fila ----
    private var queue: List<Item> = emptyList()
    /**
     * Position in queue. For live items it is also the channel number shown in the OSD (index +
     * 1).
     */
    private var index = 0
    /**
     * Empty unless the handed-over queue is one season's episode list or loadSeasons filled it.
     * When set, it shows btnEps and lets nextEpisode cross into the next season.
     */
    private var seasons: List<Season> = emptyList()
    /**
     * Which entry of seasons the current queue is; playEpisode and loadSeasons keep queue ===
     * seasons[seasonIdx].episodes.
     */
    private var seasonIdx = 0
    /**
     * Shown in the OSD hint; showName falls back to its part before "  •  ".
     */
    private var sectionLabel = ""
    /** The item the player was given last (the queue may be swapped under it by loadSeasons). */
    private var playing: Item? = null

    // ---- guia ----
    private var guideRails: List<Rail> = emptyList()
    /**
     * The channel list the guide shows, which may differ from queue until a channel is clicked.
     */
    private var guideList: List<Item> = emptyList()
    /**
     * Index into guideRails, or -1 when the guide shows the queue itself or a search result.
     */
    private var guideCat = -1
    private var guideLabel = ""

    /**
     * Non-null only between onStart and onStop; every use checks for null.
     */
    private var player: ExoPlayer? = null
    private var zoom = false
    /**
     * True while the OSD was opened by a key and holds focus. D-pad keys then reach its buttons
     * instead of reopening it.
     */
    private var osdByUser = false
    /**
     * Timer that hides the OSD after OSD_MS; restarted by each showOsd.
     */
    private var osdJob: Job? = null
    /**
     * Guide EPG lookup, cancelled on every channel focus change and when the guide closes.
     */
    private var epgJob: Job? = null
    /**
     * Near-end poll of an episode; cancelled on each play/pause change and in release().
     */
    private var tickJob: Job? = null

    private lateinit var playerView: PlayerView
    private lateinit var playLoading: View
    private lateinit var osd: View
    private lateinit var osdNumber: TextView
    private lateinit var osdTitle: TextView
    private lateinit var osdEpg: TextView
    private lateinit var osdHint: TextView
    private lateinit var btnPrev: View
    private lateinit var btnNext: View
    private lateinit var btnZoom: TextView
    private lateinit var btnEps: View
    private lateinit var guide: View
    private lateinit var guideTitle: TextView
    private lateinit var guideCats: RecyclerView
    private lateinit var guideChannels: RecyclerView
    private lateinit var guideEpg: TextView
    private lateinit var epPanel: View
    private lateinit var epSeasonBtn: TextView
    private lateinit var epList: RecyclerView
    private lateinit var nextEp: TextView
    private lateinit var noSignal: View
    private lateinit var nsTitle: TextView
    private lateinit var nsHint: TextView

    /**
     * Only reads Session and wires the views; the player itself is created in onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        queue = Session.playQueue
        // Nothing to play: the screen closes before the layout is set.
        if (queue.isEmpty()) { finish(); return }
        // Clamps a stale index, e.g. playIndex 7 with 5 items becomes 4. The queue is non-empty
        // here, so the range is valid.
        index = Session.playIndex.coerceIn(0, queue.size - 1)
        sectionLabel = Session.playLabel
        // The seasons belong to this queue only when the detail screen handed over that season's
        // very list; a stale pair from an earlier series is ignored.
        if (Session.playSeasons.getOrNull(Session.playSeason)?.episodes === queue) {
            seasons = Session.playSeasons; seasonIdx = Session.playSeason
        }
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.playerView)
        playLoading = findViewById(R.id.playLoading)
        osd = findViewById(R.id.osd)
        osdNumber = findViewById(R.id.osdNumber); osdTitle = findViewById(R.id.osdTitle)
        osdEpg = findViewById(R.id.osdEpg); osdHint = findViewById(R.id.osdHint)
        btnPrev = findViewById(R.id.btnPrev); btnNext = findViewById(R.id.btnNext)
        btnZoom = findViewById(R.id.btnZoom); btnEps = findViewById(R.id.btnEps)
        guide = findViewById(R.id.guide); guideTitle = findViewById(R.id.guideTitle)
        guideCats = findViewById(R.id.guideCats); guideChannels = findViewById(R.id.guideChannels)
        guideEpg = findViewById(R.id.guideEpg)
        epPanel = findViewById(R.id.epPanel); epSeasonBtn = findViewById(R.id.epSeasonBtn)
        epList = findViewById(R.id.epList)
        nextEp = findViewById(R.id.nextEp)
        noSignal = findViewById(R.id.noSignal); nsTitle = findViewById(R.id.nsTitle); nsHint = findViewById(R.id.nsHint)

        // The built-in controls are off; the OSD, guide and key handling here replace them, and
        // the screen stays on while playing.
        playerView.useController = false
        playerView.keepScreenOn = true
        guideCats.layoutManager = LinearLayoutManager(this)
        guideChannels.layoutManager = LinearLayoutManager(this)
        epList.layoutManager = LinearLayoutManager(this)
        guideCats.itemAnimator = null
        guideChannels.itemAnimator = null
        findViewById<TextView>(R.id.guideHint).text = "OK assiste   •   ◀ ▶ categorias / canais   •   MENU favorita   •   VOLTAR fecha"

        btnPrev.setOnClickListener { go(-1) }
        btnNext.setOnClickListener { go(1) }
        btnZoom.setOnClickListener { toggleZoom() }
        btnZoom.text = "Zoom"
        btnEps.setOnClickListener { openEpisodes() }
        epSeasonBtn.setOnClickListener { pickSeason() }
        nextEp.setOnClickListener { playNextEpisode() }
        findViewById<View>(R.id.guideSearch).setOnClickListener {
            // Empty input does nothing; otherwise the title shows progress until searchChannels
            // renders the result.
            Dialogs.askText(this, "Buscar canal", "Digite parte do nome do canal.") { q ->
                if (q.isNotEmpty()) lifecycleScope.launch {
                    guideTitle.text = "Buscando \"$q\"…"
                    searchChannels(q)
                }
            }
        }

        // Back closes the guide or the episode panel before it closes the player.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The guide is checked first, then the episode panel, so one Back press closes one
            // layer.
            override fun handleOnBackPressed() {
                when {
                    guide.visibility == View.VISIBLE -> closeGuide()
                    epPanel.visibility == View.VISIBLE -> closeEpisodes()
                    else -> finish()
                }
            }
        })

        // Um episódio aberto sozinho (Continuar assistindo) busca as temporadas da série.
        val cur = queue[index]
        // Seasons are fetched only for an xtream source and an episode that has a seriesId.
        val src = Session.source
        if (cur.kind == "episode" && seasons.isEmpty() && cur.seriesId.isNotEmpty() && src?.type == "xtream") {
            // Once loadSeasons returns, the OSD is refilled so btnEps and the season label show.
            // It uses playing when onStart has already set it, else the item from the queue.
            lifecycleScope.launch {
                loadSeasons(src, cur)
                fillOsd(playing ?: cur)
            }
        }
    }

    /**
     * A new player on each start, since onStop releases the old one. play() then resumes non-live
     * items from their saved position.
     */
    override fun onStart() {
        super.onStart()
        // finish() in onCreate left the views unset.
        if (!::playerView.isInitialized) return
        val p = ExoPlayer.Builder(this).build()
        // The listener is attached before play() so buffering and errors of the first item are
        // seen.
        p.addListener(listener)
        playerView.player = p
        player = p
        play()
    }

    /**
     * saveResume runs before release() because it needs the player's position, which release()
     * drops.
     */
    override fun onStop() {
        saveResume()
        release()
        super.onStop()
    }

    override fun onDestroy() {
        // When onStop already released the player, this only cancels tickJob.
        release()
        super.onDestroy()
    }

    /**
     * Clears the field first, so the watchEnd loop sees null and stops. The view and listener are
     * detached before the player is released.
     */
    private fun release() {
        tickJob?.cancel()
        val p = player ?: return
        player = null
        playerView.player = null
        p.removeListener(listener)
        p.release()
    }

    // ======================= REPRODUÇÃO =======================

    private val listener = object : Player.Listener {
        // The spinner shows only while buffering; STATE_ENDED goes to onEnded.
        override fun onPlaybackStateChanged(state: Int) {
            playLoading.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            if (state == Player.STATE_ENDED) onEnded()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Starts or stops the near-end poll each time playback starts or pauses.
            watchEnd(isPlaying)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Passing the error name makes showNoSignal report the host. onEnded passes null and
            // reports nothing.
            showNoSignal(error.errorCodeName)
        }
    }

    /** An HTTP error status from the host is final (no signal at once); network errors are retried. */
    private val loadErrors = object : DefaultLoadErrorHandlingPolicy() {
        // Returning C.TIME_UNSET stops retries, so an HTTP status error reaches onPlayerError at
        // once.
        override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
            if (info.exception is HttpDataSource.InvalidResponseCodeException) C.TIME_UNSET else super.getRetryDelayMsFor(info)
    }

    /** Plays queue[index]: OSD, EPG, then the stream with its own User-Agent and Referer. */
    private fun play() {
        // With no item at index, nothing changes.
        val item = queue.getOrNull(index) ?: return
        playing = item
        // Session mirrors the current queue, index, label and seasons, so a new instance's
        // onCreate picks up from here. Its identity check on seasons holds because queue is the
        // season's own list.
        Session.playQueue = queue; Session.playIndex = index; Session.playLabel = sectionLabel
        Session.playSeasons = seasons; Session.playSeason = seasonIdx
        // Each play clears the no-signal notice and the next-episode button left from the previous
        // item.
        noSignal.visibility = View.GONE
        nextEp.visibility = View.GONE
        playLoading.visibility = View.VISIBLE
        fillOsd(item)
        showOsd(false)
        // loadOsdEpg drops its text if the index has moved on by the time it returns.
        lifecycleScope.launch { loadOsdEpg(item) }

        // Without a player only the OSD is updated.
        val p = player ?: return
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(item.userAgent.ifEmpty { VLC_UA })
            .setAllowCrossProtocolRedirects(true)
        if (item.referer.isNotEmpty()) http.setDefaultRequestProperties(mapOf("Referer" to item.referer))
        // Canais começam ao vivo; filmes e episódios de onde pararam (Resume guarda segundos).
        val startMs = if (item.kind == "live") 0L else Resume.get(this, item) * 1000
        val source = ProgressiveMediaSource.Factory(http).setLoadErrorHandlingPolicy(loadErrors)
            .createMediaSource(MediaItem.fromUri(item.url))
        p.setMediaSource(source, startMs)
        p.prepare()
        p.playWhenReady = true
    }

    /** Saves the position of the item being played (seconds); Resume skips live items. */
    private fun saveResume() {
        // duration is negative (C.TIME_UNSET) while unknown, and coerceAtLeast(0) saves 0 then. A
        // position of 125900 ms saves 125.
        val p = player ?: return
        val item = playing ?: return
        if (item.kind == "live") return
        Resume.save(this, item, p.currentPosition / 1000, p.duration.coerceAtLeast(0) / 1000)
    }

    /** Switches to another item (or another list), saving the one that was playing. */
    private fun playAt(list: List<Item>, i: Int, label: String = sectionLabel) {
        saveResume()
        queue = list; index = i; sectionLabel = label
        play()
    }

    /** Previous/next item; a live queue wraps around (zap). */
    private fun go(delta: Int) {
        if (queue.isEmpty()) return
        // Kotlin's mod stays non-negative. With 10 live channels, index 0 and delta -1 gives 9,
        // and index 9 with +1 gives 0. Non-live queues stop at the ends.
        val next = if (playing?.kind == "live") (index + delta).mod(queue.size) else index + delta
        // A single-item live queue wraps back onto itself; this returns instead of restarting it.
        if (next !in queue.indices || next == index) return
        playAt(queue, next)
    }

    private fun toggleZoom() {
        zoom = !zoom
        // ZOOM fills the screen and crops; FIT shows the whole picture with bars.
        playerView.resizeMode = if (zoom) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        btnZoom.text = if (zoom) "Ajustar" else "Zoom"
    }

    private fun onEnded() {
        val item = playing ?: return
        // An episode with a next one continues. When playNextEpisode returns false it falls to
        // finish(). A live stream that ends shows no signal without reporting, and anything else
        // closes.
        when {
            item.kind == "episode" && playNextEpisode() -> Unit
            item.kind == "live" -> showNoSignal(null)
            else -> finish()
        }
    }

    /** Sem sinal: mostra o aviso e denuncia o host ao painel (só em erro de reprodução). */
    private fun showNoSignal(result: String?) {
        // Nothing is shown when no item was ever given to the player.
        val item = playing ?: return
        playLoading.visibility = View.GONE
        nsTitle.text = "Sem sinal"
        nsHint.text = "${item.title} não respondeu. " +
            if (item.kind == "live") "▲ ▼ troca de canal   •   OK abre o guia" else "Tente de novo mais tarde."
        noSignal.visibility = View.VISIBLE
        // Only player errors (non-null result) are reported; a live stream that simply ends is
        // not.
        if (result != null) PanelApi.report(this, item, result)
    }

    private fun toggleFav() {
        val item = playing ?: return
        // The toast reads the returned flag as "now a favourite". It acts on the playing item, not
        // on a channel focused in the guide.
        val on = Favs.toggle(this, item)
        Toast.makeText(this, if (on) "Adicionado aos Canais favoritos" else "Removido dos Canais favoritos", Toast.LENGTH_SHORT).show()
    }

    // ======================= TECLAS =======================

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // osd is unset when onCreate finished early. A visible OSD has its hide timer restarted by
        // any key before handleKey runs.
        if (event.action == KeyEvent.ACTION_DOWN && ::osd.isInitialized) {
            if (osd.visibility == View.VISIBLE) showOsd(false)   // keeps it up while keys come
            if (handleKey(event.keyCode)) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** True when the key was used here; false leaves it to the focused view. */
    private fun handleKey(code: Int): Boolean {
        if (!::osd.isInitialized) return false
        val live = playing?.kind == "live"
        // MENU is checked before the panel test, so it also works with the guide open.
        if (code == KeyEvent.KEYCODE_MENU && live) { toggleFav(); return true }
        // Panels navigate by focus.
        if (guide.visibility == View.VISIBLE || epPanel.visibility == View.VISIBLE) return false
        when (code) {
            // Up means next channel. For non-live items these keys fall through to the OSD check
            // below.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> if (live) { go(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> if (live) { go(-1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // A focused button (OSD opened by a key, or next episode) takes its own click.
                if (nextEp.hasFocus() || (osdByUser && osd.hasFocus())) return false
                if (live) { openGuide(); return true }
            }
        }
        val dpad = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN ||
            code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT ||
            code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
        // Any direction or OK not used above shows the OSD with focus. While osdByUser, they
        // return false and move focus among its buttons.
        if (dpad && !osdByUser) { showOsd(true); return true }
        return false
    }

    // ======================= OSD =======================

    private fun fillOsd(item: Item) {
        val live = item.kind == "live"
        // A live item's number is its place in the queue.
        osdNumber.text = if (live) "${index + 1}" else ""
        osdNumber.visibility = if (live) View.VISIBLE else View.GONE
        osdTitle.text = item.title
        osdEpg.text = ""
        osdEpg.visibility = View.GONE
        val keys = if (live) "OK guia   ▲▼ canais   MENU favorito" else ""
        // Blank parts are dropped: a non-live item shows only the label, and with both parts empty
        // the hint is "".
        osdHint.text = listOf(sectionLabel, keys).filter { it.isNotBlank() }.joinToString("   •   ")
        // Prev/next show only when there is somewhere to go.
        val many = if (queue.size > 1) View.VISIBLE else View.GONE
        btnPrev.visibility = many
        btnNext.visibility = many
        btnEps.visibility = if (item.kind == "episode" && seasons.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /** Shows the OSD for a few seconds; by a key, it also takes focus for its buttons. */
    private fun showOsd(byUser: Boolean) {
        // The OSD never appears over the guide or the episode panel.
        if (guide.visibility == View.VISIBLE || epPanel.visibility == View.VISIBLE) return
        osd.visibility = View.VISIBLE
        // Focus is requested only once per showing; later calls only restart the timer.
        if (byUser && !osdByUser) { osdByUser = true; osd.requestFocus() }
        osdJob?.cancel()
        osdJob = lifecycleScope.launch { delay(OSD_MS); hideOsd() }
    }

    private fun hideOsd() {
        osdJob?.cancel()
        osd.visibility = View.GONE
        osdByUser = false
    }

    /**
     * E.g. a label "Show  •  Temporada 2" with no showTitle gives "Show".
     */
    private fun showName(): String =
        queue.getOrNull(index)?.showTitle.orEmpty().ifEmpty { sectionLabel.substringBefore("  •  ") }

    private suspend fun loadOsdEpg(item: Item) {
        val txt = Epg.text(item)
        // Identity check: a zap during the lookup leaves the new item's OSD untouched.
        if (queue.getOrNull(index) === item && txt.isNotEmpty()) {
            osdEpg.text = txt
            osdEpg.visibility = View.VISIBLE
        }
    }

    // ======================= GUIA =======================

    private fun openGuide() {
        hideOsd()
        val favs = Favs.live(this)
        // The favourites rail comes first when non-empty, which shifts the indexes of
        // Session.liveRails by one.
        guideRails = (if (favs.isNotEmpty()) listOf(Rail(PersonalRails.GUIDE_FAVS, "guide:favs", favs)) else emptyList()) +
            Session.liveRails
        // Opens on the playing list: its category when it is one of them, else the queue itself.
        guideCat = guideRails.indexOfFirst { it.items === queue }
        guideLabel = guideRails.getOrNull(guideCat)?.title ?: sectionLabel
        guideList = queue
        // Focus on a category does nothing; a click selects it.
        guideCats.adapter = GuideAdapter(guideRails.map { GuideRow(it.title) }, guideCat, {}, { selectCat(it) })
        guide.visibility = View.VISIBLE
        // Focus starts on the playing channel's row.
        renderChannels(index)
    }

    private fun closeGuide() {
        epgJob?.cancel()
        guide.visibility = View.GONE
    }

    private fun selectCat(pos: Int) {
        val rail = guideRails.getOrNull(pos) ?: return
        guideCat = pos; guideLabel = rail.title
        (guideCats.adapter as? GuideAdapter)?.setActive(pos)
        val items = rail.items
        // A null items means not loaded yet. Loaded lists render with focus on the first channel.
        if (items != null) { guideList = items; renderChannels(0); return }
        // Clearing the list and passing -1 keeps focus in the categories while loading.
        guideList = emptyList(); renderChannels(-1)
        guideTitle.text = "${rail.title}  •  carregando…"
        val src = Session.source ?: return
        // pos is passed so the result is shown only if this category is still selected.
        lifecycleScope.launch { loadRailItems(rail, src, pos, 0) }
    }

    /** Channel rows of guideList, the playing one activated; focusIndex < 0 keeps the focus. */
    private fun renderChannels(focusIndex: Int) {
        // E.g. "Esportes  •  1 canal", or "canais" for any other count.
        guideTitle.text = "$guideLabel  •  ${guideList.size} " + if (guideList.size == 1) "canal" else "canais"
        guideEpg.text = ""
        // Matched by itemId rather than identity, so the playing channel is marked in any list
        // that holds it, favourites included.
        val cur = playing?.let { itemId(it) }
        val active = guideList.indexOfFirst { itemId(it) == cur }
        val rows = guideList.mapIndexed { i, it -> GuideRow(it.title, it.logo, "${i + 1}") }
        guideChannels.adapter = GuideAdapter(rows, active, { onChannelFocus(it) }, { onChannelClick(it) })
        if (focusIndex >= 0) guideChannels.focusPosition(focusIndex)
    }

    private fun onChannelFocus(pos: Int) {
        val item = guideList.getOrNull(pos) ?: return
        guideEpg.text = ""
        epgJob?.cancel()
        // Each focus cancels the last lookup. With the 400 ms wait in loadGuideEpg, fast scrolling
        // fetches only where focus stops.
        epgJob = lifecycleScope.launch { loadGuideEpg(item, guideList) }
    }

    private fun onChannelClick(pos: Int) {
        if (pos !in guideList.indices) return
        closeGuide()
        // Clicking the channel already playing from the same list only closes the guide.
        if (guideList === queue && pos == index) return
        // The guide's list becomes the queue, so ▲▼ then zap within it.
        playAt(guideList, pos, guideLabel)
    }

    /** EPG do canal no guia, após breve espera; só aplica se a lista exibida ainda for a mesma. */
    private suspend fun loadGuideEpg(item: Item, list: List<Item>) {
        delay(400)
        val txt = Epg.text(item)
        // The list check drops the text when another category or search replaced the list
        // meanwhile. "A seguir:" is moved onto its own line.
        if (guideList === list) guideEpg.text = txt.replace("      A seguir:", "\nA seguir:")
    }

    private suspend fun loadRailItems(rail: Rail, src: Source, cat: Int, focusIndex: Int) {
        try {
            // The result is kept in rail.items, so selecting the rail again renders without
            // fetching.
            rail.items = XtreamApi.items(src, "live", rail.id, rail.title)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown as a load error.
            throw e
        } catch (e: Exception) {
            // The error appears only if the category is still selected.
            if (guideCat == cat) guideTitle.text = "${rail.title}  •  erro ao carregar"
            return
        }
        // The items stay cached but are not rendered once another category was chosen.
        if (guideCat != cat) return
        guideList = rail.items ?: emptyList()
        renderChannels(focusIndex)
    }

    private suspend fun searchChannels(q: String) {
        val res = try {
            val cat = loadCatalog("live")
            // The search runs off the main thread. Any failure gives an empty list and the
            // "nothing found" title.
            withContext(Dispatchers.Default) { cat.search(q, 200) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        // guideCat -1 marks no category, and a late loadRailItems for an earlier one no longer
        // matches and is dropped.
        guideList = res; guideLabel = "Busca: $q"; guideCat = -1
        (guideCats.adapter as? GuideAdapter)?.setActive(guideCat)
        renderChannels(if (guideList.isNotEmpty()) 0 else -1)
        if (guideList.isEmpty()) guideTitle.text = "Nada encontrado para \"$q\""
    }

    // ======================= EPISÓDIOS =======================

    private fun openEpisodes() {
        if (seasons.isEmpty()) return
        hideOsd()
        epPanel.visibility = View.VISIBLE
        // Focus on the playing episode, assuming the queue is seasons[seasonIdx].episodes.
        showSeasonEps(seasonIdx, index)
    }

    private fun closeEpisodes() {
        epPanel.visibility = View.GONE
    }

    private fun showSeasonEps(si: Int, focus: Int) {
        val s = seasons.getOrNull(si) ?: return
        epSeasonBtn.text = "Temporada ${s.number}   ▾"
        // The season button takes focus only when there is another season to pick.
        epSeasonBtn.isFocusable = seasons.size > 1
        epList.adapter = EpAdapter(s.episodes, si)
        epList.focusPosition(focus)
    }

    private fun pickSeason() {
        if (seasons.size < 2) return
        val labels = seasons.map { "Temporada ${it.number} (${it.episodes.size} episódios)" }
        // Picking a season only lists it, with focus on its first episode; playback changes when
        // an episode is clicked.
        Dialogs.choose(this, "Temporadas", labels) { which -> showSeasonEps(which, 0) }
    }

    private fun playEpisode(si: Int, ei: Int) {
        val s = seasons.getOrNull(si) ?: return
        closeEpisodes()
        // showName still reads the current item, before the queue switches.
        val label = "${showName()}  •  Temporada ${s.number}"
        // Set before playAt so play() writes a matching seasons/queue pair to Session and
        // EpAdapter marks the right row.
        seasonIdx = si
        playAt(s.episodes, ei, label)
    }

    /** The next episode in the season, else the first of the next season; null at the end. */
    private fun nextEpisode(): Pair<Int, Int>? = when {
        // E.g. index 9 of 10 episodes moves on to (seasonIdx + 1, 0). An empty next season gives
        // null, even if a later one has episodes.
        index + 1 < queue.size -> seasonIdx to index + 1
        seasons.getOrNull(seasonIdx + 1)?.episodes?.isNotEmpty() == true -> seasonIdx + 1 to 0
        else -> null
    }

    private fun playNextEpisode(): Boolean {
        val (si, ei) = nextEpisode() ?: return false
        // Within the season the label stays; another season goes through playEpisode, which
        // rebuilds queue and label.
        if (si == seasonIdx) playAt(queue, ei) else playEpisode(si, ei)
        return true
    }

    /** While an episode with a next one plays, offers nextEp near its end. */
    private fun watchEnd(isPlaying: Boolean) {
        tickJob?.cancel()
        // No poll while paused, for non-episodes, or on the last episode.
        if (!isPlaying || playing?.kind != "episode" || nextEpisode() == null) return
        tickJob = lifecycleScope.launch {
            while (true) {
                // release() clears player, which ends the loop.
                val p = player ?: return@launch
                // Unknown durations (≤ 0) are skipped. E.g. duration 2700000 at position 2660000
                // leaves 40000 ms and shows the button. It is checked once a second and shown once
                // per run.
                if (p.duration > 0 && p.duration - p.currentPosition <= NEXT_EP_MS) {
                    if (nextEp.visibility != View.VISIBLE) {
                        nextEp.text = "Próximo episódio  ▶"
                        nextEp.visibility = View.VISIBLE
                        // With focus on the button, OK reaches its click (handleKey returns
                        // false).
                        nextEp.requestFocus()
                    }
                    return@launch
                }
                delay(1000)
            }
        }
    }

    /** Episode rows of the episode panel (the detail screen's row_episode). */
    private inner class EpAdapter(private val eps: List<Item>, private val si: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_episode, parent, false)) {}

        override fun getItemCount() = eps.size

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val ep = eps[position]
            val row = h.itemView
            // A number of 0 or less falls back to the row position + 1.
            row.findViewById<TextView>(R.id.epNum).text = if (ep.epNum > 0) ep.epNum.toString() else (position + 1).toString()
            row.findViewById<TextView>(R.id.epTitle).text = ep.epName.ifEmpty { ep.title }
            row.findViewById<TextView>(R.id.epDur).text = ep.epDur
            row.findViewById<TextView>(R.id.epDesc).text = ep.description.ifEmpty { "Sem sinopse." }
            val thumb = row.findViewById<ImageView>(R.id.epThumb)
            if (ep.logo.isNotEmpty()) thumb.load(ep.logo) else thumb.setImageDrawable(null)
            // Marks the current episode only when this list is the playing season.
            row.isActivated = si == seasonIdx && position == index
            val playIco = row.findViewById<View>(R.id.epPlay)
            // The play icon shows only on the focused row.
            row.setOnFocusChangeListener { _, hasF -> playIco.visibility = if (hasF) View.VISIBLE else View.INVISIBLE }
            row.setOnClickListener {
                // Reads the position at click time; NO_POSITION (-1) while the row is being
                // rebound is ignored.
                val pos = h.bindingAdapterPosition
                if (pos >= 0) playEpisode(si, pos)
            }
        }
    }

    /** Carrega as temporadas da série e troca a fila para a temporada do episódio atual. */
    private suspend fun loadSeasons(src: Source, item: Item) {
        // Any failure other than cancellation leaves the queue as it was.
        val ss = try { XtreamApi.series(src, item.seriesId, item.logo, item.showTitle) } catch (e: CancellationException) { throw e } catch (_: Throwable) { return }
        // The current item is read again after the fetch.
        val cur = queue.getOrNull(index) ?: return
        var si = -1; var ei = -1
        // Episodes are matched by epId; if it appears more than once, the last match wins.
        for ((i, sn) in ss.seasons.withIndex()) for ((j, ep) in sn.episodes.withIndex()) if (ep.epId == cur.epId) { si = i; ei = j }
        if (si < 0) return
        // The queue becomes the season's own list, so the identity check in onCreate accepts these
        // seasons later.
        seasons = ss.seasons; seasonIdx = si; queue = seasons[si].episodes; index = ei
        sectionLabel = "${showName()}  •  Temporada ${seasons[si].number}"
        // Only the queue, index and label go to Session here; the seasons reach it on the next
        // play().
        Session.playQueue = queue; Session.playIndex = index; Session.playLabel = sectionLabel
    }
}
