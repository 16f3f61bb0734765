package com.quarinor.player

/** Pareamento pelo celular: link completo, link curto e a imagem do QR. */
data class PairInfo(val url: String, val short: String, val qr: String)
