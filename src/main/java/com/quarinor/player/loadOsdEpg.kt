package com.quarinor.player

import android.view.View

private suspend fun PlayerActivity.loadOsdEpg(item: Item) {
    val txt = Epg.text(item)
    // Skipped if playback moved to another item meanwhile, or if there is no EPG text.
    if (queue.getOrNull(index) === item && txt.isNotEmpty()) {
        osdEpg.text = txt
        osdEpg.visibility = View.VISIBLE
    }
}
