/*
 * Runs the browse screen, where a row of tabs sits over a vertical list of rails (rows of cards)
 * and a hero area describes the focused card. onCreate builds the tabs from the source type: M3U
 * categories are split into live and movie groups and cached at once, while Xtream tabs fetch
 * their categories in selectTab, and the home tab is built by loadHome. Every tab is shown through
 * compose, which puts the personal rails first, and then showRails, which installs a fresh
 * RailAdapter. Rails from the server start without items and are filled one by one by loadRail,
 * which is triggered by the adapter and by focus moving ahead, with at most three fetches at once.
 * The fields current, focusedRail, focusedIndex, cache and swapping are shared by all of these,
 * and current is compared by identity so that late results for a list no longer shown are dropped.
 */
package com.quarinor.player

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class BrowseActivity : AppCompatActivity() {

    private lateinit var src: Source
    private lateinit var rails: RecyclerView
    private lateinit var tabsBox: LinearLayout
    private lateinit var backdrop: ImageView
    private lateinit var ambient: ImageView
    private lateinit var heroLogo: ImageView
    private lateinit var badge: View
    private lateinit var heroTitle: TextView
    private lateinit var heroMeta: TextView
    private lateinit var heroDesc: TextView
    private lateinit var heroCredits: TextView
    private lateinit var empty: TextView
    private lateinit var status: TextView

    /**
     * tabViews[i] is the view for tabs[i]; buildTabs rebuilds both lists together so their indices
     * stay aligned.
     */
    private var tabs = listOf<Tab>(); private val tabViews = ArrayList<TextView>()
    private var tabIndex = 0
    /**
     * Base rails for each tab id, without the personal rails. A tab's key is present only once its
     * data has arrived, and showRails relies on that to pick its empty message.
     */
    private val cache = HashMap<String, List<Rail>>()
    /**
     * The list the adapter is showing. loadRail and loadHome compare it with === to notice that
     * the screen was replaced while they were working.
     */
    private var current = listOf<Rail>()
    /**
     * Position of the focused card within current. showRails resets both to 0.
     */
    private var focusedRail = 0; private var focusedIndex = 0

    private var tabJob: Job? = null
    private var infoJob: Job? = null
    /**
     * The first onResume comes right after onCreate, which has already composed the screen, so
     * that call is skipped.
     */
    private var resumedOnce = false
    /**
     * Limits concurrent rail item fetches to 3; further loadRail calls wait for a permit.
     */
    private val loadLimit = Semaphore(3)
    /**
     * Keys of the last hero image and ambient image loaded, so that refocusing the same art does
     * not reload or crossfade it again.
     */
    private var lastHeroImage = ""
    private var lastAmbient = ""
    private val store by lazy { Store(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a Session.source there is nothing to browse: the activity finishes and run
        // returns from onCreate before any view is set up.
        src = Session.source ?: run { finish(); return }
        setContentView(R.layout.activity_browse)
        rails = findViewById(R.id.rails); tabsBox = findViewById(R.id.tabs)
        backdrop = findViewById(R.id.backdrop); ambient = findViewById(R.id.ambient)
        heroLogo = findViewById(R.id.heroLogo); badge = findViewById(R.id.badge)
        heroTitle = findViewById(R.id.heroTitle); heroMeta = findViewById(R.id.heroMeta)
        heroDesc = findViewById(R.id.heroDesc); heroCredits = findViewById(R.id.heroCredits)
        empty = findViewById(R.id.empty); status = findViewById(R.id.status)
        intent.getStringExtra("appName")?.let { findViewById<TextView>(R.id.brand).text = it }
        rails.layoutManager = LinearLayoutManager(this)
        // With no item animator, the notifyItemChanged in loadRail rebinds a row without a change
        // animation.
        rails.itemAnimator = null
        findViewById<TextView>(R.id.account).text = ""

        // Xtream always gets the four fixed tabs. Other sources get a tab only for each group that
        // has content, and all of those tabs come from the cache.
        tabs = when (src.type) {
            "xtream" -> listOf(
                Tab("home", "Início"),
                Tab("live", "TV ao vivo"), Tab("movie", "Filmes"), Tab("series", "Séries"))
            else -> {
                // Separa filme de canal: a categoria é de filmes se mais da metade
                // dos itens for do tipo filme.
                val movies = ArrayList<Category>(); val live = ArrayList<Category>()
                for (c in Session.m3uCategories) {
                    val movieCount = c.items.orEmpty().count { it.kind == "movie" }
                    // Example: 3 movies out of 5 items gives 6 > 5, so the category counts as
                    // movies. 2 out of 4 gives 4 > 4, which is false, so it counts as live; an
                    // empty category also counts as live.
                    if (movieCount * 2 > c.items.orEmpty().size) movies.add(c) else live.add(c)
                }
                // já monta os trilhos de uma vez (aba aparece instantânea)
                if (live.isNotEmpty()) cache["live"] = live.map { Rail(it.name, it.id, it.items) }
                if (movies.isNotEmpty()) cache["movie"] = movies.map { Rail(it.name, it.id, it.items) }
                // INÍCIO também vai direto da lista M3U baixada, sem chamada de rede.
                val homeRails = HomeRails.buildM3u(movies.flatMap { it.items.orEmpty() }, live.flatMap { it.items.orEmpty() })
                if (homeRails.isNotEmpty()) cache["home"] = homeRails
                // listOfNotNull keeps the order home, live, movie and drops empty groups. If every
                // group is empty the list is empty, and selectTab(0) then returns at once.
                listOfNotNull(
                    if (homeRails.isNotEmpty()) Tab("home", "Início") else null,
                    if (live.isNotEmpty()) Tab("live", "TV ao vivo") else null,
                    if (movies.isNotEmpty()) Tab("movie", "Filmes") else null)
            }
        }
        // For Xtream the cache has no "live" entry yet, so this is empty until the live tab loads
        // and sets it again.
        Session.liveRails = cache["live"].orEmpty()
        findViewById<TextView>(R.id.searchBtn).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        buildTabs(); selectTab(0)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back from a tab closes the screen. Back from a card moves focus up to the active
                // tab, and with no tabs the screen also closes.
                when {
                    tabViews.any { it.hasFocus() } -> finish()
                    tabViews.isNotEmpty() -> tabViews[tabIndex].requestFocus()
                    else -> finish()
                }
            }
        })
        rails.post { ListNoticeUi.offer(this) }
    }

    private fun setStatus(text: String) {
        status.text = text
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private data class Tab(val id: String, val label: String)

    private fun buildTabs() {
        tabsBox.removeAllViews(); tabViews.clear()
        for ((i, t) in tabs.withIndex()) {
            val v = LayoutInflater.from(this).inflate(R.layout.tab, tabsBox, false) as TextView
            v.text = t.label
            // With a D-pad, moving focus onto a tab switches to it. The swapping check ignores
            // focus changes caused by showRails, which moves focus to the active tab while it
            // swaps the adapter.
            v.setOnFocusChangeListener { _, focused ->
                if (focused && i != tabIndex && !swapping) {
                    // If the RecyclerView is in a layout pass, the switch is posted for later and
                    // runs only if this tab still has focus and is still not the selected one.
                    if (rails.isComputingLayout) rails.post { if (v.hasFocus() && i != tabIndex) selectTab(i) }
                    else selectTab(i)
                }
            }
            // Clicking the tab that is already active moves focus down into the first card
            // instead.
            v.setOnClickListener { if (i != tabIndex) selectTab(i) else focusFirstCard(rails) }
            tabsBox.addView(v); tabViews.add(v)
        }
    }

    private fun selectTab(i: Int) {
        // Also covers an empty tab list and an index left stale after loadHome removed the home
        // tab.
        if (i !in tabs.indices) return
        tabIndex = i
        tabViews.forEachIndexed { j, v -> v.isActivated = (j == i) }
        val tab = tabs[i]
        // Cancels any load still running for the previous tab before this one starts.
        tabJob?.cancel()
        // A cached tab shows at once; compose runs each time so the personal rails are current.
        cache[tab.id]?.let { showRails(compose(tab.id, it)); return }
        // Until the categories arrive, the rails are cleared and the hero shows a loading message
        // for the tab.
        showRails(emptyList()); clearHero()
        heroTitle.text = tab.label
        heroMeta.text = when (tab.id) {
            "movie" -> "Buscando os filmes…"; "live" -> "Buscando os canais…"
            "series" -> "Buscando as séries…"; else -> "Buscando os títulos…"
        }

        if (tab.id == "home") {
            heroTitle.text = "Preparando o seu início…"
            heroMeta.text = "Na primeira vez pode levar alguns segundos"
            tabJob = lifecycleScope.launch { loadHome() }
            return
        }
        tabJob = lifecycleScope.launch {
            try {
                // Categories bring only names and ids, so each rail starts without items and
                // loadRail fills it later.
                val cats = XtreamApi.categories(src, tab.id)
                val catRails = cats.map { Rail(it.name, it.id) }
                cache[tab.id] = catRails
                if (tab.id == "live") Session.liveRails = catRails
                // The result is cached even if the user has moved to another tab, but it is drawn
                // only if this tab is still selected.
                if (tabs[tabIndex].id == tab.id) {
                    showRails(compose(tab.id, catRails))
                    if (tabViews.none { it.hasFocus() }) focusFirstCard(rails)
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { heroMeta.text = ""; empty.text = "Sem sinal por aqui. " + Net.friendly(e) }
        }
    }

    /**
     * Aba INÍCIO: usa o catálogo central quando habilitado; senão monta os trilhos a partir
     * da busca de filmes e séries.
     */
    private suspend fun loadHome() {
        // Any failure of the central catalog counts as an empty result, which sends the code down
        // the local build path below.
        val homeRails = if (PanelApi.catalogEnabled(src)) {
            try { PanelApi.home(store, src) } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
        } else emptyList()

        // Sem o catálogo central, a home é montada no app.
        val rs = homeRails.ifEmpty {
            try {
                val movies = try { searchCatalog("movie") } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
                val series = try { searchCatalog("series") } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
                // O agrupamento em trilhos roda fora da Main.
                withContext(Dispatchers.Default) { HomeRails.build(movies, series) }
            } catch (e: CancellationException) { throw e } catch (e: Throwable) { emptyList() }
        }
        // If even the personal rails are empty, the home tab is removed, the tabs are rebuilt and
        // the new first tab is selected; no cache entry is written for home.
        val safe = compose("home", rs)
        if (safe.isEmpty()) {
            tabs = tabs.filter { it.id != "home" }; buildTabs(); selectTab(0); focusFirstCard(rails); return
        }
        // The base rails rs are cached, not safe, so later visits recompose them with fresh
        // personal rails and a fresh parental filter.
        cache["home"] = rs
        // The user may have left the home tab while it loaded; the cached rails then wait for the
        // next visit.
        if (tabs.getOrNull(tabIndex)?.id != "home") return
        showRails(safe)
        if (tabViews.none { it.hasFocus() }) focusFirstCard(rails)

        // O primeiro título entra no destaque: completa a ficha dele (só filmes de fonte Xtream).
        val first = safe.first().items?.firstOrNull() ?: return
        if (src.type == "xtream" && first.kind == "movie" && !first.infoLoaded) {
            try {
                applyInfo(first, XtreamApi.vodInfo(src, first.streamId))
            } catch (e: CancellationException) { throw e } catch (_: Throwable) { }
            // The hero is redrawn only if focus is still on the first card of the first rail and
            // the same list is still on screen.
            if (focusedRail == 0 && focusedIndex == 0 && current === safe) {
                showHero(first, safe.first().title, 0, safe.first().items!!.size)
            }
        }
    }

    /**
     * Trilhos "Minha lista" (e "Continuar" na aba Início) que SOMEM sozinhos quando esvaziam.
     */
    private fun personalRails(tab: String): List<Rail> {
        val out = ArrayList<Rail>()
        // Rails that are empty after the parental filter are not added, so they disappear. Their
        // id follows "personal:<tab>:<title>".
        fun add(title: String, items: List<Item>) {
            val safe = Parental.filter(items)
            if (safe.isNotEmpty())
                out.add(Rail(title, "personal:$tab:$title", safe, personal = true))
        }
        // The resume rail exists only on the home tab and comes before the list rail.
        if (tab == "home") add(PersonalRails.RESUME, Resume.items(this))
        when (tab) {
            "live" -> add(PersonalRails.FAV_LIVE, Favs.live(this))
            "movie" -> add(PersonalRails.MY_LIST, Favs.vod(this).filter { it.kind == "movie" })
            "series" -> add(PersonalRails.MY_LIST, Favs.vod(this).filter { it.kind == "series" })
            "home" -> add(PersonalRails.MY_LIST, Favs.vod(this))
        }
        return out
    }

    /**
     * Monta a tela: trilhos pessoais à frente do que vem do servidor; na aba Início, com o
     * controle dos pais ativo, filtra os itens (cada trilho some se esvaziou de vez).
     */
    private fun compose(tab: String, base: List<Rail>): List<Rail> {
        // Only the home tab filters the server rails here, rebuilding each one with its title, id
        // and ranked flag; other tabs pass their base rails through unchanged.
        val safe = if (tab == "home" && Parental.active())
            base.mapNotNull { r -> Parental.filter(r.items.orEmpty())
                .takeIf { it.isNotEmpty() }?.let { Rail(r.title, r.id, it, ranked = r.ranked) } }
        else base
        return personalRails(tab) + safe
    }

    /** Ao voltar, "Continuar" e "Minha lista" são refeitos na hora se mudaram. */
    override fun onResume() {
        super.onResume()
        if (!resumedOnce) { resumedOnce = true; return }
        val tab = tabs.getOrNull(tabIndex) ?: return
        val base = cache[tab.id] ?: return
        // Counts of the leading personal rails before and after rebuilding decide whether anything
        // on screen must move.
        val oldPersonal = current.count { it.personal }
        val fresh = compose(tab.id, base)
        val newPersonal = fresh.count { it.personal }
        // se os trilhos pessoais (e o progresso) não mudaram, segue quieto
        if (oldPersonal == newPersonal) {
            // Pairs the old and new personal rails and compares their titles and each item's id
            // and progress; if all match, the screen is left as it is.
            val same = fresh.zip(current).take(newPersonal).all { (a, b) ->
                a.title == b.title &&
                    a.items?.map { itemId(it) to it.progress } == b.items?.map { itemId(it) to it.progress }
            }
            if (same) return
        }
        // Shifts the focused row by the change in personal rail count so the same server rail
        // stays focused. Example: row 3 with 1 personal rail before and 2 after gives row 4,
        // clamped to 0..size-1.
        val newRail = (focusedRail + newPersonal - oldPersonal).coerceIn(0, (fresh.size - 1).coerceAtLeast(0))
        // A personal rail's contents may have changed, so landing on one resets the column to 0.
        val col = if (newRail >= newPersonal) focusedIndex else 0
        val hadFocus = rails.hasFocus()
        showRails(fresh)
        if (hadFocus && fresh.isNotEmpty()) {
            // Set after showRails, because showRails resets focusedRail to 0.
            focusedRail = newRail
            rails.scrollToPosition(newRail)
            rails.post {
                val vh = rails.findViewHolderForAdapterPosition(newRail) as? RailAdapter.VH
                // If the row is not bound yet, focus falls back to the first card.
                vh?.list?.focusPosition(col) ?: focusFirstCard(rails)
            }
        }
    }

    private var swapping = false
    private fun showRails(list: List<Rail>) {
        // While a swap is in progress, a nested call from a tab's focus listener is ignored.
        if (swapping) return      // guarda anti-recursão (troca de aba vinda do listener de foco)
        swapping = true
        try {
            // Focus moves to the active tab before the adapter is replaced, so it sits on a view
            // that stays through the swap.
            if (rails.hasFocus() && tabViews.isNotEmpty()) tabViews[tabIndex].requestFocus()
            current = list; focusedRail = 0; focusedIndex = 0
            // The empty message shows only once the tab's data has arrived; during loading it
            // stays blank.
            empty.text = if (list.isEmpty() && cache.containsKey(tabs[tabIndex].id)) "Nada para mostrar aqui." else ""
            // um adapter novo a cada aba/refresh
            rails.adapter = RailAdapter(list,
                onFocus = { rail, item, idx -> onCardFocused(rail, item, idx) },
                onClick = { rail, item, idx -> onCardClicked(rail, item, idx) },
                onNeedLoad = { rail -> loadRail(rail) },
                onUnlocked = { rail -> onUnlocked(rail) },
                onMore = { rail -> openMore(rail) })
            rails.scrollToPosition(0)
        } finally { swapping = false }
        // destaque do primeiro card sem mover o foco
        val first = list.firstOrNull()?.items?.firstOrNull()
        // Fills the hero from the first card without moving focus. If the first rail has no items
        // yet, only its title is shown.
        if (first != null) showHero(first, list[0].title, 0, list[0].items!!.size)
        else if (list.isNotEmpty()) { clearHero(); heroTitle.text = list[0].title }
    }

    private fun focusFirstCard(rv: RecyclerView) {
        // Posted so that the first row's view holder exists after the next layout.
        rv.post { (rv.findViewHolderForAdapterPosition(0) as? RailAdapter.VH)?.list?.focusPosition(0) }
    }

    /** Sob demanda: carrega só o trilho pedido (no máximo 3 ao mesmo tempo). */
    fun loadRail(pos: Int) {
        // getOrNull absorbs the railPos + 2 lookahead running past the last rail.
        val rail = current.getOrNull(pos) ?: return
        // Skips rails that are already loaded, in flight, failed earlier (failures are not
        // retried) or personal.
        if (rail.items != null || rail.loading || rail.failed || rail.personal) return
        if (Parental.locked(rail.title)) return   // trilho protegido: conteúdo some até o PIN
        rail.loading = true
        val tab = tabs[tabIndex]
        val snapshot = current
        // Dispatched, not immediate: called from a bind inside a layout pass.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // Waits for one of the 3 permits before fetching.
                loadLimit.withPermit { rail.items = XtreamApi.items(src, tab.id, rail.id, rail.title) }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) { rail.failed = true; rail.items = null }
            finally { rail.loading = false }
            // If the screen was replaced meanwhile, the rail object still keeps its items, but
            // nothing on screen is touched.
            if (current !== snapshot) return@launch
            // Computed before notifyItemChanged, which rebinds this row.
            val keepFocus = pos == focusedRail && (rails.hasFocus() || currentFocus == null)
            rails.adapter?.notifyItemChanged(pos)
            val filled = rail.items
            // The hero is refreshed only when the loaded rail is the top row and holds focus.
            if (pos == focusedRail && pos == 0 && filled != null) filled.firstOrNull()?.let { showHero(it, rail.title, 0, filled.size) }
            if (keepFocus) rails.post {
                (rails.findViewHolderForAdapterPosition(pos) as? RailAdapter.VH)?.list?.focusPosition(focusedIndex)
            }
        }
    }

    private fun clearHero() {
        backdrop.setImageDrawable(null); heroLogo.setImageDrawable(null); lastHeroImage = ""
        badge.visibility = View.GONE
        heroTitle.text = ""; heroMeta.text = ""; heroDesc.text = ""; heroCredits.text = ""
    }

    private fun showArt(item: Item) {
        // Canais de TV: sem fundo ambiente.
        val ambientUrl = if (item.kind == "live") "" else item.backdrop.ifEmpty { item.logo }
        if (ambientUrl != lastAmbient) {
            lastAmbient = ambientUrl
            if (ambientUrl.isEmpty()) ambient.setImageDrawable(null)
            else ambient.load(ambientUrl) { size(32, 48); crossfade(400) }
        }

        val heroUrl = item.backdrop.ifEmpty { item.logo }
        // The kind is part of the key because the logo box size depends on it, so the same URL
        // shown as a channel and as a poster is laid out again.
        val imageKey = "$heroUrl|${item.kind}"
        if (imageKey == lastHeroImage) return
        lastHeroImage = imageKey

        if (item.backdrop.isNotEmpty()) {
            heroLogo.setImageDrawable(null)
            backdrop.load(item.backdrop) { crossfade(300) }
        } else {
            backdrop.setImageDrawable(null)
            val lp = heroLogo.layoutParams; val d = resources.displayMetrics.density
            // Converts dp to pixels: at density 2.0 a channel logo becomes 560×316 px and a poster
            // 300×450 px.
            if (item.kind == "live") { lp.width = (280 * d).toInt(); lp.height = (158 * d).toInt() }
            else { lp.width = (150 * d).toInt(); lp.height = (225 * d).toInt() }
            heroLogo.layoutParams = lp
            if (item.logo.isEmpty()) heroLogo.setImageDrawable(null) else heroLogo.load(item.logo) { crossfade(300) }
        }
    }

    /** Texto e cores do selo do destaque; [weekly] usa as cores do selo de ranking. */
    private fun badgeText(text: String, weekly: Boolean) {
        val b = badge as? TextView ?: return
        b.text = text
        b.setTextColor(if (weekly) 0xFF0A0A0F.toInt() else 0xFFFFFFFF.toInt())
        b.backgroundTintList = ColorStateList.valueOf(
            if (weekly) 0xFFF5C04A.toInt() else 0xFFE53935.toInt())
    }

    private fun showHero(item: Item, railTitle: String, index: Int, total: Int) {
        heroTitle.text = item.showTitle.ifEmpty { item.title }
        if (item.kind == "live") {
            badge.visibility = View.VISIBLE
            badgeText("AO VIVO", false)
            heroMeta.text = "$railTitle   •   Canal ${index + 1} de $total"
            heroDesc.text = "Aperte OK para assistir. Durante o canal, use ▲▼ para trocar."
            heroCredits.text = ""
            showArt(item); return
        }
        // The ranking badge shows when the card's rail is ranked; index 0 gives "Nº 1 EM FILMES
        // HOJE" for a movie.
        val isWeekly = current.firstOrNull { it.title == railTitle }?.ranked == true
        if (isWeekly) {
            badge.visibility = View.VISIBLE
            badgeText("Nº ${index + 1} EM " + (if (item.kind == "series") "SÉRIES" else "FILMES") + " HOJE", true)
        } else badge.visibility = View.GONE
        heroMeta.text = when {
            // For an episode with a show title, the meta is joined with the part of the title
            // after the first "•", trimmed.
            item.kind == "episode" && item.showTitle.isNotEmpty() ->
                joinMeta(item.meta, item.title.substringAfter("•").trim())
            item.meta.isNotEmpty() -> item.meta
            else -> railTitle
        }
        // A saved position adds "parou em" and the clock time to the meta line.
        if (item.resumeAt > 0L)
            heroMeta.text = joinMeta(heroMeta.text.toString(), "parou em ${fmtClock(item.resumeAt)}")
        heroDesc.text = item.description
        heroCredits.text = item.credits
        showArt(item)
    }

    fun onCardFocused(railPos: Int, item: Item, index: Int) {
        focusedIndex = index
        if (railPos != focusedRail) { focusedRail = railPos; rails.scrollRailToTop(railPos) }
        // Loads the next two rails ahead of focus; rails out of range or already loaded are
        // ignored by loadRail.
        loadRail(railPos + 1); loadRail(railPos + 2)

        // The card kinds placeholder, locked and more get hero text only and never start an info
        // fetch.
        if (item.kind == "placeholder") { clearHero(); heroTitle.text = current.getOrNull(railPos)?.title ?: ""; return }
        if (item.kind == "locked") {
            infoJob?.cancel()
            clearHero(); heroTitle.text = current.getOrNull(railPos)?.title ?: ""
            heroMeta.text = "Bloqueado pelo controle dos pais"
            heroDesc.text = "Aperte OK e digite o PIN para liberar."
            return
        }
        if (item.kind == "more") {
            infoJob?.cancel()
            clearHero(); heroTitle.text = current.getOrNull(railPos)?.title ?: ""
            heroMeta.text = "Ver todos os ${item.description}"
            heroDesc.text = "Aperte OK para abrir a categoria inteira."
            return
        }
        val rail = current.getOrNull(railPos) ?: return
        showHero(item, rail.title, index, rail.items?.size ?: 0)
        infoJob?.cancel()
        // The 500 ms delay, together with the cancel on each new focus, means only a card that
        // keeps focus gets its details fetched. A failure marks the item as loaded so it is not
        // tried again.
        if (src.type == "xtream" && item.kind == "movie" && !item.infoLoaded) {
            infoJob = lifecycleScope.launch {
                delay(500)
                try {
                    applyInfo(item, XtreamApi.vodInfo(src, item.streamId))
                    showHero(item, rail.title, index, rail.items?.size ?: 0)
                } catch (e: CancellationException) { throw e } catch (_: Exception) { item.infoLoaded = true }
            }
        }
    }

    /** Botão "mais" do trilho → grade inteira da categoria (CategoryActivity). */
    fun openMore(railPos: Int) {
        val rail = current.getOrNull(railPos) ?: return
        val items = rail.items ?: return
        if (items.isEmpty()) return
        // The grid screen receives the rail through Session.
        Session.gridRail = rail
        startActivity(Intent(this, CategoryActivity::class.java))
    }

    /** Após o PIN, carrega o trilho desbloqueado. */
    fun onUnlocked(railPos: Int) { loadRail(railPos) }

    fun onCardClicked(railPos: Int, item: Item, index: Int) {
        val rail = current.getOrNull(railPos) ?: return
        // "Continuar assistindo" abre o leitor direto no item (sem ficha)
        if (rail.personal && rail.title == PersonalRails.RESUME) {
            Session.playQueue = listOf(item); Session.playIndex = 0
            Session.playLabel = (if (item.kind == "episode") item.showTitle else item.meta)
            startActivity(Intent(this, PlayerActivity::class.java)); return
        }
        playOrOpenDetail(src, rail, item, index)
    }
}


/**
 * Copies only the non-empty fields, so a sparse reply never blanks data the item already has;
 * infoLoaded is set even if every field was empty.
 */
fun applyInfo(item: Item, info: VodInfo) {
    if (info.plot.isNotEmpty()) item.description = info.plot
    if (info.meta.isNotEmpty()) item.meta = info.meta
    if (info.backdrop.isNotEmpty()) item.backdrop = info.backdrop
    if (info.credits.isNotEmpty()) item.credits = info.credits
    if (info.year.isNotEmpty()) item.year = info.year
    if (info.runtime.isNotEmpty()) item.runtime = info.runtime
    if (info.rating.isNotEmpty()) item.ratingText = info.rating
    if (info.cast.isNotEmpty()) item.cast = info.cast
    if (info.genre.isNotEmpty()) item.genre = info.genre
    if (info.director.isNotEmpty()) item.director = info.director
    item.infoLoaded = true
}

/** Canal ou fonte M3U: toca direto. Senão abre a ficha. */
fun Activity.playOrOpenDetail(src: Source, rail: Rail, item: Item, index: Int) {
    // Channels, and any M3U item, play with the whole rail as the queue starting at index; a rail
    // without items does nothing. Any other item opens the detail screen along with its rail's
    // items.
    if (item.kind == "live" || src.type == "m3u") {
        val items = rail.items ?: return
        Session.playQueue = items; Session.playIndex = index; Session.playLabel = rail.title
        startActivity(Intent(this, PlayerActivity::class.java))
    } else {
        Session.detailItem = item; Session.detailRail = rail.items
        startActivity(Intent(this, DetailActivity::class.java))
    }
}
