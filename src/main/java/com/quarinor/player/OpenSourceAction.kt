/*
 * Opens a source. An m3u type is downloaded and parsed into categories; any other type logs in
 * through XtreamApi against the servers that loginServers returns. Both paths fill the shared
 * Session and store the source locally when needed, then clear the status and start BrowseActivity
 * with the brand text. Any failure other than cancellation ends up as a status message instead.
 */
package com.quarinor.player

import android.content.Intent
import java.util.concurrent.CancellationException

/**
 * Abre uma fonte: baixa e lê a lista M3U ou faz o login Xtream testando os DNS,
 * guarda a sessão e segue para a navegação.
 */
class OpenSourceAction(
    private val activity: MainActivity,
    private val src: Source,
    private val isNew: Boolean,
) {
    suspend fun run() {
        try {
            if (src.type == "m3u") {
                activity.setStatus("Carregando " + src.name + "...")
                val list = M3uParser.parse(Net.get(src.url, 120))
                // An empty list throws before Session is touched, so the catch below reports it
                // and the Session fields keep their previous values.
                if (list.isEmpty()) throw ApiError("nenhum canal encontrado na lista")
                Session.source = src
                Session.account = null
                Session.m3uCategories = list
                if (isNew) activity.store.upsertLocal(src)
            } else {
                val candidates = activity.loginServers(src.server)
                activity.setStatus("Conectando... testando " + candidates.size + " DNS")
                val acc = XtreamApi.login(candidates, src.username, src.password) { i, total ->
                    activity.runOnUiThread { activity.setStatus("Conectando... DNS " + i + " de " + total) }
                }
                // This is compared before src.server is overwritten. A source saved with server A
                // that answers on server B gives changed = true.
                val changed = src.server != acc.server
                src.server = acc.server
                Session.source = src
                Session.account = acc
                Session.m3uCategories = emptyList()
                // fonte local salva de novo só quando o DNS que respondeu mudou
                if (isNew || (src.origin == "local" && changed)) {
                    activity.store.upsertLocal(src)
                }
            }
            activity.setStatus("")
            Session.reset()
            activity.buildHome()
            activity.startActivity(
                Intent(
                    activity,
                    BrowseActivity::class.java,
                ).putExtra("appName", activity.brand.text.toString()),
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not shown as a connection error.
            throw e
        } catch (e: Exception) {
            activity.setStatus("Sem sinal por aqui. " + Net.friendly(e))
        }
    }
}
