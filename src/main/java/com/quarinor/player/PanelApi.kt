package com.quarinor.player

import android.content.Context
import android.os.Build
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client da API do painel (rotas sob /api/v1 na raiz de AppConfig.PANEL_URL).
 *
 * As chamadas do aparelho mandam a `key` no corpo (POST); so o status do Pix e GET.
 */
object PanelApi {

    // ---- Assinatura / monitoramento --------------------------------------

    /**
     * Registra o aparelho e devolve o estado da assinatura (= /api/v1/device).
     * Tambem manda o inventario das listas locais e os servidores delas (ate 20).
     */
    suspend fun register(store: Store): Pair<PanelData, String> {
        val sources = store.localSources()
        // Only sources with a blank pid count as local lists, while local_profiles counts every
        // source.
        val body = JSONObject()
            .put("key", store.deviceKey)
            .put("platform", "Android")
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("version", BuildConfig.VERSION_NAME)
            .put("local_lists", sources.count { it.pid.isBlank() })
            .put("local_profiles", sources.size)
            .put("servers", JSONArray().also { arr ->
                sources.map { if (it.type == "m3u") it.url else it.server }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .take(20)
                    .forEach { arr.put(it) }
            })
            .toString()

        val text = Net.postJson("${AppConfig.PANEL_URL}/api/v1/device", body)
        // The raw response is returned alongside the parsed data so the caller keeps the exact
        // text.
        return PanelData.parse(text) to text
    }

    /** Denuncia host saindo mudo (= /api/v1/report). Best-effort: nao propaga erro. */
    fun report(context: Context, item: Item, result: String) {
        // A URL that fails to parse or has no host sends nothing.
        val host = runCatching { URI(item.url).host }.getOrNull() ?: return
        val body = JSONObject()
            .put("key", Store(context.applicationContext).deviceKey)
            .put("host", host)
            .put("kind", item.kind)
            .put("title",
                if (item.kind == "episode" && item.showTitle.isNotBlank()) item.showTitle
                else item.title)
            .put("result", result)
            .toString()
        // This is fire-and-forget. The caller never waits, and runCatching swallows any network or
        // server error.
        GlobalScope.launch {
            runCatching { Net.postJson("${AppConfig.PANEL_URL}/api/v1/report", body, 10) }
        }
    }

    // ---- Catalogo servido pelo painel --------------------------------------

    /**
     * Monta o corpo de uma chamada de catalogo: a referencia da lista (playlist_id do
     * painel quando existe, senao as credenciais Xtream) + a chave + os campos extras.
     */
    suspend fun catalog(store: Store, path: String, src: Source, extra: JSONObject.() -> Unit = {}): JSONObject {
        val body = JSONObject().put("key", store.deviceKey)
        // A numeric panel id is sent as a JSON number; otherwise it goes as the original string.
        if (src.panelId.isNotBlank()) body.put("playlist_id", src.panelId.toLongOrNull() ?: src.panelId)
        else body.put("server", src.server).put("username", src.username).put("password", src.password)
        body.extra()
        val text = Net.postJson("${AppConfig.PANEL_URL}/api/v1/catalog/$path", body.toString(), 60)
        return JSONObject(text)
    }

    /** Se o catalogo pode vir do painel (lista Xtream, opcao ligada e painel configurado). */
    fun catalogEnabled(src: Source?) =
        src != null && src.type == "xtream" && Session.serverCatalog && AppConfig.panelConfigured()

    /** Carrosseis da home montados pelo painel (= /catalog/home). */
    suspend fun home(store: Store, src: Source): List<Rail> {
        val body = catalog(store, "home", src)
        val rows = (body.optJSONArray("rows") ?: JSONArray()).objects()
        return rows.mapNotNull { row ->
            val section = row.optString("section").ifEmpty { "movie" }
            val items = (row.optJSONArray("items") ?: JSONArray()).objects().map { XtreamApi.mapJson(src, section, it) }
            // Rows with no items are dropped, so the list can be shorter than rows.
            if (items.isEmpty()) null
            else Rail(row.optString("title"), "home:" + row.optString("title"), items,
                ranked = row.optBoolean("ranked"))
        }
    }

    /** Busca indexada no painel (= /catalog/search), separada por live, movie e series. */
    suspend fun search(store: Store, src: Source, q: String, limit: Int = 100): Map<String, List<Item>> {
        val body = catalog(store, "search", src) { put("q", q).put("limit", limit) }
        // All three keys are always present, and a kind missing from the response maps to an empty
        // list.
        return listOf("live", "movie", "series").associateWith { kind ->
            (body.optJSONArray(kind) ?: JSONArray()).objects().map { XtreamApi.mapJson(src, kind, it) }
        }
    }

    // ---- Assinatura / Pix --------------------------------------------------

    /** Pede ao painel os dados de pareamento do aparelho (= /api/v1/pair). */
    suspend fun pair(store: Store): PairInfo {
        val text = Net.postJson("${AppConfig.PANEL_URL}/api/v1/pair",
            JSONObject().put("key", store.deviceKey).toString())
        val j = JSONObject(text)
        return PairInfo(j.optString("url"), j.optString("short"), j.optString("qr"))
    }

    /** Gera uma cobranca Pix (= /api/v1/pix). */
    suspend fun pix(store: Store): PixCharge {
        val text = Net.postJson("${AppConfig.PANEL_URL}/api/v1/pix",
            JSONObject().put("key", store.deviceKey).toString())
        val j = JSONObject(text)
        // A missing payment_id becomes 0 and a missing amount becomes NaN.
        return PixCharge(
            paymentId = j.optInt("payment_id"),
            amount = j.optDouble("amount"),
            qr = j.optString("qr"),
            qrBase64 = j.optString("qr_base64"),
            status = j.optString("status", "pending"),
        )
    }

    /** Consulta o status de um pagamento Pix. */
    suspend fun pixStatus(store: Store, id: Int): String {
        // a chave vai na query string, por isso o encode
        val key = URLEncoder.encode(store.deviceKey, "UTF-8")
        val text = Net.get("${AppConfig.PANEL_URL}/api/v1/pix/$id?key=$key")
        // A missing status yields an empty string here, unlike pix, which defaults to pending.
        return JSONObject(text).optString("status", "")
    }
}
