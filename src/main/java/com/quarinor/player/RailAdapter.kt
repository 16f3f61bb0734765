package com.quarinor.player

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Cada prateleira carrega a própria linha de posters; todas compartilham um pool de
 * views para o scroll vertical continuar leve mesmo com muitas prateleiras abertas.
 */
class RailAdapter(
    private val rails: List<Rail>,
    /**
     * Uma prateleira ficou na vista sem itens: a Home a enche a partir daqui. O adapter não sabe
     * buscar dados — só avisa quando precisa.
     */
    private val onNeedLoad: (railIndex: Int) -> Unit,
    private val onFocus: (railIndex: Int, item: Item, positionInRail: Int) -> Unit,
    private val onClick: (railIndex: Int, item: Item, positionInRail: Int) -> Unit,
    /** Card "Ver mais" de uma prateleira. */
    private val onMore: ((railIndex: Int) -> Unit)? = null,
    /** O card "controle dos pais" foi desbloqueado pelo PIN. */
    private val onUnlocked: ((railIndex: Int) -> Unit)? = null,
) : RecyclerView.Adapter<RailAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.railTitle)
        val list: RecyclerView = v.findViewById(R.id.railList)
        var boundAt = -1
    }

    // Pool de views compartilhado entre as prateleiras, com limite por tipo de card.
    private val pool = RecyclerView.RecycledViewPool().apply {
        // The pool is shared by every rail, so these limits count across all rails together.
        setMaxRecycledViews(0, 30)
        setMaxRecycledViews(1, 30)
        setMaxRecycledViews(2, 20)
        setMaxRecycledViews(3, 20)
        setMaxRecycledViews(4, 10)
        setMaxRecycledViews(5, 10)
        setMaxRecycledViews(6, 4)
    }

    /** O scroll horizontal de cada prateleira sobrevive à reciclagem. */
    private val scrollState = HashMap<Int, Parcelable?>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.rail, parent, false)
        return VH(v).also {
            it.list.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
            it.list.setRecycledViewPool(pool)
            it.list.itemAnimator = null
        }
    }

    override fun getItemCount() = rails.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val rail = rails[position]
        // A rail rebound in place keeps where it was scrolled to, not the state saved when it was
        // last recycled.
        if (h.boundAt == position) scrollState[position] = h.list.layoutManager?.onSaveInstanceState()
        h.boundAt = position
        h.title.text = rail.title

        // Controle dos pais: a prateleira bloqueada mostra só um card; OK abre o PIN.
        if (Parental.locked(rail.title)) {
            h.list.swapCards(
                CardAdapter(
                    listOf(
                        Item(
                            kind = "locked",
                            title = "🔒 Controle dos pais — OK para desbloquear",
                        )
                    ),
                    { item, pos ->
                        h.bindingAdapterPosition.takeIf { it >= 0 }?.let { onFocus(it, item, pos) }
                    },
                    { _, _ ->
                        // Sem Activity não há onde perguntar o PIN.
                        val activity = (h.itemView.context.findActivity() ?: return@CardAdapter)
                        Parental.ask(activity) {
                            // Read when the PIN succeeds rather than when OK was pressed, because
                            // rails may have moved in the meantime.
                            val pos = h.bindingAdapterPosition
                            // Rebinds every rail, not just this one, so each runs the lock check
                            // again.
                            notifyItemRangeChanged(0, itemCount)
                            onUnlocked?.invoke(pos)
                        }
                    },
                )
            )
            return
        }

        val items = rail.items ?: run {
            // Skipped while loading, so rebinding does not fire duplicate loads. A failed rail,
            // with items still null and not loading, asks again each time it is bound.
            if (!rail.loading) onNeedLoad(position)
            List(6) { // esqueleto enquanto a prateleira carrega
                Item(kind = "placeholder", title = if (rail.failed) "Sem sinal nesta categoria agora" else "")
            }
        }
        // Null means not loaded yet. Empty means loaded with nothing, which shows a single message
        // card.
        var contents = items.ifEmpty {
            listOf(Item(kind = "placeholder", title = "Nada por aqui ainda"))
        }
        // Prateleiras longas (fora do ranking) mostram só os primeiros cards e um "Ver mais".
        if (onMore != null && !rail.ranked && items.size > MAX_CARDS) {
            val live = items.first().kind == "live"
            contents = items.take(MAX_CARDS) + Item(
                "more", "Ver mais", "", "",
                "${items.size} ${if (live) "canais" else "títulos"}",
                "", "", if (live) "live" else "poster",
            )
        }

        h.list.swapCards(
            CardAdapter(contents, { item, pos ->
                h.bindingAdapterPosition.takeIf { it >= 0 }?.let { onFocus(it, item, pos) }
            },
                { item, pos ->
                    val railIndex = h.bindingAdapterPosition
                    // Skeleton cards and unbound holders ignore clicks.
                    if (railIndex < 0 || item.kind == "placeholder") return@CardAdapter
                    if (item.kind == "more") onMore?.invoke(railIndex) else onClick(railIndex, item, pos)
                }, ranked = rail.ranked)
        )
        // A posição horizontal salva da prateleira é restaurada.
        scrollState[position]?.let { h.list.layoutManager?.onRestoreInstanceState(it) }
    }

    /**
     * Troca o adapter da fila sem perder o foco: se a lista tinha foco, ela o segura
     * durante a troca e depois o devolve ao card na mesma posição.
     */
    private fun RecyclerView.swapCards(next: CardAdapter) {
        val keepPosition = if (hasFocus()) {
            focusedChild?.let { getChildAdapterPosition(it) }?.takeIf { it >= 0 } ?: 0
        } else -1
        if (keepPosition >= 0) {
            // The list takes focus itself before its children are replaced, so focus does not jump
            // to another rail during the swap.
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS // a própria lista segura o foco
            isFocusable = true
            requestFocus() // e não o perde no meio da troca
        }
        adapter = next
        if (keepPosition < 0) return
        // Posted because the new cards are only laid out after this pass.
        post { restoreFocus(keepPosition, next) }
    }

    private fun RecyclerView.restoreFocus(position: Int, next: CardAdapter) {
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        if (isFocused) {
            // With keepPosition 10 and a new adapter of 6 cards, card 5 gets focus. An empty
            // adapter gives 0.
            val at = position.coerceIn(0, (next.itemCount - 1).coerceAtLeast(0))
            (findViewHolderForAdapterPosition(at)?.itemView ?: getChildAt(0))?.requestFocus()
        }
        // Se o foco saiu da lista, ela volta a não ser focável.
        if (!isFocused) isFocusable = false
    }

    override fun onViewRecycled(h: VH) {
        val p = h.bindingAdapterPosition
        // Saved by adapter position. Holders without a position (-1) are not saved.
        if (p >= 0) scrollState[p] = h.list.layoutManager?.onSaveInstanceState()
        h.boundAt = -1
        super.onViewRecycled(h)
    }

    companion object {
        /** Limite de cards numa prateleira da Home antes do "Ver mais". */
        const val MAX_CARDS = 25
    }
}
