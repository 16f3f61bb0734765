/*
 * Shows a splash screen with the app name and a crown animation, then opens MainActivity. The name
 * comes from cached panel data when it parses to a non-blank name; otherwise it comes from the
 * string resource. Once layout has run, an AnimatorSet fades the crown in, then slides the crown
 * and the name into place. When the set ends, or when any key is pressed, next() runs; the done
 * flag makes sure it launches MainActivity only once.
 */
package com.quarinor.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    /**
     * Set only inside the posted block, so it stays null if next() runs before layout; the cancel
     * call is then skipped.
     */
    private var anim: AnimatorSet? = null
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // A parse failure, a missing cache or a blank name all fall back to R.string.app_name.
        val appName = Store(this).panelCache?.let { raw -> runCatching { PanelData.parse(raw).appName }.getOrNull() }
            ?.takeIf { it.isNotBlank() } ?: getString(R.string.app_name)
        val styled = SpannableString(appName).apply {
            // For "Quarinor Player" the last space is at 8, so characters 9 to 15 ("Player") get
            // the accent color; with no space, or only a leading one, the text stays unstyled.
            val space = appName.lastIndexOf(' ')
            if (space > 0) setSpan(ForegroundColorSpan(0xFFF5C04A.toInt()), space + 1, appName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val name = findViewById<TextView>(R.id.splashName)
        name.text = styled
        val crown = findViewById<View>(R.id.crownBox)
        val shine = findViewById<ImageView>(R.id.shine)

        // Posted so that name.width is measured before the offsets are computed.
        crown.post {
            val dn = resources.displayMetrics.density
            // Half of the text width plus its start margin, e.g. (200 + 20) / 2 = 110px; shifting
            // both views right by this centres the crown before they slide.
            val fullShift = (name.width + (name.layoutParams as ViewGroup.MarginLayoutParams).marginStart) / 2f
            crown.translationX = fullShift
            name.translationX = fullShift - 18 * dn
            val standardEaseOut = PathInterpolator(0.2f, 0f, 0f, 1f)
            val compose = ObjectAnimator.ofPropertyValuesHolder(
                crown,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.9f, 1f),
            ).apply {
                duration = 420L
                interpolator = DecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter() {
                    // Runs at 420ms, so the shine starts after the crown has faded in.
                    override fun onAnimationEnd(animation: Animator) {
                        // Compose finished: swap in the shine animation and start it.
                        shine.setImageResource(R.drawable.crown_shine)
                        (shine.drawable as? AnimationDrawable)?.start()
                    }
                })
            }
            val crownSlide = ObjectAnimator.ofFloat(crown, View.TRANSLATION_X, fullShift, 0f).apply {
                duration = 520L
                // The crown moves from 760 to 1280ms and the text from 800 to 1320ms, so the text
                // trails slightly.
                startDelay = 760L
                interpolator = standardEaseOut
            }
            val textSlide = ObjectAnimator.ofPropertyValuesHolder(
                name,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, fullShift - 18 * dn, 0f),
            ).apply {
                duration = 520L
                startDelay = 800L
                interpolator = standardEaseOut
            }
            anim = AnimatorSet().apply {
                playTogether(compose, crownSlide, textSlide)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Cancelling the set in next() also reaches this callback; the done guard
                        // makes that second call do nothing.
                        window.decorView.postDelayed({ next() }, 600)
                    }
                })
                start()
            }
        }
    }

    /**
     * Consumes every key, Back included, and skips the rest of the animation.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = true.also { next() }

    private fun next() {
        if (done || isFinishing) return
        done = true
        anim?.cancel()
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }
}
