/*
 * Drives the home screen, which is a horizontal row of profiles built from the panel's playlists
 * plus lists saved on the device, along with the subscription and support text around it. At
 * startup it shows the cached panel response, then asks the panel again; each result lands in
 * panel and triggers buildHome. buildHome rebuilds sources and the adapter from scratch, and the
 * click handlers capture those values. So any change to the store or to panel has to be followed
 * by buildHome, and usually by a refocus. Pairing, payment polling and source opening run as
 * lifecycleScope coroutines tied to their dialogs or to openJob.
 */
package com.quarinor.player

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each handler and dialog callback here runs on the main thread. buildHome is the single place
 * that turns store and panel state into views.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before anything reads it. It holds local lists, avatars and the panel
     * cache.
     */
    lateinit var store: Store
    /**
     * Null until a cached or live panel response parses. Null is read as "no restrictions": add
     * options open, device status active, default license.
     */
    var panel: PanelData? = null
    /**
     * Rebuilt by every buildHome. Its indexes match the first profile rows, which is what
     * onKeyDown and refocusAfter rely on.
     */
    private var sources: List<Source> = emptyList()
    /**
     * The last source-opening coroutine, kept so a new open can cancel it.
     */
    private var openJob: Job? = null
    /**
     * Manage mode: clicks edit instead of open, the Add tile and subscribe button are hidden, and
     * Back leaves the mode instead of finishing.
     */
    private var managing = false
    /**
     * Set when the paywall dialog is created and cleared by its dismiss listener. It stops
     * buildHome from stacking a second paywall.
     */
    private var paywallOpen = false

    lateinit var brand: TextView
    private lateinit var homeSub: TextView
    private lateinit var codeBig: TextView
    private lateinit var info: TextView
    private lateinit var status: TextView
    private lateinit var heading: TextView
    private lateinit var profilesRow: RecyclerView
    private lateinit var manageBtn: TextView
    private lateinit var subscribeBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before the cache read below and before buildHome, which both use the store.
        store = Store(this)

        brand = findViewById(R.id.brand)
        homeSub = findViewById(R.id.homeSub)
        codeBig = findViewById(R.id.codeBig)
        info = findViewById(R.id.homeInfo)
        status = findViewById(R.id.status)
        heading = findViewById(R.id.heading)
        profilesRow = findViewById(R.id.profilesRow)
        manageBtn = findViewById(R.id.manageBtn)
        subscribeBtn = findViewById(R.id.subscribeBtn)

        // Horizontal row. The item animator is removed so the full adapter swaps in buildHome
        // don't animate every rebuild.
        profilesRow.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        profilesRow.itemAnimator = null
        manageBtn.setOnClickListener { setManaging(!managing) }
        subscribeBtn.setOnClickListener { showPaywall() }
        findViewById<View>(R.id.refreshBtn).setOnClickListener { refreshPanel() }

        val updateBtn = findViewById<View>(R.id.updateBtn)
        // The update button is only shown when a panel is configured, and the same check gates the
        // code box and QR pairing.
        updateBtn.visibility = if (AppConfig.panelConfigured()) View.VISIBLE else View.GONE
        updateBtn.setOnClickListener { Updater.manualCheck(this) }

        // A cache that fails to parse is ignored and panel stays null. The screen is then drawn
        // from cache at once and redrawn when refreshPanel finishes.
        store.panelCache?.let { runCatching { panel = PanelData.parse(it) } }
        buildHome()
        profilesRow.focusPosition(0)
        refreshPanel()
        Updater.autoCheck(this)

        // Back first leaves manage mode, and only closes the activity when not managing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (managing) setManaging(false) else finish()
            }
        })
    }

    /**
     * An empty text hides the status line, so setStatus("") is how messages are cleared.
     */
    fun setStatus(text: String) {
        status.text = text
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    // --- registro no painel ------------------------------------------------

    private fun refreshPanel() {
        // With no panel configured there is nothing to fetch, so only the local screen is redrawn.
        if (!AppConfig.panelConfigured()) { buildHome(); return }
        setStatus("Conectando ao painel...")
        lifecycleScope.launch {
            try {
                // register returns both the parsed data and the raw text; the raw text is what
                // gets cached for the next launch.
                val (data, raw) = PanelApi.register(store)
                panel = data
                store.panelCache = raw
                setStatus("")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the previous panel is kept, and the message depends on whether older
                // lists exist to fall back on.
                setStatus(
                    if (panel != null)
                        "Sem conexão com o painel agora. Usando as últimas listas recebidas."
                    else
                        "Sem conexão com o painel agora. Escolha Atualizar para tentar de novo.",
                )
            }
            // Runs after both success and failure, so the screen always reflects the latest panel
            // value.
            buildHome()
        }
    }

    /**
     * Reads as "active" when no panel is configured, no response exists yet, or the status field
     * is empty. Only a non-empty server status can block or expire the device.
     */
    private fun deviceStatus(): String =
        if (!AppConfig.panelConfigured() || panel == null) "active" else panel!!.status.ifEmpty { "active" }

    private fun setManaging(on: Boolean) {
        managing = on
        // Remembers which profile had focus. Focus outside the row gives null, and NO_POSITION
        // (-1) is coerced to 0, so focus falls back to the first tile after the rebuild.
        val focusedPos = profilesRow.findContainingViewHolder(currentFocus ?: profilesRow)?.bindingAdapterPosition ?: 0
        buildHome()
        profilesRow.focusPosition(focusedPos.coerceAtLeast(0))
    }

    // --- tela inicial --------------------------------------------------------

    fun buildHome() {
        // Captured once so the whole rebuild works from one panel snapshot.
        val data = panel
        Session.applyPanel(data)
        // An empty app name from the panel counts as absent and falls back to the app's own name.
        brand.text = data?.appName?.ifEmpty { null } ?: getString(R.string.app_name)
        findViewById<View>(R.id.codeBox).visibility =
            if (AppConfig.panelConfigured()) View.VISIBLE else View.GONE
        // A placeholder is shown while no device code has been received.
        codeBig.text = data?.code?.ifEmpty { null } ?: "······"

        val devStatus = deviceStatus()
        val collected = mutableListOf<Source>()
        // Blocked or expired devices get no profiles at all, so only the status text and buttons
        // remain.
        if (devStatus == "active") {
            val local = store.localSources()
            // Server playlists come first and local lists after. Demo entries are dropped once the
            // user has any local list, for example 2 server lists with one demo plus 1 local list
            // gives 1 server and 1 local profile.
            data?.playlists?.let { serverLists ->
                collected += if (local.isNotEmpty()) serverLists.filterNot { it.isDemo() } else serverLists
            }
            collected += local
        }
        sources = collected

        // Adding needs an active device, and then either no panel data, login or M3U allowed, or
        // existing sources (which make "new profile from an existing list" possible).
        val canAdd = devStatus == "active" &&
            (data == null || data.allowLogin || data.allowM3u || sources.isNotEmpty())

        // atribui avatares distintos (roda de avatares) para quem ainda não tem
        val used = mutableSetOf<Int>()
        // A saved avatar is used as is. Otherwise the default index steps forward around the wheel
        // until it is unused: with defaults 3 and 3, the second profile gets 4. guard stops after
        // COUNT steps, so with every avatar taken a duplicate is accepted.
        val avatars = sources.map { src ->
            val custom = store.savedAvatar(src)
            val av = if (custom != null) custom
            else {
                var a = Avatars.defaultFor(src.profileKey())
                var guard = 0
                while (a in used && guard < Avatars.COUNT) { a = (a + 1) % Avatars.COUNT; guard++ }
                a
            }
            // Custom avatars are recorded too, so later defaults step around them.
            used += av
            av
        }
        // The click lambdas read managing when clicked, but the adapter is rebuilt on every mode
        // change anyway.
        val profiles = sources.mapIndexed { i, src ->
            Profile(
                name = src.name,
                avatar = avatars[i],
                editable = true,
                onClick = {
                    if (managing) editProfile(src) else openSource(src, isNew = false)
                },
                onLongClick = { editProfile(src); true },
            )
        }.toMutableList()
        // The Add tile goes last, after all sources, so its position equals sources.size.
        if (canAdd && !managing) {
            profiles += Profile("Adicionar", glyph = "+", onClick = { addProfile() })
        }
        profilesRow.adapter = ProfileAdapter(profiles, managing)
        profilesRow.visibility = if (profiles.isEmpty()) View.GONE else View.VISIBLE

        heading.text = if (managing) "Gerenciar perfis" else "Quem está assistindo?"
        manageBtn.text = if (managing) "✓  Concluído" else "✎  Gerenciar perfis"
        // The manage button hides when there is nothing to manage, but stays visible while
        // managing so the mode can be left.
        manageBtn.visibility = if (sources.isEmpty() && !managing) View.GONE else View.VISIBLE

        // assinatura: texto do botão de assinar/renovar
        val lic = data?.license ?: License()
        val price = lic.priceLabel
        // renew takes priority over the expired state for the button label.
        subscribeBtn.text = when {
            lic.renew -> "♛  Renovar"
            lic.state == "expired" -> "♛  Assinar"
            else -> "♛  Assinar agora"
        }
        // Hidden in manage mode and when the license is not subscribable.
        subscribeBtn.visibility =
            if (lic.subscribable && !managing) View.VISIBLE else View.GONE

        // texto de apoio
        val parts = mutableListOf<String>()
        val titulo: String
        // Branch order sets priority: manage mode, then no panel, blocked device, expired trial
        // license, and expired device access. Only the last two branches that add text add support
        // lines.
        when {
            managing -> {
                titulo = "Escolha um perfil para trocar o avatar, renomear ou remover"
            }
            !AppConfig.panelConfigured() -> {
                // Without a panel the title only prompts when there are no lists yet.
                titulo = if (sources.isEmpty()) "Entre com seu login ou adicione uma lista M3U" else ""
            }
            devStatus == "blocked" -> {
                parts += "Fale com o seu fornecedor e informe o código ao lado."
                titulo = "Este aparelho está bloqueado"
            }
            // The license check comes before the device expiry check, so an expired trial shows
            // the subscribe message even on an expired device.
            lic.state == "expired" -> {
                parts += "Assine por $price para continuar. Escolha Assinar."
                titulo = "Seu teste grátis acabou"
            }
            devStatus == "expired" -> {
                val qExp = data?.expiresAt ?: ""
                parts += "Vencido em ${isoToBr(qExp)}. Fale com o seu fornecedor para renovar e informe o código ao lado."
                titulo = "O acesso deste aparelho venceu"
            }
            else -> {
                val grants = data?.playlists
                // The "nothing sent yet" hint needs both no server playlists and no sources.
                if (grants.isNullOrEmpty() && sources.isEmpty()) {
                    parts += "Nenhuma lista foi enviada para este aparelho ainda. " +
                        "Informe o código ao lado ao seu fornecedor, ou entre com seu login."
                }
                // The !! is reached only after the null-or-empty check on the same field passes.
                if (!data?.expiresAt.isNullOrEmpty()) {
                    parts += "Acesso válido até ${isoToBr(data!!.expiresAt)}."
                }
                titulo = ""
            }
        }

        // destaque do teste grátis (com o status normal logo abaixo, se houver)
        if (lic.state == "trial") {
            // A daysLeft of 0 or below reads as the last day, and 1 uses the singular. With 3 days
            // the first line becomes "Teste grátis: 3 dias restantes. Assine por <price> quando
            // quiser."
            val dias = lic.daysLeft
            val quando = if (dias <= 0) "Último dia do teste grátis"
            else "Teste grátis: $dias ${if (dias == 1) "dia restante" else "dias restantes"}"
            // The trial line is put first, and any earlier support lines are kept as one block
            // below it.
            val rest = parts.joinToString("\n")
            parts.clear()
            parts += "$quando. Assine por $price quando quiser."
            if (rest.isNotEmpty()) parts += rest
        }
        homeSub.text = titulo
        homeSub.visibility = if (titulo.isEmpty()) View.GONE else View.VISIBLE
        // The panel notice is added after the trial reordering, so it always ends the text.
        data?.notice?.takeIf { it.isNotEmpty() }
            ?.let { parts += "Aviso: $it" }
        info.text = parts.joinToString("\n")

        // When there is no profile tile and no subscribe button, focus goes to Refresh so key
        // navigation still has a target.
        if (profiles.isEmpty() && !manageBtn.hasFocus() &&
            subscribeBtn.visibility != View.VISIBLE
        ) {
            findViewById<View>(R.id.refreshBtn).requestFocus()
        }

        // assinatura vencida: mostra direto o paywall
        if (lic.state == "expired" && !managing && !paywallOpen) showPaywall()
    }

    // --- ações do painel -------------------------------------------------------

    private fun addProfile() {
        val data = panel
        val options = mutableListOf<Pair<String, () -> Unit>>()
        // QR pairing needs a configured panel and an explicit allowQr; a null panel does not
        // enable it.
        if (AppConfig.panelConfigured() && data?.allowQr == true) {
            options += "Pelo celular (QR code) — mais rápido" to { showQr() }
        }
        if (sources.isNotEmpty()) {
            options += "Novo perfil com uma lista deste aparelho" to { profileFromExisting() }
        }
        if (data == null || data.allowLogin) {
            options += "Entrar com login (usuário e senha)" to { startLogin() }
        }
        if (data == null || data.allowM3u) {
            options += "Adicionar lista M3U (link)" to { addM3u() }
        }
        // A single option runs directly without a chooser dialog.
        if (options.size == 1) { options[0].second(); return }
        Dialogs.choose(this, "Adicionar perfil", options.map { it.first }) { options[it].second() }
    }

    private fun showQr() {
        val view = layoutInflater.inflate(R.layout.dialog_qr, null)
        val qrImage = view.findViewById<ImageView>(R.id.qr)
        val linkText = view.findViewById<TextView>(R.id.qrLink)
        val qrStatus = view.findViewById<TextView>(R.id.qrStatus)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setNegativeButton("Fechar", null)
            .create()
        // The playlist count when the dialog opens. A larger count in a later poll is taken as the
        // phone's upload having arrived.
        val before = panel?.playlists?.size ?: 0
        val job = lifecycleScope.launch {
            try {
                val grant = PanelApi.pair(store)
                qrImage.load(grant.qr) { crossfade(true) }
                linkText.text = grant.short
                qrStatus.text = "Aguardando você enviar pelo celular..."
                // Polls register every 4 s. A failed poll only skips that round, and the loop's
                // end means the code timed out.
                repeat(300) { // ~20 min
                    delay(4000)
                    val (data, raw) = try {
                        PanelApi.register(store)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        return@repeat
                    }
                    // On success the new response is stored and the dialog closed. Server lists
                    // lead the row, so the last server playlist's index is focused.
                    if (data.playlists.size > before) {
                        panel = data; store.panelCache = raw
                        dialog.dismiss()
                        buildHome()
                        profilesRow.focusPosition(data.playlists.size - 1)
                        setStatus("Lista \"${data.playlists.last().name}\" adicionada!")
                        return@launch
                    }
                }
                qrStatus.text = "O código expirou. Feche e abra de novo."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                qrStatus.text = "Não conseguimos gerar o código agora. Tente de novo em instantes."
            }
        }
        // Dismissing the dialog, by Close or after success, cancels the polling coroutine.
        dialog.setOnDismissListener { job.cancel() }
        dialog.show()
    }

    // --- assinatura: exibe o PIX --------------------------------------------------

    private fun showPaywall() {
        val data = panel
        val lic = data?.license ?: License()
        val view = layoutInflater.inflate(R.layout.dialog_paywall, null)
        val title = view.findViewById<TextView>(R.id.payTitle)
        val paySub = view.findViewById<TextView>(R.id.paySub)
        val qrBox = view.findViewById<View>(R.id.qrBox)
        val pixQr = view.findViewById<ImageView>(R.id.pixQr)
        val paySteps = view.findViewById<TextView>(R.id.paySteps)
        val payCode = view.findViewById<TextView>(R.id.payCode)
        val pixCode = view.findViewById<TextView>(R.id.pixCode)
        val copyBtn = view.findViewById<Button>(R.id.copyBtn)
        val payStatus = view.findViewById<TextView>(R.id.payStatus)

        val name = data?.appName?.ifEmpty { null } ?: getString(R.string.app_name)
        val price = lic.priceLabel
        title.text = "Assine o $name"
        paySub.text = (if (lic.state == "expired") "Seu teste grátis acabou." else "Aproveite sem limites.") +
            " $price • listas ilimitadas."
        val siteHost = AppConfig.PANEL_URL.replace(Regex("^https?://"), "")
        val code = data?.code?.ifEmpty { null } ?: "······"

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setNegativeButton("Fechar", null)
            .create()
        // Set before any path can dismiss. Both dismiss listeners below clear it again.
        paywallOpen = true

        // pagamento aprovado: atualiza o painel e fecha o paywall
        fun onPaid() {
            lifecycleScope.launch { ShowPaywallOnPaid(this@MainActivity, dialog).run() }
        }

        // orienta a assinar pelo site e acompanha a liberação do aparelho
        fun pollSite() {
            qrBox.visibility = View.GONE
            paySteps.text = "Para liberar este aparelho:\n" +
                "1. Acesse $siteHost/assinar no computador ou celular\n" +
                "2. Informe o código do aparelho e pague com PIX ($price)"
            payCode.text = code
            payCode.visibility = View.VISIBLE
            payStatus.text = "Assim que o pagamento for confirmado, o app libera sozinho."
            val poll = lifecycleScope.launch { PollSiteJob(this@MainActivity, dialog).run() }
            // This replaces any earlier dismiss listener, including the PIX job's one when PIX
            // generation failed.
            dialog.setOnDismissListener { paywallOpen = false; poll.cancel() }
        }

        // A PIX-capable license first tries an in-app charge and drops back to the site flow if
        // none can be made.
        if (lic.pix) {
            paySteps.text = "1. Abra o app do seu banco\n" +
                "2. Escolha pagar com PIX → ler QR code\n" +
                "3. Aponte para o código ao lado, ou use \"Copiar código PIX\""
            payStatus.text = "Gerando o PIX..."
            val payJob = lifecycleScope.launch {
                val pix = try {
                    PanelApi.pix(store)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                if (pix == null) {
                    // sem PIX no servidor agora: orienta a assinar pelo site
                    pollSite()
                    return@launch
                }
                try {
                    // A QR image that fails to decode is ignored, so the box stays as laid out and
                    // the copyable code below can still be used.
                    val bytes = Base64.decode(pix.qrBase64, Base64.DEFAULT)
                    pixQr.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                    qrBox.visibility = View.VISIBLE
                } catch (_: Exception) {
                }
                // The copy button is only shown when there is a text code to put on the clipboard.
                if (pix.qr.isNotEmpty()) {
                    pixCode.text = pix.qr
                    pixCode.visibility = View.VISIBLE
                    copyBtn.visibility = View.VISIBLE
                    copyBtn.setOnClickListener {
                        val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        cb.setPrimaryClip(ClipData.newPlainText("", pix.qr))
                        setStatus("Código PIX copiado. Cole no app do banco.")
                    }
                }
                payStatus.text = "Aguardando o pagamento..."
                // Polls the payment every 4 s. Failed checks skip a round, and any status other
                // than "approved" keeps waiting.
                repeat(450) { // ~30 min
                    delay(4000)
                    val st = try {
                        PanelApi.pixStatus(store, pix.paymentId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        return@repeat
                    }
                    if (st == "approved") {
                        onPaid()
                        return@launch
                    }
                }
            }
            // Closing the dialog clears paywallOpen and stops payment polling.
            dialog.setOnDismissListener { paywallOpen = false; payJob.cancel() }
        } else {
            // fallback para o site
            pollSite()
        }
        dialog.show()
    }

    // --- gerenciamento local (avatar / renomear / remover) ------------------------

    private fun editProfile(s: Source) {
        // Only local sources can be renamed or removed; panel lists only allow an avatar change.
        val options = if (s.origin == "local")
            listOf("Trocar avatar", "Renomear", "Remover deste aparelho")
        else listOf("Trocar avatar")
        // The else branch handles index 2, which only exists in the three-option list for local
        // sources.
        Dialogs.choose(this, s.name, options) {
            when (it) {
                0 -> Dialogs.pickAvatar(this, "Avatar de ${s.name}", store.avatarFor(s)) { av ->
                    store.setAvatar(s, av); refocusAfter(s)
                }
                1 -> Dialogs.askText(this, "Renomear perfil", "Novo nome", s.name) { name ->
                    if (name.isNotBlank()) { store.renameLocal(s.localIndex, name); refocusAfter(s) }
                }
                else -> Dialogs.confirm(this, "Remover perfil",
                    "Remover \"${s.name}\" deste aparelho?", "Remover") {
                    // After removal the old position may no longer exist, so focus goes to the
                    // first tile.
                    store.removeLocal(s.localIndex); buildHome(); profilesRow.focusPosition(0)
                }
            }
        }
    }

    // novo perfil copiando uma lista (e login) já adicionada pelo usuário
    private fun profileFromExisting() {
        val opts = mutableListOf<Source>()
        // Keeps the first source of each distinct list, so lists shared by several profiles are
        // offered once.
        for (src in sources) if (opts.none { it.sameListAs(src) }) opts += src
        fun create(base: Source) {
            Dialogs.askText(this, "Nome do perfil",
                "Quem vai usar este perfil? (usa a lista \"${base.name}\")", "") { name ->
                if (name.isBlank()) return@askText
                // A blank name aborts before anything is stored. Once a name is given the profile
                // exists even if the avatar pick is cancelled, and both paths refocus on it.
                val added = store.addProfile(base, name)
                Dialogs.pickAvatar(this, "Escolha um avatar para $name", store.avatarFor(added),
                    onCancel = { refocusAfter(added) }) { av ->
                    store.setAvatar(added, av); refocusAfter(added)
                }
            }
        }
        // With one distinct list the chooser is skipped.
        if (opts.size == 1) create(opts[0])
        else Dialogs.choose(this, "Qual lista o novo perfil vai usar?", opts.map { it.name }) { create(opts[it]) }
    }

    /**
     * Redraws, then finds the source by profile key and origin. If it is not found (-1), focus
     * falls back to the first tile.
     */
    private fun refocusAfter(s: Source) {
        buildHome()
        val i = sources.indexOfFirst { it.profileKey() == s.profileKey() && it.origin == s.origin }
        profilesRow.focusPosition(i.coerceAtLeast(0))
    }

    // --- M3U e login ---------------------------------------------------------------

    private fun addM3u() {
        Dialogs.askText(this, "Adicionar lista M3U",
            "Digite o endereço completo (http:// ou https://)", "http://", url = true) { url ->
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true) || url.length < 12) {
                setStatus("URL inválida. Use http://... ou https://..."); return@askText
            }
            Dialogs.askText(this, "Nome do perfil",
                "Como esta lista vai aparecer no início", "Minha lista") { name ->
                val src = Source(name.ifEmpty { "Minha lista" }, "", url = url)
                chooseAvatarThenOpen(src)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // tecla do menu: abre a edição do perfil focado
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // With nothing focused the key is handled normally. A focus outside the row gives -1.
            val focusedPos = profilesRow.findContainingViewHolder(currentFocus ?: return super.onKeyDown(keyCode, event))?.bindingAdapterPosition ?: -1
            // getOrNull ignores -1 and the Add tile, whose index equals sources.size.
            sources.getOrNull(focusedPos)?.let { editProfile(it); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    // URLs de login a tentar: a escolhida primeiro, depois as do painel e os domínios reservas.
    fun loginServers(first: String): List<String> =
        (listOf(first) + (panel?.dns ?: emptyList()) + AppConfig.FALLBACK_DNS)
            .map { it.trim().trimEnd(*charArrayOf()) }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }

    /**
     * Collects user, password and profile name in that order. An empty user or password stops the
     * chain silently.
     */
    private fun startLogin() {
        fun askCreds(typed: String) {
            Dialogs.askText(this, "Usuário", "Digite seu usuário") { user ->
                if (user.isEmpty()) return@askText
                Dialogs.askText(this, "Senha", "Digite sua senha", password = true) { pass ->
                    if (pass.isEmpty()) return@askText
                    Dialogs.askText(this, "Nome do perfil",
                        "Como esta lista vai aparecer no início (ex.: Minha TV)", "Minha TV") { name ->
                        val src = Source(name.ifEmpty { "Minha TV" }, "xtream",
                            server = typed, username = user, password = pass)
                        chooseAvatarThenOpen(src)
                    }
                }
            }
        }
        // DNS só é pedido se não houver nenhum domínio conhecido
        if (loginServers("").isEmpty()) {
            Dialogs.askText(this, "Servidor (DNS)",
                "Digite o endereço do servidor, ex.: http://dns.servidor.com:8080",
                "http://", url = true) { dns -> askCreds(dns.trimEnd(*charArrayOf())) }
        } else askCreds("")
    }

    // escolhe o avatar do perfil novo e só então abre a lista
    private fun chooseAvatarThenOpen(src: Source) {
        // Cancelling the avatar pick still opens the new source; only a pick saves an avatar.
        Dialogs.pickAvatar(this, "Escolha um avatar", store.avatarFor(src),
            onCancel = { openSource(src, isNew = true) }) { av ->
            store.setAvatar(src, av)
            openSource(src, isNew = true)
        }
    }

    private fun openSource(src: Source, isNew: Boolean) {
        // Cancelling the previous job means that only the latest chosen source keeps opening.
        openJob?.cancel()
        openJob = lifecycleScope.launch { OpenSourceAction(this@MainActivity, src, isNew).run() }
    }
}
