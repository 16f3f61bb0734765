package com.quarinor.player

/** Perfil da vitrine: avatar (imagem) ou emoji, com ações de toque e toque longo. */
class Profile(
    val name: String,
    val avatar: Int = -1,
    val glyph: String = "",
    /** Item personalizável: mostra o botão editar no modo gerenciar. */
    val editable: Boolean = false,
    val onClick: () -> Unit,
    val onLongClick: (() -> Boolean)? = null,
)
