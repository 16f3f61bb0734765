package com.quarinor.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun PlayerActivity.searchChannels(q: String) {
    val res = try {
        val cat = loadCatalog("live")
        withContext(Dispatchers.Default) { cat.search(q, 200) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any load or search failure ends up as an empty list, so the "nothing found" message is
        // shown.
        emptyList()
    }
    // guideCat -1 makes any pending rail load see a changed category and skip rendering.
    guideList = res; guideLabel = "Busca: $q"; guideCat = -1
    (guideCats.adapter as? GuideAdapter)?.setActive(guideCat)
    renderChannels(if (guideList.isNotEmpty()) 0 else -1)
    if (guideList.isEmpty()) guideTitle.text = "Nada encontrado para \"$q\""
}
