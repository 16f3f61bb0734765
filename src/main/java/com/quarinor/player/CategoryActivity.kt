/*
 * Shows every item of the rail held in Session.gridRail as a focusable grid, and offers a search
 * dialog that filters titles while ignoring case and accents. onCreate reads the rail and builds
 * the grid. A local show() swaps in a new adapter and rewrites the count label, and the search
 * callback reuses it. Clicking a card passes its data on through Session fields and then starts
 * either PlayerActivity or DetailActivity.
 */
package com.quarinor.player

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Normalizer

class CategoryActivity : AppCompatActivity() {

    private var all: List<Item> = emptyList()
    private var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rail = Session.gridRail
        val items = rail?.items
        // Without a rail in Session there is nothing to show, so the activity closes before
        // inflating its layout.
        if (rail == null || items == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_category)

        findViewById<TextView>(R.id.catTitle).text = rail.title
        all = items
        // Only the first item decides live mode, and an empty list counts as not live.
        val isLive = items.firstOrNull()?.kind == "live"
        val count = findViewById<TextView>(R.id.catCount)
        count.text = "${items.size} " + (if (isLive) "canais" else "títulos")

        val grid = findViewById<RecyclerView>(R.id.grid)
        grid.layoutManager = GridLayoutManager(this, if (isLive) 5 else 7)
        grid.itemAnimator = null
        grid.setItemViewCacheSize(24)
        fun show(list: List<Item>) {
            // The click index comes from the full rail list, not from the filtered one, so it
            // matches the queue that open() builds from rail.items.
            grid.adapter = CardAdapter(
                list,
                onFocus = { _, _ -> },
                onClick = { item, _ -> open(rail, item, rail.items?.indexOf(item) ?: 0) },
                gridMode = true,
            )
            // While a filter is active the label reads matches out of total, for example 3 of 40
            // gives "3 de 40".
            count.text = if (query.isEmpty()) "${all.size} " + (if (isLive) "canais" else "títulos")
            else "${list.size} de ${all.size}"
        }
        show(all)
        // Posting delays the focus until the grid has laid out its first row.
        grid.post { grid.focusPosition(0) }

        val search = findViewById<TextView>(R.id.catSearch)
        search.setOnClickListener {
            Dialogs.askText(this, "Buscar em ${rail.title}", "Digite parte do nome.", initial = query) { q ->
                query = q.trim()
                val n = norm(query)
                // A query that normalizes to empty restores the full list. Otherwise it is a
                // substring match on normalized titles, so "acao" finds "Ação".
                val filtered = if (n.isEmpty()) all else all.filter { norm(it.title).contains(n) }
                search.text = if (query.isEmpty()) "Buscar" else "Buscar: $query"
                // With no matches the grid keeps its current adapter, and only the toast and the
                // search label change.
                if (filtered.isEmpty()) Toast.makeText(this, "Nada encontrado", Toast.LENGTH_SHORT).show()
                else {
                    show(filtered)
                    grid.post { grid.focusPosition(0) }
                }
            }
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * removes the marks, so "Ação" becomes "acao".
     */
    private fun norm(s: String) =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")

    private fun open(rail: Rail, item: Item, index: Int) {
        // Live items, and every item of an m3u source, go straight to the player with the whole
        // rail as the queue. Other items open the detail screen.
        if (item.kind == "live" || Session.source?.type == "m3u") {
            val q = rail.items ?: return
            Session.playQueue = q
            Session.playIndex = index
            Session.playLabel = rail.title
            startActivity(Intent(this, PlayerActivity::class.java))
        } else {
            Session.detailItem = item
            Session.detailRail = rail.items
            startActivity(Intent(this, DetailActivity::class.java))
        }
    }
}
