package com.quarinor.player

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/** Generic rail of cards (poster / episode / live tile), lazy-loads logos. */
class CardAdapter(
    private val items: List<Item>,
    private val onFocus: (Item, Int) -> Unit,
    private val onClick: (Item, Int) -> Unit,
    private val ranked: Boolean = false,
    private val gridMode: Boolean = false,   // griglia: aggiunge spazio sotto ogni card
) : RecyclerView.Adapter<CardAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView? = v.findViewById(R.id.image)
        val caption: TextView? = v.findViewById(R.id.caption)
        val fallback: TextView? = v.findViewById(R.id.fallback)
        val rank: TextView? = v.findViewById(R.id.rank)
        val progressTrack: View? = v.findViewById(R.id.progressTrack)
        val progressFill: View? = v.findViewById(R.id.progressFill)
        val progressRest: View? = v.findViewById(R.id.progressRest)
    }

    /**
     * Only plain kinds use "ranked"; episode, live, more, locked and placeholder keep their own
     * type even in a ranked rail.
     */
    override fun getItemViewType(position: Int): Int {
        val k = items[position].kind
        if (k == "episode") return 2
        if (k == "live") return 1
        // "more" = card-tile "vedi tutto" con il layout della riga (live o poster).
        if (k == "more") return if (items[position].meta == "live") 5 else 4
        if (k == "locked") return 6
        if (k == "placeholder") return 0
        return if (ranked) 3 else 0
    }

    /**
     * Type 0 and any unknown type fall back to the poster layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH {
        val layout = when (vt) {
            1 -> R.layout.card_live
            2 -> R.layout.card_episode
            3 -> R.layout.card_rank
            4 -> R.layout.card_more_poster
            5 -> R.layout.card_more_live
            6 -> R.layout.card_locked
            else -> R.layout.card_poster
        }
        // Inflating against the parent without attaching gives the view layout params, so the grid
        // margin cast below has something to set.
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // Spazio tra le righe: margine di 16dp in modalità griglia.
        if (gridMode) {
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin =
                (16 * parent.resources.displayMetrics.density).toInt()
        }
        v.zoomOnFocus()
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = items[position]
        // Only the rank layout has this view. Two-digit ranks get a smaller size: position 9 shows
        // "10" at 84sp, position 8 shows "9" at 112sp.
        h.rank?.let {
            val n = position + 1
            it.text = "$n"
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (n >= 10) 84f else 112f)
        }
        if (item.kind == "more" || item.kind == "locked") {
            // Card-tile semplice (niente immagine): vedi tutto, o lucchetto contenuto.
            if (item.kind == "more") {
                h.fallback?.text = item.description   // "vedi tutto"
            }
            // The position is read when clicked, not when bound, so it follows later moves. It can
            // be RecyclerView.NO_POSITION while the holder is being removed.
            h.itemView.setOnClickListener { onClick(item, h.bindingAdapterPosition) }
            // Clearing first stops zoomOnFocus from chaining the previous bind's listener, so
            // recycled holders never stack callbacks.
            h.itemView.onFocusChangeListener = null
            h.itemView.zoomOnFocus()
            val zoom = h.itemView.onFocusChangeListener
            h.itemView.setOnFocusChangeListener { v, focused ->
                zoom?.onFocusChange(v, focused)
                if (focused) onFocus(item, h.bindingAdapterPosition)
            }
            // These tiles skip caption, progress and logo binding.
            return
        }
        h.caption?.text = cardTitle(item)
        h.fallback?.text = cardTitle(item)
        // Segnalibro "Continua a guardare": barra di avanzamento.
        h.progressTrack?.let { track ->
            val p = item.progress.coerceIn(0, 100)
            // Weights add up to 100. For example, progress 1 gives fill 3 and rest 97, and
            // progress 60 gives 60 and 40.
            track.visibility = if (p > 0) View.VISIBLE else View.GONE
            if (p > 0) {
                val fw = p.coerceAtLeast(3)   // un filo visibile anche ad inizio visione
                setWeight(h.progressFill, fw.toFloat())
                setWeight(h.progressRest, (100 - fw).toFloat())
            }
        }
        // Card senza immagine (live / normali)
        h.fallback?.setTextColor(
            if (item.kind == "placeholder") 0xFF6E6E7A.toInt() else 0xFFE8E8EE.toInt()
        )
        // Only plain poster cards without an id get a block background
        // (skeleton block for empty placeholders).
        if (h.itemView.id == View.NO_ID && getItemViewType(position) == 0) {
            // The background is set on every bind that reaches here, so a recycled view never
            // keeps a stale skeleton.
            h.itemView.setBackgroundResource(
                if (item.kind == "placeholder" && item.title.isEmpty()) R.drawable.sk_block
                else R.drawable.card_bg
            )
        }

        h.image?.let { image ->
            if (item.logo.isNotEmpty()) {
                // This resets visibility before every load, because an earlier failed load on a
                // recycled view may have left it hidden.
                image.visibility = View.VISIBLE
                val loader = Coil.imageLoader(image.context)
                val req = ImageRequest.Builder(image.context)
                    .data(item.logo).target(image).crossfade(true)
                    .listener(object : ImageRequest.Listener {
                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            // Don't leave a grey block behind when the logo is missing.
                            image.visibility = View.INVISIBLE
                        }
                        override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                        override fun onStart(request: ImageRequest) {}
                        override fun onCancel(request: ImageRequest) {}
                    })
                    .build()
                loader.enqueue(req)
            } else {
                // Cancelling the pending load and clearing the drawable keeps a recycled view from
                // showing the previous item's logo.
                image.dispose()
                image.setImageDrawable(null)
                // Without a logo live tiles keep the image visible, other cards hide it.
                image.visibility = if (item.kind == "live") View.VISIBLE else View.INVISIBLE
            }
        }
        // This is the same reset-and-chain order as the tile branch above.
        h.itemView.setOnClickListener { onClick(item, h.bindingAdapterPosition) }
        // Zoom on focus: reset, reapply the zoomer, then chain our focus callback after it.
        h.itemView.onFocusChangeListener = null
        h.itemView.zoomOnFocus()
        val zoom = h.itemView.onFocusChangeListener
        h.itemView.setOnFocusChangeListener { v, focused ->
            zoom?.onFocusChange(v, focused)
            if (focused) onFocus(item, h.bindingAdapterPosition)
        }
    }
}
