package com.quarinor.player

/** Dados da conta do servidor IPTV. */
data class Account(
    val server: String,
    val status: String,
    val expires: String,
    val maxConnections: String,
    /** Formatos de saída permitidos pelo servidor. */
    val formats: List<String> = emptyList(),
    /** Expiração em unix time. */
    val expUnix: Long = 0,
)
