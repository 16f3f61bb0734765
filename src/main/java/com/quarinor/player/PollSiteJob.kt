/*
 * Polls PanelApi.register every 5 s, at most 600 times, until the license state is paid or off. It
 * then stores the panel and its cache on the activity and hands off to ShowPaywallOnPaid.
 */
package com.quarinor.player

import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Consulta o painel a cada 5 s até a licença ficar paga ou desligada. */
class PollSiteJob(
    private val activity: MainActivity,
    private val dlg: AlertDialog,
) {
    suspend fun run() {
        repeat(600) { // ~50 min
            delay(5000)
            val r = try {
                PanelApi.register(activity.store)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed request only skips this round, and polling goes on.
                return@repeat
            }
            val s = r.first.license.state
            if (s == "paid" || s == "off") {
                activity.panel = r.first
                activity.store.panelCache = r.second
                ShowPaywallOnPaid(activity, dlg).run()
                return
            }
        }
    }
}
