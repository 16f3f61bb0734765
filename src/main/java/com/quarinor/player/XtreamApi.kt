/*
 * Builds player_api.php request URLs from a server and credentials, calls them through Net, and
 * turns the JSON replies into Account, Category, Item, EpgEntry, VodInfo and SeriesDetail values.
 * login tries each server in turn and returns the first one whose user_info reports auth; every
 * other call takes a Source that carries server, username and password. Full stream lists are read
 * token by token with JsonReader through readFields and mapItem, while the smaller replies are
 * parsed as whole JSONObject trees, and mapJson feeds such a tree into the same mapItem path. Text
 * fields pass through clean, so a missing value and the literal "null" both end up as an empty
 * string.
 */
package com.quarinor.player

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// ============================================================
//  XTREAM — player_api
// ============================================================
object XtreamApi {

    /**
     * Encodes values in UTF-8 so that characters such as & or spaces in a username or password
     * cannot break the query string.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Both overloads give the same base URL with the credentials in the query; callers append
     * their own &action=... to it.
     */
    private fun api(server: String, user: String, pass: String) =
        "${server.trimEnd(*charArrayOf())}/player_api.php?username=${enc(user)}&password=${enc(pass)}"
    private fun api(src: Source) = api(src.server, src.username, src.password)

    /**
     * onTry gets the 1-based attempt number and the server count before each attempt, e.g. (2, 3)
     * on the second of three servers.
     */
    suspend fun login(
        servers: List<String>, user: String, pass: String,
        onTry: (Int, Int) -> Unit = { _, _ -> }
    ): Account {
        // An empty list fails here with its own message instead of reaching the final throw with
        // zero servers tested.
        if (servers.isEmpty()) throw ApiError("nenhum DNS configurado")
        var authFail = 0
        // Servers are tried in list order, and the first accepted one returns from login at once,
        // so the rest are never contacted.
        servers.forEachIndexed { i, srv ->
            onTry(i + 1, servers.size)
            try {
                // A reply that is not a JSON object throws JSONException, which the final catch
                // swallows before moving on to the next server.
                val json = JSONObject(Net.get(api(srv, user, pass), 12))
                authFail++
                val ui = json.optJSONObject("user_info") ?: return@forEachIndexed
                val a = ui.optString("auth")
                if (a != "1" && a != "true") return@forEachIndexed
                val base = srv.trimEnd(*charArrayOf())
                return Account(
                    server = base,
                    status = ui.optString("status").let { if (it == "null") null else it } ?: "",
                    expires = unixToBr(ui.optString("exp_date")),
                    expUnix = ui.optString("exp_date").toLongOrNull() ?: 0L,
                    maxConnections = ui.optString("max_connections").let { if (it == "null") null else it } ?: "",
                    formats = ui.optJSONArray("allowed_output_formats")?.let { arr ->
                        (0 until arr.length()).map { arr.optString(it).lowercase() }.filter { it.isNotBlank() }
                    } ?: emptyList()
                )
            } catch (e: HttpError) {
                // Only 401 and 403 count as credential failures; any other HTTP code just moves
                // on.
                if (e.code == 401 || e.code == 403) authFail++
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine stops instead of being
                // swallowed by the catch-all below and trying the next server.
                throw e
            } catch (_: Exception) { /* offline/timeout → próximo DNS */ }
        }
        // authFail picks which message the caller sees once every server has been tried without
        // success.
        throw ApiError(
            if (authFail > 0) "usuário ou senha inválidos"
            else "nenhum DNS respondeu (${servers.size} testado(s))"
        )
    }

    /**
     * The input is in seconds and is multiplied by 1000 for Date; it is formatted in UTC so the
     * day does not shift with the device time zone, and non-numeric, zero or negative input gives
     * "".
     */
    private fun unixToBr(v: String): String {
        val n = v.toLongOrNull() ?: return ""
        if (n <= 0) return ""
        return SimpleDateFormat("dd/MM/yyyy", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(n * 1000))
    }

    /**
     * optString returns "null" for JSON null, so both a Kotlin null and that literal collapse to
     * "".
     */
    private fun clean(s: String?) = if (s == null || s == "null") "" else s

    suspend fun categories(src: Source, section: String): List<Category> {
        // Only "live" and "movie" have their own actions; any other section value, including a
        // typo, asks for series categories.
        val action = when (section) { "live" -> "get_live_categories"; "movie" -> "get_vod_categories"; else -> "get_series_categories" }
        val json = Net.get(api(src) + "&action=" + action)
        return JSONArray(json).objects().map {
            Category(it.optString("category_id"), clean(it.optString("category_name")))
        }
    }

    /**
     * Empty, "0" and "0.0" all count as having no rating and give "".
     */
    private fun rating(v: String?): String = clean(v).let { if (it.isEmpty() || it == "0" || it == "0.0") "" else "" + it }

    /**
     * Unparsable ratings or ratings outside 0..10 fall back to 0: "7.5" gives 7.5f, while "12" and
     * "abc" give 0f.
     */
    private fun score(v: String?): Float = clean(v).toFloatOrNull()?.takeIf { it in 0f..10f } ?: 0f

    /**
     * Handles fields that arrive either as an array or as a string by taking the first element of
     * an array; a null receiver, a missing key or any other type gives "".
     */
    private fun JSONObject?.firstOf(key: String): String = when (val v = this?.opt(key)) {
        is JSONArray -> clean(v.optString(0))
        is String -> clean(v)
        else -> ""
    }

    suspend fun items(src: Source, section: String, catId: String?, catName: String = ""): List<Item> {
        val action = when (section) { "live" -> "get_live_streams"; "movie" -> "get_vod_streams"; else -> "get_series" }
        // Monta o Item ao ler, sem acumular os JSONObject crus de toda a lista.
        val liveExt = liveExt()
        // A null catId leaves out category_id, so the whole section is requested; the reply is
        // streamed with a 120-second timeout.
        val cat = if (catId == null) "" else "&category_id=${enc(catId)}"
        return Net.stream(api(src) + "&action=$action" + cat, timeoutSec = 120) { reader ->
            val out = ArrayList<Item>()
            val jr = JsonReader(reader).apply { isLenient = true }
            // A top-level value that is not an array, such as an error object, is skipped and an
            // empty list is returned.
            if (jr.peek() != JsonToken.BEGIN_ARRAY) { jr.skipValue(); return@stream out }
            jr.beginArray()
            while (jr.hasNext()) {
                // Array elements that are not objects are skipped, so one bad entry does not abort
                // the whole list.
                if (jr.peek() != JsonToken.BEGIN_OBJECT) { jr.skipValue(); continue }
                out.add(mapItem(src, section, readFields(jr), catName, liveExt))
            }
            jr.endArray()
            out.also { it.trimToSize() }   // devolve a sobra do buffer
        }
    }

    // Extensão dos streams ao vivo, conforme os formatos permitidos da conta.
    private fun liveExt(): String {
        // Reads the allowed formats from Session.account; with no account the list is empty.
        val formats = Session.account?.formats ?: emptyList()
        return when {
            formats.isEmpty() || "" in formats -> ""
            "" in formats -> ""
            else -> ""
        }
    }

    /**
     * Keys that readFields keeps and mapJson copies. Any field that mapItem reads has to be listed
     * here, or it will always be absent from the map.
     */
    private val wanted = setOf(
        "name", "stream_icon", "stream_id", "container_extension", "year", "rating", "added",
        "cover", "plot", "genre", "releaseDate", "release_date", "backdrop_path", "series_id", "last_modified", "adult", "category_id"
    )

    /**
     * Any value other than null, "", "0" or "false" counts as set, so "1", "true" and "yes" all
     * mark an item as adult.
     */
    private fun flag(v: String?) = v != null && v != "" && v != "0" && v != "false"

    /** Lê só os campos que a app usa; os demais são pulados. */
    private fun readFields(jr: JsonReader): Map<String, String> {
        val m = HashMap<String, String>(16)
        // The reader must sit on BEGIN_OBJECT; after endObject it is left on the next array
        // element, which is what the loop in items relies on.
        jr.beginObject()
        while (jr.hasNext()) {
            val k = jr.nextName()
            if (k !in wanted) { jr.skipValue(); continue }
            // Strings and numbers are stored as text, booleans as "true"/"false", and arrays are
            // reduced to one string; JSON null and nested objects are skipped, so their key stays
            // absent.
            when (jr.peek()) {
                JsonToken.STRING, JsonToken.NUMBER -> m[k] = clean(jr.nextString())
                JsonToken.BOOLEAN -> m[k] = jr.nextBoolean().toString()
                JsonToken.BEGIN_ARRAY -> {
                    jr.beginArray(); var v = ""
                    while (jr.hasNext()) {
                        // Keeps the first string element and skips everything else, so ["Drama",
                        // "Action"] gives "Drama" and a leading number is passed over.
                        if (v.isEmpty() && jr.peek() == JsonToken.STRING) v = clean(jr.nextString())
                        else jr.skipValue()
                    }
                    jr.endArray(); m[k] = v
                }
                else -> jr.skipValue()
            }
        }
        jr.endObject()
        return m
    }

    /**
     * Missing fields become "" through the ?: fallbacks. meta holds the category name for live
     * items, year and rating for movies, and year, genre and rating for series; series items get
     * no url here.
     */
    fun mapItem(src: Source, section: String, f: Map<String, String>, catName: String = "", liveExt: String = liveExt()): Item {
        val b = src.server.trimEnd(*charArrayOf())
        return when (section) {
            "live" -> Item("live", title = f["name"] ?: "", logo = f["stream_icon"] ?: "",
                url = "$b/live/${src.username}/${src.password}/${f["stream_id"] ?: ""}.$liveExt",
                streamId = f["stream_id"] ?: "", meta = catName, adult = flag(f["adult"]), catId = f["category_id"] ?: "")
            "movie" -> {
                // For example, stream_id "42" with container_extension "mkv" gives a URL ending in
                // /movie/<username>/<password>/42.mkv.
                val ext = f["container_extension"] ?: ""
                Item("movie", title = f["name"] ?: "", logo = f["stream_icon"] ?: "",
                    url = "$b/movie/${src.username}/${src.password}/${f["stream_id"] ?: ""}.$ext",
                    streamId = f["stream_id"] ?: "",
                    meta = joinMeta(f["year"] ?: "", rating(f["rating"])),
                    score = score(f["rating"]), added = f["added"]?.toLongOrNull() ?: 0L,
                    adult = flag(f["adult"]), catId = f["category_id"] ?: "")
            }
            else -> Item("series", title = f["name"] ?: "", logo = f["cover"] ?: "",
                description = f["plot"] ?: "", seriesId = f["series_id"] ?: "",
                meta = joinMeta(((f["releaseDate"] ?: "") + (f["release_date"] ?: "")).take(4),
                    f["genre"] ?: "", rating(f["rating"])),
                backdrop = f["backdrop_path"] ?: "",
                score = score(f["rating"]), added = f["last_modified"]?.toLongOrNull() ?: 0L,
                adult = flag(f["adult"]), catId = f["category_id"] ?: "")
        }
    }

    fun mapJson(src: Source, section: String, o: JSONObject, catName: String = ""): Item {
        // Builds the same string map that readFields builds, so whole-tree replies map the same
        // way as streamed ones. Booleans become "1"/"0" here instead of "true"/"false", and flag
        // treats both forms alike.
        val f = HashMap<String, String>(16)
        for (k in wanted) {
            // Absent keys and JSON null are skipped, just as readFields leaves them out of the
            // map.
            if (!o.has(k) || o.isNull(k)) continue
            val v = o.opt(k)
            f[k] = when (v) {
                is JSONArray -> clean(v.optString(0))
                is Boolean -> if (v) "1" else "0"
                else -> clean(v?.toString())
            }
        }
        return mapItem(src, section, f, catName)
    }

    /** EPG curto (Xtream): action=get_short_epg&stream_id=ID&limit=2. O título vem em Base64.
     *  Devolve até 2 entries; vazia se não houver listagem. */
    suspend fun shortEpg(src: Source, streamId: String): List<EpgEntry> {
        // Asks for at most two listings with a 10-second timeout; a reply that is not a JSON
        // object throws.
        val json = Net.get(api(src) + "&action=get_short_epg&stream_id=${enc(streamId)}&limit=2", timeoutSec = 10)
        val arr = JSONObject(json).optJSONArray("epg_listings") ?: return emptyList()
        return arr.objects().take(2).map {
            EpgEntry(
                title = decodeB64(clean(it.optString("title"))),
                start = it.optString("start_timestamp").fmtHM(),
                end = clean(it.optString("stop_timestamp")).ifEmpty { it.optString("end_timestamp") }.fmtHM()
            )
        }
    }

    /**
     * Text that is not valid Base64 is returned unchanged rather than making the call fail.
     */
    private fun decodeB64(v: String): String = try { Base64.decode(v, Base64.DEFAULT).toString(Charsets.UTF_8).trim() } catch (_: Exception) { v }

    private fun String.fmtHM(): String = clean(this).toLongOrNull()?.let { if (it <= 0) "" else SimpleDateFormat("", Locale.US).format(Date(it * 1000)) } ?: ""

    /** Detalhes do filme (get_vod_info): sinopse + fanart + ano/gênero/elenco. */
    suspend fun vodInfo(src: Source, streamId: String): VodInfo {
        val json = Net.get(api(src) + "&action=get_vod_info&vod_id=" + enc(streamId), timeoutSec = 20)
        // A reply without an info object gives a VodInfo whose four text fields are empty.
        val i = JSONObject(json).optJSONObject("info")
            ?: return VodInfo("", "", "", "")
        val extra = listOfNotNull(clean(i.optString("director")).takeIf { it.isNotEmpty() }?.let { "" + it },
            clean(i.optString("cast")).takeIf { it.isNotEmpty() }?.let { "Elenco: $it" }).joinToString("     ")
        // plot is used first, with description as the fallback.
        val synopsis = clean(i.optString("plot")).ifEmpty { clean(i.optString("description")) }
        val subtitle = joinMeta((clean(i.optString("releasedate")) + clean(i.optString("release_date"))).take(4),
            clean(i.optString("genre")), durationText(i), rating(i.optString("rating")))
        val duration = durationText(i)
        val ratingText = rating(i.optString("rating"))
        // castText falls back to actors, while extra above uses only cast.
        val castText = clean(i.optString("cast")).ifEmpty { clean(i.optString("actors")) }
        val directorText = clean(i.optString("director"))
        return VodInfo(synopsis, subtitle, i.firstOf("backdrop_path"), extra,
            (clean(i.optString("releasedate")) + clean(i.optString("release_date"))).take(4),
            duration, ratingText, castText, clean(i.optString("genre")), directorText)
    }

    /** Duração legível: segundos (`duration_secs`, ou "h:m:s"/"m:s" em `duration`) → minutos arredondados;
     *  sem duração numérica → o texto como vem (até 12 caracteres). */
    fun durationText(i: JSONObject?): String {
        if (i == null) return ""
        // A positive duration_secs wins; otherwise duration is parsed as h:m:s or m:s, and a
        // single non-numeric part leaves secs at 0.
        var secs = clean(i.optString("duration_secs")).toIntOrNull() ?: 0
        val d = clean(i.optString("duration"))
        if (secs <= 0) {
            val p = d.split(":").map { it.toIntOrNull() }
            if (p.size == 3 && p.all { it != null }) secs = p[0]!! * 3600 + p[1]!! * 60 + p[2]!!
            else if (p.size == 2 && p.all { it != null }) secs = p[0]!! * 60 + p[1]!!
        }
        // With no usable seconds, the raw duration text is returned, cut to 12 characters.
        if (secs <= 0) return d.take(12)
        // Adding 30 before dividing rounds to the nearest minute: "1:45:30" is 6330 s, and (6330 +
        // 30) / 60 gives 106; 89 s gives 1 and 90 s gives 2.
        val m = (secs + 30) / 60; return if (m >= 60) "${m / 60}" + "" + (m % 60).toString().padStart(2, '0') + "min" else "${m}min"
    }

    suspend fun series(src: Source, seriesId: String, cover: String = "", showTitle: String = ""): SeriesDetail {
        val json = Net.get(api(src) + "&action=get_series_info&series_id=" + enc(seriesId))
        val root = JSONObject(json)
        val b = src.server.trimEnd(*charArrayOf())
        val bySeason = mutableListOf<Pair<Int, List<JSONObject>>>()
        // episodes can be an object keyed by season number or an array of episode arrays; any
        // other shape leaves no seasons.
        when (val eps = root.opt("episodes")) {
            is JSONObject -> {
                val it = eps.keys()
                while (it.hasNext()) {
                    // A season key that is not numeric becomes season 0.
                    val k = it.next(); val n = k.toIntOrNull() ?: 0
                    bySeason.add(n to (eps.optJSONArray(k)?.objects() ?: emptyList()))
                }
            }
            is JSONArray -> for (i in 0 until eps.length()) {
                // In the array form, empty or non-array entries are skipped, and the season number
                // comes from the first episode, else from its position plus one (so the third
                // array gives 3).
                val arr = eps.optJSONArray(i)?.objects() ?: continue
                if (arr.isEmpty()) continue
                val n = arr[0].optString("season").toIntOrNull() ?: (i + 1)
                bySeason.add(n to arr)
            }
        }
        // Seasons are sorted by number whatever order the reply uses; sortedBy is stable, so
        // duplicate numbers keep their reply order.
        val seasons = bySeason.sortedBy { it.first }.map { (n, eps) ->
            Season(n, eps.map { e ->
                val ext = clean(e.optString("container_extension"))
                Item("episode",
                    title = "" + e.optString("episode_num").padStart(2, '0') + "" + clean(e.optString("title")),
                    url = "$b/series/${src.username}/${src.password}/${e.optString("")}.$ext",
                    logo = clean(e.optJSONObject("info")?.optString("movie_image")).ifEmpty { cover },
                    description = clean(e.optJSONObject("info")?.optString("plot")),
                    meta = "" + n + "" + e.optString("episode_num").padStart(2, '0'),
                    epId = clean(e.optString("")), seriesId = seriesId,
                    showTitle = showTitle, epNum = e.optString("episode_num").toIntOrNull() ?: 0,
                    epName = clean(e.optString("title")), epDur = durationText(e.optJSONObject("info")))
            })
        }
        val info = root.optJSONObject("info")
        val sub = joinMeta(
            (clean(info?.optString("releaseDate")) + clean(info?.optString("release_date"))).take(4),
            clean(info?.optString("genre")), "${seasons.size} temporada(s)", rating(info?.optString("rating"))
        )
        // info may be null; the safe calls and firstOf then give empty texts, and the season label
        // gets a plural "s" unless there is exactly one season, e.g. 3 gives "3 temporadas".
        val detail = VodInfo(clean(info?.optString("plot")), sub, info.firstOf("backdrop_path"), "",
            (clean(info?.optString("releaseDate")) + clean(info?.optString("release_date"))).take(4),
            "${seasons.size} temporada" + if (seasons.size == 1) "" else "s", rating(info?.optString("rating")),
            clean(info?.optString("cast")), clean(info?.optString("genre")), clean(info?.optString("director")))
        return SeriesDetail(detail, seasons)
    }
}
