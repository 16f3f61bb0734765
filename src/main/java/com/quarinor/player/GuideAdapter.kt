/*
 * Binds guide rows (number, logo, name) to a RecyclerView and marks one row, chosen by index, as
 * activated. setRows replaces every row, and updateRow replaces a single row. Click and focus pass
 * the holder's current adapter position to the callbacks, not the position it had when it was
 * bound.
 */
package com.quarinor.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.load

class GuideAdapter(
    private var rows: List<GuideRow>,
    private var active: Int,
    private val onFocus: (Int) -> Unit,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<GuideAdapter.VH>() {

    fun setRows(list: List<GuideRow>) { rows = list; notifyDataSetChanged() }

    fun updateRow(pos: Int, row: GuideRow) {
        if (pos !in rows.indices) return
        // Copies the list before writing to it, so the list passed to the constructor or to
        // setRows is left unchanged.
        rows = rows.toMutableList().also { it[pos] = row }
        notifyItemChanged(pos)
    }

    /**
     * Only the old and new activated rows are redrawn. A negative index means no row is active, so
     * nothing is refreshed for it.
     */
    fun setActive(pos: Int) {
        val old = active
        active = pos
        if (old >= 0) notifyItemChanged(old)
        if (pos >= 0) notifyItemChanged(pos)
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.num)
        val logo: ImageView = v.findViewById(R.id.logo)
        val name: TextView = v.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.guide_row, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val gr = rows[position]
        h.name.text = gr.name
        h.num.text = gr.number
        h.num.visibility = if (gr.number.isEmpty()) View.GONE else View.VISIBLE
        if (gr.logo.isNotEmpty()) {
            h.logo.visibility = View.VISIBLE
            h.logo.load(gr.logo)
        } else {
            h.logo.setImageDrawable(null)
            // Without a logo, the slot keeps its space when a number is shown. When neither a logo
            // nor a number is shown, the slot collapses.
            h.logo.visibility = if (gr.number.isNotEmpty()) View.INVISIBLE else View.GONE
        }
        h.itemView.isActivated = (position == active)
        h.itemView.setOnClickListener {
            // The position is read at click time because the row may have moved since it was
            // bound. A negative position means the holder has no current position, so it is
            // ignored.
            val pos = h.bindingAdapterPosition
            if (pos >= 0) onClick(pos)
        }
        h.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val pos = h.bindingAdapterPosition
                if (pos >= 0) onFocus(pos)
            }
        }
    }
}
