package com.quarinor.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

/** Grade de avatares. [onPick] recebe o índice escolhido. */
class AvatarAdapter(
    private val current: Int,
    private val onPick: (Int) -> Unit,
) : RecyclerView.Adapter<AvatarAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.avatar_cell, parent, false)
        v.zoomOnFocus(1.10f)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        // Imagem do servidor; o PNG local fica como placeholder e em caso de erro,
        // assim a grade nunca aparece em branco.
        val iv = h.image
        val loader: ImageLoader = Coil.imageLoader(iv.context)
        val request = ImageRequest.Builder(iv.context)
            .data(Avatars.url(position))
            .target(iv)
            .placeholder(Avatars.res(position))
            .error(Avatars.res(position))
            .build()
        loader.enqueue(request)
        h.itemView.alpha = 1f
        // The adapter position is used directly as the avatar index.
        h.itemView.setOnClickListener { onPick(position) }
        // Focus is posted so it runs after the cell is attached; only the current avatar's cell
        // asks for it.
        if (position == current) h.itemView.post { h.itemView.requestFocus() }
    }

    /**
     * The grid always shows the whole pool, one cell per avatar.
     */
    override fun getItemCount(): Int = Avatars.COUNT
}
