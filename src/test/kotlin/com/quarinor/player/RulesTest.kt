/*
 * Tests the app's parsing and rule objects under Robolectric. It covers the M3U parser, panel and
 * license JSON, Xtream item mapping and duration text, home rails, catalog search, expiry notices,
 * resume and favourites storage, parental filtering, EPG text and item ids, the local Store,
 * avatar wrapping and Net's error messages. Most checks compare a list of fields with a list of
 * expected values, so one assertion covers a whole parsed object. The resume and favourites tests
 * switch Session.source to show that entries belong to one profile and that nothing is stored
 * without a source.
 */
package com.quarinor.player

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Application context, whose shared preferences back Resume, Favs and Store.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The stream id defaults to the title, so Resume and Favs treat two items with equal ids as
     * the same item.
     */
    private fun mv(t: String, added: Long = 0, score: Float = 0f, id: String = t) = Item("movie", t, streamId = id, added = added, score = score)

    @Test fun m3uCarriesGroupsOptionsAndFallbacks() {
        val cats = M3uParser.parse("""
            #EXTM3U
            #EXTVLCOPT:http-user-agent=UA/1
            #EXTINF:-1 tvg-name="TN" tvg-logo="L" group-title="News, Br",Canal, Um
            #EXTVLCOPT:HTTP-REFERRER=http://r
            http://x/live/1.ts
            #EXTGRP:Filmes
            #EXTINF:-1 tvg-name="Only",
            http://x/v/a.MP4?x=1
            http://x/3.mkv.m3u8
            #extinf:-1 group-title="",
            #EXTGRP: G2
            http://x/a.avi?t=1
        """.trimIndent())
        // The group comes from group-title, otherwise from an #EXTGRP next to the entry, otherwise
        // "Sem grupo". The G2 group is trimmed and fills in for an empty group-title that comes
        // before it.
        assertEquals(listOf("News, Br", "Filmes", "Sem grupo", "G2"), cats.map { it.id })
        val (a, b, c, d) = cats.map { it.items!!.single() }
        // The name is everything after the comma that follows the attributes, so commas inside
        // quotes and inside the name survive. Both #EXTVLCOPT lines attach to the next URL, the
        // referrer key written in upper case.
        assertEquals(listOf("Canal, Um", "L", "UA/1", "http://r", "live", "News, Br"), listOf(a.title, a.logo, a.userAgent, a.referer, a.kind, a.meta))
        // An empty name falls back to tvg-name. .MP4 before a query string still counts as a
        // movie, and the UA option did not carry over to this entry.
        assertEquals(listOf("Only", "movie", ""), listOf(b.title, b.kind, b.userAgent))
        // A URL with no #EXTINF is named after its position. A .m3u8 ending makes it live even
        // though .mkv appears earlier in the path.
        assertEquals(listOf("Canal 3", "live", "", ""), listOf(c.title, c.kind, c.logo, c.referer))
        // .avi makes a movie, and the numbering counts entries, so this one is Canal 4.
        assertEquals(listOf("Canal 4", "movie"), listOf(d.title, d.kind))
        // An #EXTINF with no URL after it produces no category at all.
        assertTrue(M3uParser.parse("#EXTM3U\n\n#EXTINF:-1,Nada\n").isEmpty())
    }

    @Test fun panelDataLicenseAndSourceParsing() {
        val p = PanelData.parse("""{"code":"C1","app_name":"Lista IPTV","parental":{"pin":null},
            "dns":[{"url":"http://d1"},{"url":" "},{},"x"],
            "playlists":[{"id":7,"name":"A","type":"xtream","username":"u"},{"id":0,"name":"B","type":"m3u"},3]}""")
        // An absent status becomes active, and a JSON null pin becomes empty.
        assertEquals(listOf("C1", "active", "REI TV", "", ""), listOf(p.code, p.status, p.appName, p.parentalPin, p.expiresAt))
        assertEquals(listOf(true, true, true, false), listOf(p.allowLogin, p.allowM3u, p.allowQr, p.serverCatalog))
        // Only object entries with a non-blank url are kept.
        assertEquals(listOf("http://d1"), p.dns)
        // The non-object entry is dropped, an id of 0 gives an empty panelId, and every playlist
        // from the panel is tagged with origin panel.
        assertEquals(listOf("7" to "panel", "" to "panel"), p.playlists.map { it.panelId to it.origin })
        assertEquals(License(), p.license)
        assertEquals("1234", PanelData.parse("""{"parental":{"pin":"1234"},"app_name":"X"}""").run { assertEquals("X", appName); parentalPin })
        // With origin local, the id 9 does not become a panelId.
        assertEquals("", Source.fromJson(JSONObject("""{"id":"9"}"""), "local", 2).panelId)

        val l = License.parse(JSONObject("""{"state":"active","days_left":3,"pix":true}"""))
        // The price and its label are not in the JSON, so they come from defaults.
        assertEquals(listOf<Any>("active", 3, 19.9, "R$ 19,90/ano", true), listOf(l.state, l.daysLeft, l.price, l.priceLabel, l.pix))
        assertFalse(l.subscribable)
        assertTrue(l.copy(renew = true).subscribable)
        // Subscribable holds for trial or expired, and for active only when renew is set.
        assertTrue(License(state = "trial").subscribable && License(state = "expired").subscribable)
    }

    @Test fun xtreamMapping() {
        val s = Source("A", "xtream", server = "http://s", username = "u", password = "p")
        // An icon array gives its first element, adult true is kept, and meta is the category name
        // passed in.
        val live = XtreamApi.mapJson(s, "live", JSONObject("""{"name":"TV","stream_id":5,"stream_icon":["i1","i2"],"adult":true,"category_id":"3"}"""), "Cat")
        assertEquals(listOf("live", "TV", "i1", "http://s/live/u/p/5.", "5", "Cat", "3"), listOf(live.kind, live.title, live.logo, live.url, live.streamId, live.meta, live.catId))
        assertTrue(live.adult)
        // Numeric strings are parsed, adult "0" is false and a JSON null icon becomes empty. Meta
        // joins year and rating with no separator, giving 20207.5.
        val m = XtreamApi.mapJson(s, "movie", JSONObject("""{"name":"F","stream_id":"8","container_extension":"mkv","year":"2020","rating":"7.5","added":"99","adult":"0","stream_icon":null}"""))
        assertEquals(listOf<Any>("http://s/movie/u/p/8.mkv", "20207.5", 7.5f, 99L, false, ""), listOf(m.url, m.meta, m.score, m.added, m.adult, m.logo))
        // A rating of 11 stays in meta but gives score 0. A year of "null" is left out of meta,
        // and "false" counts as not adult.
        val m0 = XtreamApi.mapJson(s, "movie", JSONObject("""{"name":"G","rating":"11","year":"null","adult":"false"}"""))
        assertEquals(listOf<Any>("11", 0f, false), listOf(m0.meta, m0.score, m0.adult))
        // A rating of "0" adds nothing to meta.
        assertEquals("", XtreamApi.mapJson(s, "movie", JSONObject("""{"rating":"0"}""")).meta)
        // For series, meta is the first four characters of release_date plus genre plus rating,
        // added comes from last_modified, and backdrop is the first array element.
        val se = XtreamApi.mapJson(s, "series", JSONObject("""{"name":"S","series_id":4,"cover":"c","plot":"P","release_date":"2019-05-01","genre":"Drama","rating":"8","last_modified":"50","backdrop_path":["b"]}"""))
        assertEquals(listOf<Any>("series", "4", "c", "P", "2019Drama8", 8f, 50L, "b"), listOf(se.kind, se.seriesId, se.logo, se.description, se.meta, se.score, se.added, se.backdrop))

        fun dur(j: String?) = XtreamApi.durationText(j?.let { JSONObject(it) })
        // Positive duration_secs wins over the duration text. In the examples, 90 s gives 2min,
        // "45:10" keeps 45min, text that is not a time is cut to 12 characters, and "0" comes back
        // as is.
        assertEquals(listOf("", "130min", "130min", "45min", "2min", "Two hours lo", "0"),
            listOf(dur(null), dur("""{"duration_secs":"5400"}"""), dur("""{"duration_secs":"0","duration":"01:29:31"}"""),
                dur("""{"duration":"45:10"}"""), dur("""{"duration_secs":"90"}"""), dur("""{"duration":"Two hours long"}"""), dur("""{"duration":"0"}""")))
    }

    @Test fun homeRailsClaimItemsOncePerType() {
        // m1 is old but best; m2 scores 0; m3..m36 tie at 1, newest first.
        val movies = (1..36).map { mv("m$it", it.toLong(), if (it == 1) 9f else if (it == 2) 0f else 1f) }
        // The input is shuffled to show that rail order depends on score and date, not on input
        // order.
        val rails = HomeRails.build(movies.shuffled(), listOf(Item("series", "s0", seriesId = "1")))
        assertEquals(listOf("Top 10 filmes hoje", "Top 10 séries hoje", "Lançamentos", "Filmes mais bem avaliados"), rails.map { it.title })
        // A rail id is "home:" plus its title, and only the Top 10 rail is ranked.
        assertEquals(listOf("home:Top 10 filmes hoje", true, false), listOf(rails[0].id, rails[0].ranked, rails[2].ranked))
        // m1 leads on score 9, then the ties at 1 follow newest first, 36 down to 28, which makes
        // ten items.
        assertEquals(listOf(1) + (36 downTo 28), rails[0].items!!.map { it.title.drop(1).toInt() })
        // Releases take the next 24 newest unclaimed movies, 27 down to 4.
        assertEquals((27 downTo 4).toList(), rails[2].items!!.map { it.title.drop(1).toInt() })
        // Only m3 is left for the best-rated rail. m2 appears in no rail, since its score is 0 and
        // Releases is already full.
        assertEquals(listOf("m3"), rails[3].items!!.map { it.title })

        val ch = (1..30).map { Item("live", "c$it") }
        // With no movies the M3U home is empty, even when there are channels.
        assertTrue(HomeRails.buildM3u(emptyList(), ch).isEmpty())
        // Movies alone give a single rail of 24 items under the id home:m.
        assertEquals(listOf("home:m" to 24), HomeRails.buildM3u(movies, emptyList()).map { it.id to it.items!!.size })
        assertEquals(listOf("Filmes em destaque", "Canais"), HomeRails.buildM3u(movies.take(2), ch).map { it.title })
    }

    @Test fun catalogSearchAllTokensAnyOrderWithLimit() {
        val c = Catalog(listOf(mv("Ação Total"), mv("Total Recall"), mv("Missão Final 2")))
        // Every token must match, case is ignored, the order is free and extra spaces are dropped.
        assertEquals(listOf("Ação Total"), c.search("  TOTAL   ação ", 10).map { it.title })
        // A token matches anywhere inside a word, so "tal" finds both titles containing Total but
        // not Missão Final 2.
        assertEquals(listOf("Ação Total", "Total Recall"), c.search("tal", 10).map { it.title })
        assertEquals(listOf("Ação Total"), c.search("tal", 1).map { it.title })
        // A limit of 0 still returns one match.
        assertEquals(1, c.search("tal", 0).size)
        assertTrue(c.search("   ", 10).isEmpty() && c.search("total zzz", 10).isEmpty())
    }

    @Test fun listNoticeLevels() {
        // Calendar months start at 0, so month 5 is June: now is 15/06/2024 at 12:00 local time.
        val now = Calendar.getInstance().apply { set(2024, 5, 15, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // Expiry in epoch seconds, h hours after now.
        fun at(h: Double) = ListNotice.make(((now + h * 3_600_000) / 1000).toLong(), now)
        // 11 hours later is still 15 June, so the notice says today and the flag is true.
        assertEquals(ListNotice(true, "Sua lista vence hoje", "15/06/2024"), at(11.0))
        // 13 hours later falls on 16 June at 01:00, and 24 hours later on 16 June at 12:00; both
        // read as tomorrow.
        assertEquals(listOf(ListNotice(true, "Sua lista vence amanhã", "16/06/2024"), "Sua lista vence amanhã"), listOf(at(13.0), at(24.0)!!.title))
        // At 25 hours the date is still 16/06, but the count is 2 days and the flag turns off.
        assertEquals(ListNotice(false, "Sua lista vence em 2 dias", "16/06/2024"), at(25.0))
        // 50 and 72 hours both count as 3 days.
        assertEquals(listOf("Sua lista vence em 3 dias", "Sua lista vence em 3 dias"), listOf(at(50.0)!!.title, at(72.0)!!.title))
        // Beyond 72 hours, at or before now, and an expiry of 0 all give no notice.
        assertEquals(listOf(null, null, null, null), listOf(at(72.01), at(0.0), at(-5.0), ListNotice.make(0, now)))
    }

    @Test fun resumeThresholdsOrderMaxAndProfiles() {
        Session.source = Source("A", "xtream", username = "Ana")
        val a = mv("a"); val b = mv("b")
        // Saving a again, at 95%, moves it to the front and keeps one entry per id.
        Resume.save(ctx, a, 200, 1000); Resume.save(ctx, b, 100, 0); Resume.save(ctx, a, 950, 1000)
        assertEquals(listOf("a" to 950L, "b" to 100L), Resume.entries(ctx).map { it.item.title to it.pos })
        // Progress is pos times 100 over dur, and 0 when the duration is unknown.
        assertEquals(listOf(95 to 950L, 0 to 100L), Resume.items(ctx).map { it.progress to it.resumeAt })
        // 951 of 1000 removes a. With no duration, 30 s removes b, while the 31 s saved later is
        // kept.
        Resume.save(ctx, a, 951, 1000); Resume.save(ctx, b, 30, 0)
        assertTrue(Resume.entries(ctx).isEmpty())
        Resume.save(ctx, Item("live", "tv", streamId = "1"), 500, 0)
        Resume.save(ctx, a, 31, 0)
        // Lookup goes by item id, so a renamed copy with the same stream id finds the saved
        // position.
        assertEquals(31L, Resume.get(ctx, a.copy(title = "same id")))
        (1..25).forEach { Resume.save(ctx, mv("n$it"), 60, 0) }
        // Newest first; the 25 new entries leave only the MAX most recent.
        assertEquals(listOf("n25", "n6"), Resume.entries(ctx).map { it.item.title }.let { listOf(it.first(), it.last()) })
        assertEquals(Resume.MAX, Resume.entries(ctx).size)
        // A source with another pid sees none of the first profile's entries.
        Session.source = Source("B", "xtream", username = "ana", pid = "p2")
        assertEquals(0L, Resume.get(ctx, mv("n25")))
        Session.source = null
        // With no source, nothing is saved.
        Resume.save(ctx, a, 500, 0)
        assertTrue(Resume.entries(ctx).isEmpty())
    }

    @Test fun favsToggleOrderMaxAndProfiles() {
        Session.source = Source("A", "m3u", url = "http://l", pid = "p1")
        val tv = Item("live", "tv", streamId = "1")
        assertTrue(Favs.toggle(ctx, mv("a")))
        assertTrue(Favs.toggle(ctx, tv))
        // Newest first.
        assertEquals(listOf("tv", "a"), Favs.list(ctx).map { it.title })
        // live returns channels and vod returns the rest.
        assertEquals(listOf("tv", "a"), (Favs.live(ctx) + Favs.vod(ctx)).map { it.title })
        // Toggling works by id, so the renamed copy removes a and returns false.
        assertFalse(Favs.toggle(ctx, mv("renamed", id = "a")))
        assertFalse(Favs.has(ctx, mv("a")))
        (1..200).forEach { Favs.toggle(ctx, mv("f$it")) }
        // The 201st favourite pushes out the oldest one, tv, leaving f200 first and f1 last.
        assertEquals(listOf(Favs.MAX, "f200", "f1"), Favs.list(ctx).let { listOf(it.size, it.first().title, it.last().title) })
        Session.source = Source("B", "m3u", url = "http://l", pid = "p2")
        assertTrue(Favs.list(ctx).isEmpty())
        Session.source = null
        // With no source, toggling stores nothing and returns false.
        assertFalse(Favs.toggle(ctx, tv))
    }

    @Test fun parentalLocksUntilUnlocked() {
        val items = listOf(mv("Filme"), mv("XXX Night"), mv("Aula").apply { meta = "Adultos" },
            Item("movie", "Calmo", adult = true), mv("Show 18+"), mv("Sexta-feira"))
        Session.parentalPin = ""; Session.parentalUnlocked = false
        // With no PIN, nothing is filtered.
        assertEquals(items, Parental.filter(items))
        assertFalse(Parental.locked("Adultos"))
        Session.parentalPin = "1234"
        // With a PIN set, the XXX and 18+ titles, the Adultos meta and the adult flag are hidden,
        // while Filme and Sexta-feira stay.
        assertEquals(listOf("Filme", "Sexta-feira"), Parental.filter(items).map { it.title })
        assertTrue(Parental.locked("+18 Canais") && Parental.locked("eróticos"))
        assertFalse(Parental.locked("Filmes") || Parental.isAdult(null))
        // Unlocking shows everything again without clearing the PIN.
        Session.parentalUnlocked = true
        assertFalse(Parental.locked("Adultos"))
        assertEquals(items, Parental.filter(items))
        // Restores the shared Session fields for the other tests.
        Session.parentalPin = ""; Session.parentalUnlocked = false
    }

    @Test fun epgFormatAndItemId() {
        // The first entry shows start–end, later ones show "A seguir" with the start only, and an
        // entry with no start shows its title alone.
        assertEquals("Agora: News (20:00–21:00)      A seguir: Film (21:00)      A seguir: Late",
            Epg.format(listOf(EpgEntry("News", "20:00", "21:00"), EpgEntry("Film", "21:00", ""), EpgEntry("Late", "", "23:00"))))
        assertEquals("", Epg.format(emptyList()))

        // The order is episode:epId, then kind:streamId, then series:seriesId whatever the kind,
        // then kind:url, and last kind:title.
        assertEquals(listOf("episode:e1", "movie:5", "series:s", "live:http://u", "live:T"), listOf(
            Item("episode", "x", epId = "e1", streamId = "5", seriesId = "s"), Item("movie", "x", streamId = "5", seriesId = "s"),
            Item("episode", "x", seriesId = "s", url = "http://u"), Item("live", "x", url = "http://u"), Item("live", "T")).map { itemId(it) })
    }

    @Test fun storeProfilesAndDeviceKey() {
        val st = Store(ctx)
        val a = Source("Ana", "xtream", server = "http://s1", username = "u", password = "p", pid = "p1")
        st.upsertLocal(a)
        // The name is trimmed, the profile gets the next local index and an 8-character pid, and
        // its origin is local.
        val kid = st.addProfile(a, "  Kids ")
        assertEquals(listOf<Any>("Kids", 1, 8, "local"), listOf(kid.name, kid.localIndex, kid.pid.length, kid.origin))
        // Saving the same credentials again updates the name and server and copies the server to
        // the entry's profiles.
        st.upsertLocal(a.copy(name = "Ana2", server = "http://s2"))
        assertEquals(listOf("Ana2" to "http://s2", "Kids" to "http://s2"), st.localSources().map { it.name to it.server })
        // A blank server is stored on the entry but not copied to its profiles, and a different
        // password adds a separate entry.
        st.upsertLocal(a.copy(server = ""))
        st.upsertLocal(a.copy(name = "Other", password = "q"))
        assertEquals(listOf("Ana" to "", "Kids" to "http://s2", "Other" to "http://s1"), st.localSources().map { it.name to it.server })
        // Blank names and out-of-range indexes are ignored.
        st.renameLocal(1, " Bia "); st.renameLocal(0, "  "); st.renameLocal(9, "Z")
        st.removeLocal(9); st.removeLocal(0)
        // Removing index 0 renumbers the remaining entries from 0.
        assertEquals(listOf("Bia" to 0, "Other" to 1), st.localSources().map { it.name to it.localIndex })

        val key = st.deviceKey
        assertTrue(key.isNotBlank())
        // The key is stored, so a new Store reads the same value.
        assertEquals(key, Store(ctx).deviceKey)
        // A blank stored key is replaced with a new one.
        ctx.getSharedPreferences("iptv", 0).edit().putString("device_key", " ").commit()
        assertTrue(Store(ctx).deviceKey.isNotBlank())
    }

    @Test fun avatarsWrapAndNetErrors() {
        AppConfig.PANEL_URL = "http://p"
        // Indexes wrap over 12 avatars: 0 gives av01, -1 gives av12 and 13 gives av02.
        assertEquals(listOf("http://p/avatars/av01.png", "http://p/avatars/av12.png", "http://p/avatars/av02.png"), listOf(0, -1, 13).map { Avatars.url(it) })
        assertEquals(listOf(R.drawable.av_12, R.drawable.av_02), listOf(-1, 13).map { Avatars.res(it) })

        // Only HttpError is caught, so any other failure ends the test.
        val e = try { runBlocking { Net.get(StandIn.url + "/nao-existe") }; null } catch (x: HttpError) { x }
        assertEquals(404, e?.code)
        // An ApiError's own message is shown as is, and any other exception falls back to the
        // generic reading error.
        assertEquals(listOf("O servidor respondeu com erro (HTTP 404).", "x", "O servidor demorou demais para responder.",
            "Endereço do servidor não encontrado.", "Não foi possível conectar ao servidor.", "Algo deu errado ao ler a resposta do servidor."),
            listOf(e!!, ApiError("x"), SocketTimeoutException(), UnknownHostException(), IOException(), IllegalStateException()).map { Net.friendly(it) })
        // Resets the shared config for the other tests.
        AppConfig.PANEL_URL = ""
    }
}
