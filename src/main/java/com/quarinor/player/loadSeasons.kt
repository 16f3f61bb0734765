package com.quarinor.player

import java.util.concurrent.CancellationException

/** Carrega as temporadas da série e troca a fila para a temporada do episódio atual. */
private suspend fun PlayerActivity.loadSeasons(src: Source, item: Item) {
    // Cancellation is rethrown; any other failure keeps the current queue unchanged.
    val ss = try { XtreamApi.series(src, item.seriesId, item.logo, item.showTitle) } catch (e: CancellationException) { throw e } catch (_: Throwable) { return }
    val cur = queue.getOrNull(index) ?: return
    var si = -1; var ei = -1
    // The last match wins. si stays -1 when the playing episode is in no season.
    for ((i, sn) in ss.seasons.withIndex()) for ((j, ep) in sn.episodes.withIndex()) if (ep.epId == cur.epId) { si = i; ei = j }
    if (si < 0) return
    seasons = ss.seasons; seasonIdx = si; queue = seasons[si].episodes; index = ei
    sectionLabel = "${showName()}  •  Temporada ${seasons[si].number}"
    // Session gets the same queue, index and label as the activity.
    Session.playQueue = queue; Session.playIndex = index; Session.playLabel = sectionLabel
}
