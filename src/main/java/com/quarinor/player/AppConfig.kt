package com.quarinor.player

import android.os.Build

/**
 * Configuração do app.
 */
object AppConfig {
    /**
     * Endereço do painel, sem barra no final.
     * Ex.: "https://painel.example"
     *
     * Sob Robolectric (testes de unidade na JVM) fica vazio.
     */
    var PANEL_URL: String =
        if (Build.FINGERPRINT == "robolectric") "" else BuildConfig.PANEL_URL.trimEnd('/')

    /** Endereços alternativos do servidor. */
    val FALLBACK_DNS: List<String> = emptyList<String>()

    /** User-Agent enviado nas requisições. */
    val USER_AGENT: String = "Mozilla/5.0 (Linux; Android) IPTV-Player/${BuildConfig.VERSION_NAME}"

    /** true se o endereço do painel já foi configurado. */
    fun panelConfigured(): Boolean {
        // False while the URL is blank, as under Robolectric, or still contains "seudominio".
        return PANEL_URL.isNotBlank() && !PANEL_URL.contains("seudominio")
    }
}
