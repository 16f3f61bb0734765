package com.quarinor.player

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CancellationException

/** Após o pagamento: recarrega o painel (se der), fecha o diálogo e atualiza a home. */
class ShowPaywallOnPaid(
    private val activity: MainActivity,
    private val dlg: AlertDialog,
) {
    suspend fun run() {
        // A failed refresh is not fatal: the dialog still closes and home is rebuilt with the
        // previous panel.
        val fresh = try {
            PanelApi.register(activity.store)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (fresh != null) {
            activity.panel = fresh.first
            activity.store.panelCache = fresh.second
        }
        dlg.dismiss()
        activity.buildHome()
        activity.setStatus("Assinatura ativada! Bom proveito. 👑")
    }
}
