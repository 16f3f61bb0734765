/*
 * Binds each Profile to a card_profile view, showing either a loaded avatar image or its glyph
 * text, and routes tap and long press to that profile's own callbacks. In managing mode, editable
 * profiles get the dim overlay and edit marker.
 */
package com.quarinor.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import coil.load

class ProfileAdapter(
    private val items: List<Profile>,
    /** Modo gerenciar: perfis editáveis ficam escurecidos e mostram o lápis. */
    private val managing: Boolean = false,
) : RecyclerView.Adapter<ProfileAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.image)
        val glyph: TextView = v.findViewById(R.id.glyph)
        val dim: View = v.findViewById(R.id.dim)
        val edit: View = v.findViewById(R.id.edit)
        val name: TextView = v.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.card_profile, parent, false)
        v.zoomOnFocus(1.08f) // ao focar, o avatar cresce um pouquinho
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val p = items[position]
        // A negative avatar, such as the default -1, hides the image and shows the glyph instead.
        val hasAvatar = p.avatar >= 0
        h.image.isVisible = hasAvatar
        if (hasAvatar) h.image.load(Avatars.url(p.avatar)) {
            placeholder(Avatars.res(p.avatar))
            error(Avatars.res(p.avatar))
        }
        h.glyph.isVisible = !hasAvatar
        h.glyph.text = p.glyph
        // Gerenciar: escurece e põe o lápis só onde dá pra editar.
        val editing = managing && p.editable
        // Both are set on every bind because holders are reused; otherwise a recycled card could
        // keep another profile's overlay.
        h.dim.isVisible = editing
        h.edit.isVisible = editing
        h.name.text = p.name
        h.itemView.setOnClickListener { p.onClick() }
        // Without onLongClick this returns false, so the long press is not consumed.
        h.itemView.setOnLongClickListener { p.onLongClick?.invoke() ?: false }
    }
}
