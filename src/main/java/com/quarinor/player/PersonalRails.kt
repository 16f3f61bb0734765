package com.quarinor.player

/** Titles of the personal rails. */
object PersonalRails {
    const val RESUME = "Continuar assistindo"
    const val MY_LIST = "Minha lista"
    const val FAV_LIVE = "Canais favoritos"
    /**
     * The star sets this title apart from FAV_LIVE.
     */
    const val GUIDE_FAVS = "★ Favoritos"
}
