package com.quarinor.player

import java.util.concurrent.ConcurrentHashMap

/**
 * In-process runtime state and handoff slot for what screens pass to each other
 * that doesn't fit in nav arguments.
 */
object Session {
    /** The active playlist source. */
    var source: Source? = null

    /** Loaded catalogs by key. */
    val catalogs = ConcurrentHashMap<String, Catalog>()

    /** The Home hero's "similar" rail, consumed by the detail screen on open. */
    var detailRail: List<Item>? = null

    /** The item the detail screen is showing. */
    var detailItem: Item? = null

    /** Account + server-catalog flag of the last load. */
    var account: Account? = null
    var serverCatalog = false

    /** Categories extracted from the last M3U load. */
    var m3uCategories: List<Category> = emptyList()

    /** Live rails for the running session. */
    var liveRails: List<Rail> = emptyList()

    var gridRail: Rail? = null

    /** Player screen inputs. */
    var playQueue: List<Item> = emptyList()
    /**
     * This is a position in playQueue.
     */
    var playIndex = 0
    var playLabel = ""
    var playSeasons: List<Season> = emptyList()
    var playSeason = 0

    /** Parental lock state for this process. */
    var parentalUnlocked = false
    var parentalPin = ""

    /** Takes the server-catalog flag and parental PIN from the panel data (defaults when absent). */
    fun applyPanel(p: PanelData?) {
        // A null panel turns the server catalog off and clears the PIN.
        serverCatalog = p?.serverCatalog == true
        parentalPin = p?.parentalPin ?: ""
    }

    /** Drops per-session catalog state. */
    fun reset() {
        // The source, account, and player inputs survive a reset; only catalog, lock, and EPG
        // state is dropped.
        liveRails = emptyList()
        // This map is concurrent, so loads on other threads may write to it while it is cleared.
        catalogs.clear()
        parentalUnlocked = false
        Epg.clear()
    }
}
