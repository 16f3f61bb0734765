/*
 * Checks the panel's app endpoint for a newer build and installs it. check reads version_code and
 * url, and only when the code is above BuildConfig.VERSION_CODE and the url is not blank does it
 * ask with Dialogs.confirm. Accepting calls download, which saves the APK as update.apk in the
 * cache directory; install then hands it to the system installer through a FileProvider content
 * URI. All of this work runs in the activity's lifecycleScope. The manual flag only decides
 * whether check writes status lines; download always reports its progress and errors.
 */
package com.quarinor.player

import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Atualização do app servida pelo painel (= /api/v1/app): se a versão de lá for mais nova,
 * oferece, baixa o APK para o cache e entrega ao instalador pelo FileProvider.
 */
object Updater {

    /**
     * This must equal the authority declared for the FileProvider, or getUriForFile throws
     * IllegalArgumentException.
     */
    private const val AUTHORITY = "com.quarinor.player.files"
    private const val APK_TYPE = "application/vnd.android.package-archive"

    /** Botão Atualizar: sempre diz o resultado na linha de status. */
    fun manualCheck(activity: MainActivity) = check(activity, manual = true)

    /** Na abertura: só aparece se houver versão nova. */
    fun autoCheck(activity: MainActivity) = check(activity, manual = false)

    private fun check(activity: MainActivity, manual: Boolean) {
        // Without a configured panel the method returns silently, even when the button was
        // pressed.
        if (!AppConfig.panelConfigured()) return
        if (manual) activity.setStatus("Procurando atualização...")
        activity.lifecycleScope.launch {
            try {
                val j = JSONObject(Net.get("${AppConfig.PANEL_URL}/api/v1/app"))
                // optInt gives 0 when the field is missing, so such a reply counts as up to date.
                val code = j.optInt("version_code")
                val url = j.optString("url")
                if (code <= BuildConfig.VERSION_CODE || url.isBlank()) {
                    if (manual) activity.setStatus("O app já está atualizado (versão ${BuildConfig.VERSION_NAME}).")
                    return@launch
                }
                if (manual) activity.setStatus("")
                // An empty version_name falls back to the code, so code 42 is shown as "A versão
                // 42".
                val name = j.optString("version_name").ifEmpty { code.toString() }
                Dialogs.confirm(activity, "Atualização disponível",
                    "A versão $name do app está disponível (você usa a ${BuildConfig.VERSION_NAME}). Instalar agora?",
                    "Atualizar") { download(activity, url) }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                if (manual) activity.setStatus("Não foi possível verificar a atualização. " + Net.friendly(e))
            }
        }
    }

    private fun download(activity: MainActivity, url: String) {
        activity.setStatus("Baixando a atualização...")
        activity.lifecycleScope.launch {
            try {
                // The same file name is used every time, so each download replaces the previous
                // APK.
                val apk = Net.download(url, File(activity.cacheDir, "update.apk"))
                activity.setStatus("")
                install(activity, apk)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { activity.setStatus("Não foi possível baixar a atualização. " + Net.friendly(e)) }
        }
    }

    private fun install(activity: MainActivity, apk: File) {
        val uri = FileProvider.getUriForFile(activity, AUTHORITY, apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
