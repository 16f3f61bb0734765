/*
 * Shows a card at the bottom of the activity that warns the list is about to expire, at most once
 * per key per day. offer gets a ListNotice from the account expiry, checks and records a key in
 * SharedPreferences, then calls show. show builds every view in code and picks a wide or a stacked
 * layout from the screen width. It slides the card in, and removes it when the button is clicked
 * or after 15 seconds, then gives focus back to the view that had it before.
 */
package com.quarinor.player

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Aviso de vencimento da lista. Some sozinho em 15s e aparece no maximo uma vez
 * por lista por dia (dedupe por chave perfil|tipo|dia em SharedPreferences).
 */
object ListNoticeUi {

    fun offer(activity: Activity) {
        val src = Session.source ?: return
        val acc = Session.account
        // A null account turns into an expiry of 0, which make rejects, so no card is shown.
        val notice = ListNotice.make(acc?.expUnix ?: 0) ?: return
        val prefs = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Only the last key is stored, so a change of urgency on the same day gives a new key. For
        // example, a 3d notice seen at 10:00 still allows the 24h notice at 22:00. The day comes
        // from the device's default time zone.
        val key = src.profileKey() + "|" + (if (notice.urgent) "24h" else "3d") + "|" + day
        if (prefs.getString("list_notice_shown", "") == key) return
        // The key is saved before show runs, so the notice counts as shown even when show finds no
        // content view.
        prefs.edit().putString("list_notice_shown", key).apply()
        show(activity, notice)
    }

    private fun show(activity: Activity, notice: ListNotice) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val dm = activity.resources.displayMetrics
        val density = dm.density
        // The value is truncated: at density 2.75, dp(11) is 30.25, which becomes 30.
        val dp = { v: Int -> (v * density).toInt() }
        val accent = Color.parseColor(if (notice.urgent) "#FF8A7A" else "#F5C04A")
        // The width is compared in dp. A width of 1920px at density 2 is 960dp, which counts as
        // large. A width of 1080px at density 2.75 is about 393dp, which does not.
        val large = dm.widthPixels / density >= 700

        val mark = ImageView(activity).apply {
            setImageResource(R.drawable.crown)
            setPadding(dp(11), dp(11), dp(11), dp(11))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dp(2), accent)
                setColor(Color.TRANSPARENT)
            }
        }
        val titleTv = TextView(activity).apply {
            text = notice.title
            setTextColor(Color.WHITE)
            textSize = if (large) 22f else 18f
            typeface = Typeface.DEFAULT_BOLD
        }
        // Both texts start with a period because they are appended directly after the date.
        val bodyText = if (notice.urgent)
            ". Fale agora com o seu vendedor para renovar e não ficar sem sinal."
        else
            ". Fale com o seu vendedor para renovar e continuar assistindo sem interrupção."
        val body = TextView(activity).apply {
            text = SpannableStringBuilder("Vencimento: ").apply {
                // s marks where the date starts, so both spans cover only the date and not the
                // label or bodyText.
                val s = length
                append(notice.date)
                setSpan(ForegroundColorSpan(accent), s, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), s, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                append(bodyText)
            }
            setTextColor(Color.parseColor("#C8C8D0"))
            textSize = if (large) 15f else 14f
        }
        val ok = TextView(activity).apply {
            text = "Entendi"
            setTextColor(Color.parseColor("#17120A"))
            textSize = if (large) 16f else 15f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(dp(26), dp(12), dp(26), dp(12))
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(accent) }
            isFocusable = true
            // The button can take D-pad focus but does not grab focus on touch.
            isFocusableInTouchMode = false
            isClickable = true
        }
        val text = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleTv)
            addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }
        val card = LinearLayout(activity).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(Color.parseColor("#1C1C24"))
                setStroke(dp(2), accent)
            }
            setPadding(dp(20), dp(18), dp(20), dp(18))
            elevation = dp(16).toFloat()
        }
        if (large) {
            card.orientation = LinearLayout.HORIZONTAL
            card.gravity = Gravity.CENTER_VERTICAL
            card.addView(mark, LinearLayout.LayoutParams(dp(54), dp(54)))
            card.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(18); marginEnd = dp(18)
            })
            card.addView(ok)
        } else {
            card.orientation = LinearLayout.VERTICAL
            val headRow = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(mark, LinearLayout.LayoutParams(dp(46), dp(46)))
                // titleTv was already added to text. A view can have only one parent, so it must
                // be removed before headRow adds it.
                text.removeView(titleTv)
                addView(titleTv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
            }
            card.addView(headRow)
            card.addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            // phone: botao largura total.
            card.addView(ok, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        }

        val margin = dp(if (large) 48 else 14)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(margin, 0, margin, dp(if (large) 32 else 84))
        }
        // The focused view is saved before the card can take focus, so dismiss can give focus back
        // to it.
        val restoreFocus = activity.currentFocus
        // Both the click and the 15s timer call dismiss. The gone flag makes the second call do
        // nothing, so the exit animation never starts twice.
        var gone = false
        fun dismiss() {
            if (gone) return
            gone = true
            // The card is only removed from its parent after the slide-out ends, so it stays
            // visible while it animates.
            card.animate().translationY(dp(240).toFloat()).alpha(0f).setDuration(220)
                .withEndAction { (card.parent as? ViewGroup)?.removeView(card); restoreFocus?.requestFocus() }
                .start()
        }
        ok.setOnClickListener { dismiss() }
        content.addView(card, lp)
        // The start position is set after addView, so the card begins 240dp lower and transparent,
        // then animates up into place.
        card.translationY = dp(240).toFloat()
        card.alpha = 0f
        card.animate().translationY(0f).alpha(1f).setDuration(380).start()
        // Focus moves to the button only in the wide layout.
        if (large) ok.requestFocus()
        card.postDelayed({ dismiss() }, 15_000) // some sozinho em 15s
    }
}
