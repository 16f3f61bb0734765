package com.quarinor.player

import java.util.concurrent.CancellationException

private suspend fun PlayerActivity.loadRailItems(rail: Rail, src: Source, cat: Int, focusIndex: Int) {
    try {
        rail.items = XtreamApi.items(src, "live", rail.id, rail.title)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (guideCat == cat) guideTitle.text = "${rail.title}  •  erro ao carregar"
        return
    }
    // The items stay cached on the rail even when the user switched category during the request.
    if (guideCat != cat) return
    guideList = rail.items ?: emptyList()
    renderChannels(focusIndex)
}
