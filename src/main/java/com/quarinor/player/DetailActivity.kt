/*
 * Shows a detail screen for the item and source held in Session, or finishes at once if either is
 * missing. onCreate binds the views and fills them from the item. Series then load their seasons
 * in the background, while other items fetch extra info once. Recommendations load at the same
 * time, from the item's category or from the rail it was opened from. Playing writes the queue and
 * labels into Session and starts PlayerActivity, and opening a recommendation writes
 * Session.detailItem and detailRail and starts a new DetailActivity. onResume refreshes progress
 * and labels only when returning to the screen, not on the first resume after creation.
 */
package com.quarinor.player

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Tela de detalhes: backdrop, título/elenco/sinopse, episodios (series),
 * recomendacoes e Minha lista.
 */
class DetailActivity : AppCompatActivity() {

    /**
     * item and src come from Session at the start of onCreate; if either is null the activity
     * finishes and returns before any view is bound.
     */
    private lateinit var item: Item
    private lateinit var src: Source

    private lateinit var scroll: NestedScrollView
    private lateinit var dimmer: View
    private lateinit var backdrop: ImageView
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private lateinit var plot: TextView
    private lateinit var credits: TextView
    private lateinit var play: TextView
    private lateinit var fav: TextView
    private lateinit var favHint: TextView
    private lateinit var epsSection: View
    private lateinit var epsList: LinearLayout
    private lateinit var seasonBtn: TextView
    private lateinit var recsSection: View
    private lateinit var recs: RecyclerView
    private lateinit var recTitle: TextView
    private lateinit var recMeta: TextView
    private lateinit var recDesc: TextView
    private lateinit var status: TextView
    /**
     * Holds only seasons that have at least one episode, because loadSeries filters out empty
     * ones; seasonIdx is the index of the season currently built into epsList.
     */
    private var seasons: List<Season> = emptyList()
    private var seasonIdx = 0
    /**
     * The first onResume comes straight after onCreate and is skipped, so later calls mean the
     * user came back to this screen.
     */
    private var resumedOnce = false
    /**
     * (season index, episode index) within seasons of the episode that Resume holds for this
     * series, or null; onPlay uses it and loadSeries starts on its season.
     */
    private var resumeEp: Pair<Int, Int>? = null
    private var recItems: List<Item> = emptyList()
    /**
     * Fallback pool for recommendations when the category gives nothing useful.
     */
    private var fromRail: List<Item> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        item = Session.detailItem ?: run { finish(); return }
        src = Session.source ?: run { finish(); return }
        fromRail = Session.detailRail ?: emptyList()
        setContentView(R.layout.activity_detail)
        scroll = findViewById(R.id.scroll)
        dimmer = findViewById(R.id.dimmer)
        backdrop = findViewById(R.id.backdrop)
        title = findViewById(R.id.title)
        meta = findViewById(R.id.meta)
        plot = findViewById(R.id.plot)
        credits = findViewById(R.id.credits)
        play = findViewById(R.id.play)
        fav = findViewById(R.id.fav)
        favHint = findViewById(R.id.favHint)
        epsSection = findViewById(R.id.epsSection)
        epsList = findViewById(R.id.epsList)
        seasonBtn = findViewById(R.id.seasonBtn)
        recsSection = findViewById(R.id.recsSection)
        recs = findViewById(R.id.recs)
        recTitle = findViewById(R.id.recTitle)
        recMeta = findViewById(R.id.recMeta)
        recDesc = findViewById(R.id.recDesc)
        status = findViewById(R.id.status)
        recs.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // os containers de rolagem nao recebem foco; so os botoes e os cards
        recs.isFocusable = false
        scroll.isFocusable = false
        scroll.isFocusableInTouchMode = false
        // FOCUS_AFTER_DESCENDANTS lets the cards take focus before the RecyclerView itself, in
        // line with the containers being non-focusable.
        recs.descendantFocusability =
            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        recs.itemAnimator = null

        play.setOnClickListener { onPlay() }
        fav.setOnClickListener { toggleFav() }
        seasonBtn.setOnClickListener { pickSeason() }

        // Shared by play and fav: any focus gain scrolls back to the top, but only fav shows its
        // hint and flips its text between dark and white.
        val focusGlow = View.OnFocusChangeListener { v, hasF ->
            if (hasF) scroll.smoothScrollTo(0, 0)  // botoes ficam sempre na mesma altura
            if (v === fav) {
                favHint.visibility = if (hasF) View.VISIBLE else View.INVISIBLE
                fav.setTextColor(if (hasF) 0xFF0A0A0F.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        play.onFocusChangeListener = focusGlow
        fav.onFocusChangeListener = focusGlow

        seasonBtn.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            seasonBtn.setTextColor(
                if (hasFocus) 0xFF0A0A0F.toInt() else 0xFFFFFFFF.toInt()
            )
            // ao focar o seletor, garante que as temporadas apareçam inteiras
            if (hasFocus) {
                // Example at density 2 with epsSection.top = 600: y = 600 - 48 = 552; a section
                // nearer the top than the margin clamps to 0.
                val y = (epsSection.top - dp(24)).coerceAtLeast(0)
                scroll.smoothScrollTo(0, y)
            }
        }

        // escurece o topo conforme rola
        scroll.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                dimmer.alpha = (scrollY / dp(160).toFloat()).coerceIn(0f, 1f)
            }
        )

        // First fill uses whatever fields the item already has; fill runs again once series or VOD
        // info arrives. The posted ensureFocus re-checks focus after the first layout.
        favLabel()
        fill()
        play.requestFocus()
        scroll.post { ensureFocus() }

        // The play text stays a loading message until markProgress or an error path in loadSeries
        // replaces it.
        if (item.kind == "series") {
            // layout alto primeiro: temporadas aparecem sem precisar rolar
            title.maxLines = 1
            plot.maxLines = 3
            play.text = "Carregando episódios..."
            epsSection.visibility = View.VISIBLE
            loadSeries()
        } else {
            playLabel()
            // Info is fetched only when not yet loaded and there is a streamId; failures are
            // ignored and the list fields stay. CancellationException is rethrown so lifecycle
            // cancellation still stops the coroutine.
            if (!item.infoLoaded && item.streamId.isNotEmpty()) {
                lifecycleScope.launch {
                    try {
                        val info = XtreamApi.vodInfo(src, item.streamId)
                        applyInfo(item, info)
                        fill()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {}
                }
            }
        }
        // Runs alongside the series or info loading, so either may finish first; both re-check
        // focus when they finish.
        loadRecs()

        // back: sai dos botoes de volta pro topo; no topo fecha a tela
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (play.hasFocus() || fav.hasFocus()) {
                    finish()
                } else {
                    play.requestFocus()
                    scroll.smoothScrollTo(0, 0)
                }
            }
        })
    }

    // ======================= FOCO =======================

    private fun ensureFocus() {
        // Moves focus to play when nothing is focused, when the scroll container holds it, or when
        // the focused view is not shown.
        val f = currentFocus
        if (f == null || f === scroll || !f.isShown) play.requestFocus()
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(24) = 66.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onResume() {
        super.onResume()
        // ao voltar do player: atualiza progresso e rotulos, mantendo o
        // episodio que estava focado
        if (!resumedOnce) {
            resumedOnce = true
            return
        }
        // Records which episode row has focus, recomputes progress from Resume and rebuilds the
        // season, then refocuses the same row index; the rebuild removes all rows, so focus would
        // otherwise be lost.
        if (item.kind == "series") {
            if (seasons.isNotEmpty()) {
                val s = epsList.childCount
                var keep = -1
                for (i in 0 until s) if (epsList.getChildAt(i).hasFocus()) { keep = i; break }
                markProgress()
                showSeason(seasonIdx, if (keep >= 0) keep else null)
            }
        } else playLabel()
        favLabel()
    }

    // ======================= PREENCHER =======================

    private fun fill() {
        // backdrop: capa se houver, senao o poster vira fundo borrado
        if (item.backdrop.isNotEmpty()) {
            backdrop.alpha = 1f
            backdrop.load(item.backdrop) { crossfade(250) }
        } else if (item.logo.isNotEmpty()) {
            backdrop.alpha = 0.6f
            backdrop.load(item.logo) {
                size(32, 48)
                crossfade(250)
            }
        }
        title.text = item.title

        // linha de meta: ano  runtime  HD  ★ nota
        val chips = ArrayList<String>()
        if (item.year.isNotEmpty()) chips.add(item.year)
        if (item.runtime.isNotEmpty()) chips.add(item.runtime)
        if (chips.isEmpty() && item.meta.isNotEmpty()) chips.add(item.meta)
        chips.add("HD")
        val rating = item.ratingText.ifEmpty { if (item.score > 0) "★ ${item.score}" else "" }
        if (rating.isNotEmpty()) chips.add(rating)
        meta.text = chips.joinToString("    ")

        plot.text = item.description

        // rotulos (Elenco, Gêneros, Direção) em cinza, valores na cor padrao
        val b = SpannableStringBuilder()
        fillLine(b, "Elenco", item.cast)
        fillLine(b, "Gêneros", item.genre)
        fillLine(b, "Direção", item.director)
        // When cast, genre and director are all empty, the plain item.credits text is shown
        // instead.
        credits.text = b.ifEmpty { item.credits }
    }

    /**
     * Skips empty values and adds a newline only between lines; the grey span covers just the
     * "label: " part, not the value.
     */
    private fun fillLine(b: SpannableStringBuilder, label: String, value: String) {
        if (value.isEmpty()) return
        if (b.isNotEmpty()) b.append("\n")
        val s = b.length
        b.append("$label: ")
        b.setSpan(ForegroundColorSpan(0xFF8A8A96.toInt()), s, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.append(value)
    }

    private fun setStatus(msg: String) {
        status.text = msg
        // An empty message hides the status view entirely instead of leaving a blank line.
        status.visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
    }

    // ======================= MINHA LISTA =======================

    private fun favLabel() {
        val on = Favs.has(this, item)
        fav.text = if (on) "✓" else "+"
        favHint.text = if (on) "Na minha lista" else "Minha lista"
    }

    private fun toggleFav() {
        // toggle returns true when the item was added, which picks the toast text; favLabel
        // re-reads the stored state.
        val added = Favs.toggle(this, item)
        favLabel()
        Toast.makeText(this, if (added) "Adicionado à Minha lista" else "Removido da Minha lista", Toast.LENGTH_SHORT).show()
    }

    // ======================= CONTINUAR ASSISTINDO =======================

    private fun playLabel() {
        // A positive saved position switches the button to "continue" with the formatted time;
        // zero or less shows the plain watch label.
        val pos = Resume.get(this, item)
        play.text = if (pos > 0) "▶  Continuar de ${fmtClock(pos)}" else "▶  Assistir"
    }

    // ======================= EPISODIOS =======================

    private fun loadSeries() {
        lifecycleScope.launch {
            try {
                // Fetches the series, merges its info into item and refills the header, then keeps
                // only seasons with episodes. On failure the play button shows the no-signal text
                // and onPlay does nothing, since seasons stays empty.
                val sr = XtreamApi.series(src, item.seriesId, item.logo, item.title)
                applyInfo(item, sr.info)
                fill()
                seasons = sr.seasons.filter { !it.episodes.isNullOrEmpty() }
                if (seasons.isEmpty()) {
                    play.text = "Nenhum episódio disponível"
                    setStatus("Nenhum episódio encontrado.")
                    return@launch
                }
                markProgress()
                // Captured before the rows are built; afterwards focus goes back to play if a top
                // button had it and fav does not now, else ensureFocus repairs it.
                val keepBtn = play.hasFocus() || fav.hasFocus()
                val startSeason = resumeEp?.first ?: 0
                showSeason(startSeason, null)
                epsList.post {
                    if (keepBtn && !fav.hasFocus()) play.requestFocus() else ensureFocus()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                play.text = "Sem sinal por aqui"
                setStatus("Sem sinal por aqui. " + Net.friendly(e))
            }
        }
    }

    private fun markProgress() {
        // Writes progress and resumeAt from Resume into the episode objects themselves, keyed by
        // epId; episodes with no entry are reset to 0. Then the first Resume entry of kind episode
        // for this series picks the "continue" episode.
        val prog = Resume.items(this)
            .filter { it.epId.isNotEmpty() }
            .associateBy { it.epId }
        for (s in seasons) for (ep in s.episodes) {
            ep.progress = prog[ep.epId]?.progress ?: 0
            ep.resumeAt = prog[ep.epId]?.resumeAt ?: 0L
        }
        // qual episodio o botao principal deve continuar
        val lastResume = Resume.items(this)
            .firstOrNull { it.kind == "episode" && it.seriesId == item.seriesId }
        resumeEp = null
        var mark: Pair<Int, Int>? = null
        if (lastResume != null) {
            for ((si, s) in seasons.withIndex())
                for ((ei, ep) in s.episodes.withIndex())
                    // There is no break, so if the same epId sits in more than one season the last
                    // match wins.
                    if (ep.epId == lastResume.epId) mark = si to ei
        }
        resumeEp = mark
        val target = resumeEp?.let { seasons[it.first].episodes.getOrNull(it.second) }
        val first = seasons.firstOrNull()?.episodes?.firstOrNull()
        // Falls back to the first episode of the first season; the final branch is reached only
        // when seasons is empty.
        play.text = when {
            target != null -> "▶  Continuar ${target.meta}"
            first != null -> "▶  Assistir ${first.meta}"
            else -> "Nenhum episódio disponível"
        }
    }

    private fun showSeason(si: Int, focusIdx: Int?) {
        // An out-of-range index is ignored and the current rows stay; the season button is
        // focusable only when there is something to switch to.
        val s = seasons.getOrNull(si) ?: return
        seasonIdx = si
        seasonBtn.text = "Temporada ${s.number}   ▾"
        seasonBtn.visibility = View.VISIBLE
        seasonBtn.isFocusable = seasons.size > 1

        epsList.removeAllViews()
        val inflater = LayoutInflater.from(this)
        s.episodes.forEachIndexed { idx, ep ->
            val row = inflater.inflate(R.layout.row_episode, epsList, false)
            // Falls back to the 1-based position when the episode number is missing or 0.
            row.findViewById<TextView>(R.id.epNum).text = if (ep.epNum > 0) ep.epNum.toString() else (idx + 1).toString()
            row.findViewById<TextView>(R.id.epTitle).text = ep.epName.ifEmpty { ep.title }
            row.findViewById<TextView>(R.id.epDur).text = ep.epDur
            val desc = row.findViewById<TextView>(R.id.epDesc)
            desc.text = ep.description.ifEmpty { "Sem sinopse." }
            desc.setTextColor(if (ep.description.isEmpty()) 0xFF77737E.toInt() else 0xFFB8B8C2.toInt())
            val thumb = row.findViewById<ImageView>(R.id.epThumb)
            if (ep.logo.isNotEmpty()) thumb.load(ep.logo) { crossfade(200) }

            val prog = row.findViewById<View>(R.id.epProg)
            if (ep.progress > 0) {
                prog.visibility = View.VISIBLE
                // Posted because prog has no width before layout; example: width 300 px and
                // progress 40 give a 120 px fill, with progress clamped to 0..100.
                prog.post {
                    val fill = row.findViewById<View>(R.id.epProgFill)
                    val lp = fill.layoutParams
                    lp.width = prog.width * ep.progress.coerceIn(0, 100) / 100
                    fill.layoutParams = lp
                }
            }
            val playIco = row.findViewById<View>(R.id.epPlay)
            row.onFocusChangeListener = View.OnFocusChangeListener { _, hasF ->
                playIco.visibility = if (hasF) View.VISIBLE else View.INVISIBLE
            }
            row.setOnClickListener { playEpisode(si, idx) }
            // esquerda/direita vao pro seletor de temporada
            row.setOnKeyListener { _, keyCode, ev ->
                if (ev.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) &&
                    seasons.size > 1
                ) {
                    seasonBtn.requestFocus()
                    true
                } else false
            }
            epsList.addView(row)
        }
        // The index is clamped to the last row, so a row kept from a longer season lands on the
        // last episode; seasons are never empty here, so n is at least 1.
        if (focusIdx != null) {
            val n = epsList.childCount
            epsList.getChildAt(focusIdx.coerceIn(0, n - 1))?.requestFocus()
        }
    }

    private fun pickSeason() {
        if (seasons.size < 2) return
        val labels = seasons.map { "Temporada ${it.number} (${it.episodes.size} episódios)" }
        // The chosen index matches seasons because labels are mapped in the same order; the new
        // season opens focused on its first episode.
        Dialogs.choose(this, "Temporadas", labels) { which -> showSeason(which, 0) }
    }

    private fun playEpisode(si: Int, idx: Int) {
        val s = seasons.getOrNull(si) ?: return
        Session.playQueue = s.episodes
        Session.playIndex = idx
        Session.playLabel = "${item.title}  •  Temporada ${s.number}"
        // Builds a separate season list where episodes lacking showTitle get the series title
        // through copy, leaving the objects in seasons untouched; playQueue is then replaced with
        // the episodes from this copy.
        Session.playSeasons = seasons.map { ss ->
            Season(ss.number, ss.episodes.map { ep ->
                if (ep.showTitle.isEmpty()) ep.copy(showTitle = item.title) else ep
            })
        }
        Session.playSeason = si
        Session.playQueue = Session.playSeasons[si].episodes
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    // ======================= ASSISTIR =======================

    private fun onPlay() {
        if (item.kind == "series") {
            // Without a resume mark it plays the first episode of the first season; it does
            // nothing while seasons is empty.
            val (si, ei) = resumeEp ?: (0 to 0)
            if (seasons.isNotEmpty()) playEpisode(si, ei)
        } else {
            // Non-series items play as a one-item queue labelled with item.meta; the season fields
            // in Session are not set here.
            Session.playQueue = listOf(item)
            Session.playIndex = 0
            Session.playLabel = item.meta
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }

    // ================= RECOMENDACOES ==================

    private fun loadRecs() {
        // Items without a category, or sources that are not xtream, go straight to the rail;
        // otherwise the category is fetched, and a failed fetch gives an empty pool, which also
        // falls back to the rail.
        val currentId = itemId(item)
        // sem categoria (lista M3U) cai direto na fileira de origem
        if (item.catId.isEmpty() || src.type != "xtream") {
            loadRecsShow(this, currentId, fromRail)
            return
        }
        lifecycleScope.launch {
            val typ = if (item.kind == "series") "series" else "movie"
            val pool = try {
                XtreamApi.items(src, typ, item.catId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // categoria magra (so ele mesmo): cai para a fileira de origem
            loadRecsShow(this@DetailActivity, currentId, if (pool.size > 1) pool else fromRail)
        }
    }

    companion object {
        const val MAX_RECS = 18
    }

    /**
     * Applies the parental filter, keeps items of the same kind, drops the current item and
     * duplicates by itemId, then returns the highest scores: a pool of 30 gives the top 18.
     */
    private fun loadRecsPick(currentId: String, activity: DetailActivity, pool: List<Item>): List<Item> {
        val exclude = HashSet<String>().apply { add(currentId) }
        val out = ArrayList<Item>()
        for (x in Parental.filter(pool)) {
            if (x.kind == activity.item.kind && exclude.add(itemId(x))) out.add(x)
        }
        return out.sortedByDescending { it.score }.take(MAX_RECS)
    }

    private fun loadRecsShow(activity: DetailActivity, currentId: String, pool: List<Item>) {
        activity.recItems = loadRecsPick(currentId, activity, pool)
        // With no candidates the section is left as it was and no adapter is set.
        if (activity.recItems.isEmpty()) return
        val keepBtn = play.hasFocus() || fav.hasFocus()
        recsSection.visibility = View.VISIBLE
        // The first callback updates the info panel and scrolls to the bottom; the second opens
        // the card as a new detail screen.
        recs.adapter = CardAdapter(
            activity.recItems,
            { recItem, _ ->
                showRecInfo(recItem)
                scrollToEnd()
            },
            { recItem, _ -> openRec(recItem) },
        )
        showRecInfo(activity.recItems[0])
        // o foco continua nos botoes se ja estava neles
        recs.post {
            if (keepBtn && !fav.hasFocus()) play.requestFocus() else ensureFocus()
        }
    }

    private fun showRecInfo(x: Item) {
        recTitle.text = x.title
        recMeta.text = x.meta
        recDesc.text = x.description
    }

    private fun scrollToEnd() {
        recsSection.post {
            // Targets the full content height; the scroll view stops at its bottom limit, so the
            // recommendation row ends up fully visible.
            scroll.smoothScrollTo(0, scroll.getChildAt(0).height)
        }
    }

    private fun openRec(x: Item) {
        // The new DetailActivity reads these Session values in its onCreate; the current
        // recommendations become its rail fallback, and this screen stays underneath it.
        Session.detailItem = x
        Session.detailRail = recItems
        startActivity(Intent(this, DetailActivity::class.java))
    }
}
