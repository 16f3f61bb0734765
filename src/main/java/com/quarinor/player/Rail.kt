package com.quarinor.player

/**
 * Uma prateleira da Home. Enquanto os itens não chegam, ela é mostrada com
 * skeletons e o conteúdo entra depois.
 */
class Rail(
    val title: String,
    /** Chave estável da prateleira; nunca muda. */
    val id: String,
    var items: List<Item>? = null,
    var loading: Boolean = false,
    var failed: Boolean = false,
    /** A fila é um ranking — o card ganha o número. */
    val ranked: Boolean = false,
    /** Prateleira feita do histórico do usuário. */
    val personal: Boolean = false,
)
