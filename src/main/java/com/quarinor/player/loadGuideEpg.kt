package com.quarinor.player

import kotlinx.coroutines.delay

/** EPG do canal no guia, após breve espera; só aplica se a lista exibida ainda for a mesma. */
private suspend fun PlayerActivity.loadGuideEpg(item: Item, list: List<Item>) {
    delay(400)
    val txt = Epg.text(item)
    // Identity check: if a newer list replaced this one during the wait, the text is dropped.
    if (guideList === list) guideEpg.text = txt.replace("      A seguir:", "\nA seguir:")
}
