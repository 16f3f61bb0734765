package com.quarinor.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/** Scala la card leggermente sul focus (10-foot UI), concatenando il listener precedente. */
fun View.zoomOnFocus(scale: Float = 1.08f) {
    val prev = onFocusChangeListener
    setOnFocusChangeListener { v, has ->
        v.animate().scaleX(if (has) scale else 1f).scaleY(if (has) scale else 1f)
            .setDuration(140).start()
        // Raising the focused card lets its scaled bounds draw over its neighbours instead of
        // under them.
        v.translationZ = if (has) 8f else 0f
        prev?.onFocusChange(v, has)
    }
}

/** Risale la catena dei Context fino all'Activity, se presente. */
fun Context.findActivity(): Activity? {
    var ctx = this
    // Returns null when the wrapper chain ends without reaching an Activity.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/** Imposta il peso di un View dentro un LinearLayout (il segnalibro di avanzamento). */
fun setWeight(v: View?, w: Float) {
    // Does nothing for a null view or params that aren't from a LinearLayout. Reassigning the
    // params triggers a new layout.
    val lp = v?.layoutParams as? LinearLayout.LayoutParams ?: return
    lp.weight = w
    v.layoutParams = lp
}

/** Titolo card: per gli episodi «Serie • meta»; altrove il titolo. */
fun cardTitle(item: Item): String =
    if (item.kind == "episode" && item.showTitle.isNotEmpty())
        "${item.showTitle}  \u2022  ${item.meta}" else item.title

/** Scorre la fila in modo morbido fino a position, allineandola all'inizio. */
fun RecyclerView.scrollRailToTop(position: Int) {
    val lm = layoutManager as? LinearLayoutManager ?: return
    val scroller = object : LinearSmoothScroller(context) {
        // Only vertical snapping changes, so a horizontal rail keeps the default snap.
        override fun getVerticalSnapPreference() = SNAP_TO_START
        // A long jump never animates for more than 220 ms, however many pixels it covers.
        override fun calculateTimeForScrolling(dx: Int) =
            super.calculateTimeForScrolling(dx).coerceAtMost(220)
    }
    scroller.targetPosition = position
    lm.startSmoothScroll(scroller)
}

/**
 * Mette il fuoco su una card della fila, portandola in vista. Se il ViewHolder
 * non è ancora pronto dopo il primo post, riprova una seconda volta.
 */
fun RecyclerView.focusPosition(pos: Int) {
    val count = adapter?.itemCount ?: 0
    if (count == 0) return
    // Out-of-range positions are clamped: pos 12 with 5 items focuses index 4.
    val target = pos.coerceIn(0, count - 1)
    scrollToPosition(target)
    // Waits one frame so the holder exists after the jump. It retries once, and if the holder is
    // still missing no focus change happens.
    post {
        val vh = findViewHolderForAdapterPosition(target)
        if (vh != null) {
            vh.itemView.requestFocus()
        } else {
            post { findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
        }
    }
}
