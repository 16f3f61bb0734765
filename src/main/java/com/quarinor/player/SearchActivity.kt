/*
 * Searches the current source as the user types. Each text change cancels the previous search and
 * starts a coroutine that waits, calls find for items grouped by kind, removes what
 * Parental.filter drops and shows one rail per kind that still has items, along with a count line.
 * find uses PanelApi.search when PanelApi.catalogEnabled allows it; otherwise it searches each
 * loaded catalog on Dispatchers.Default. current keeps the rails on screen so that a card click
 * can map its rail position back to a Rail for playOrOpenDetail.
 */
package com.quarinor.player

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Busca em canais, filmes e séries: o índice do painel quando o catálogo central está
 * ligado, senão os catálogos locais. Cada tipo encontrado vira um trilho.
 */
class SearchActivity : AppCompatActivity() {

    private lateinit var src: Source
    private lateinit var query: EditText
    private lateinit var searchInfo: TextView
    private lateinit var results: RecyclerView

    /**
     * This mirrors the list given to the adapter and is replaced only in showRails, so rail
     * positions from clicks index into it.
     */
    private var current = listOf<Rail>()
    /**
     * There is at most one pending or running search; it is cancelled at the start of every new
     * search, so only the latest text can update the screen.
     */
    private var searchJob: Job? = null
    private val store by lazy { Store(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Same as BrowseActivity: without a source there is nothing to search.
        src = Session.source ?: run { finish(); return }
        setContentView(R.layout.activity_search)
        query = findViewById(R.id.query)
        searchInfo = findViewById(R.id.searchInfo)
        results = findViewById(R.id.results)
        results.layoutManager = LinearLayoutManager(this)
        results.itemAnimator = null

        // Typing searches after a short pause; the keyboard's action searches at once and moves
        // focus to the first card.
        query.doAfterTextChanged { search(it?.toString().orEmpty(), 400, false) }
        // Any of these four action ids searches at once and moves focus to the results; returning
        // true consumes the action, and other ids are left to the default handling.
        query.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                search(query.text.toString(), 0, true); true
            } else false
        }
    }

    private fun search(text: String, wait: Long, focus: Boolean) {
        // With the 400 ms wait, typing "a", "ab" and "abc" quickly cancels the first two jobs
        // during their delay, so only "abc" is searched.
        searchJob?.cancel()
        val q = text.trim()
        // A blank query finds nothing.
        if (q.isEmpty()) { showRails(emptyList()); searchInfo.text = ""; return }
        searchJob = lifecycleScope.launch {
            // The keyboard path passes 0 and searches immediately; a cancel that arrives during
            // the delay ends the job before any text changes.
            delay(wait)
            searchInfo.text = "Buscando \"$q\"…"
            // Cancellation is rethrown so that a superseded search ends quietly; any other failure
            // clears the rails and shows Net.friendly's message.
            try {
                val found = find(q)
                // The order of KINDS fixes the rail order, and a kind left empty after filtering
                // gets no rail; each rail id is "search:" followed by the kind.
                val rails = KINDS.mapNotNull { (kind, title) ->
                    Parental.filter(found[kind].orEmpty()).takeIf { it.isNotEmpty() }
                        ?.let { Rail(title, "search:$kind", it) }
                }
                showRails(rails)
                searchInfo.text = if (rails.isEmpty()) "Nada encontrado para \"$q\"."
                else "Encontrado para \"$q\": " + rails.joinToString(", ") { r ->
                    val n = r.items.orEmpty().size
                    // The label is chosen from the rail title, so 1 movie and 3 series read "1
                    // filme, 3 séries"; any title other than Canais or Filmes counts as séries.
                    when (r.title) {
                        "Canais" -> if (n == 1) "1 canal" else "$n canais"
                        "Filmes" -> if (n == 1) "1 filme" else "$n filmes"
                        else -> if (n == 1) "1 série" else "$n séries"
                    }
                }
                // Only the keyboard path moves focus, and only when there is a card to focus.
                if (focus && rails.isNotEmpty()) focusFirstCard()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { showRails(emptyList()); searchInfo.text = "Sem sinal por aqui. " + Net.friendly(e) }
        }
    }

    /** Itens encontrados por tipo ("live", "movie", "series"). */
    private suspend fun find(q: String): Map<String, List<Item>> {
        // The panel answers with the whole map by kind, limited to LIMIT items per kind.
        if (PanelApi.catalogEnabled(src)) return PanelApi.search(store, src, q, LIMIT)
        // Uma lista M3U só tem canais e filmes (as abas do BrowseActivity).
        val kinds = if (src.type == "xtream") listOf("live", "movie", "series") else listOf("live", "movie")
        // There is one entry per kind, and each catalog search runs on Dispatchers.Default so that
        // it stays off the main thread.
        return kinds.associateWith { kind ->
            val catalog = loadCatalog(kind)
            withContext(Dispatchers.Default) { catalog.search(q, LIMIT) }
        }
    }

    private fun showRails(list: List<Rail>) {
        current = list
        // A new adapter is built for every result set; the search rails already carry their items,
        // so the load and focus callbacks do nothing here.
        results.adapter = RailAdapter(list,
            onNeedLoad = { },
            onFocus = { _, _, _ -> },
            onClick = { rail, item, idx -> onCardClicked(rail, item, idx) })
        results.scrollToPosition(0)
    }

    private fun focusFirstCard() {
        // post waits for the RecyclerView to lay out the new adapter; before that, the view holder
        // at position 0 does not exist and the cast yields null.
        results.post { (results.findViewHolderForAdapterPosition(0) as? RailAdapter.VH)?.list?.focusPosition(0) }
    }

    private fun onCardClicked(railPos: Int, item: Item, index: Int) {
        val rail = current.getOrNull(railPos) ?: return
        // A negative card index becomes 0; for example, -1 opens the first item.
        playOrOpenDetail(src, rail, item, index.coerceAtLeast(0))
    }

    companion object {
        /**
         * This caps the items per kind on both the panel path and the local path.
         */
        private const val LIMIT = 100
        private val KINDS = listOf("live" to "Canais", "movie" to "Filmes", "series" to "Séries")
    }
}
