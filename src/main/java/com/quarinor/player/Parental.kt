package com.quarinor.player

import android.app.Activity
import android.widget.Toast

/**
 * Parental controls for adult content. When a PIN is set, adult titles stay
 * locked until the PIN is entered for the session.
 */
object Parental {
    val ADULT = Regex("(adult|adulto|xxx|\\+ ?18|18 ?\\+|porn|er[oó]tic|sexo|playboy|hentai)", RegexOption.IGNORE_CASE)

    fun pin(): String = Session.parentalPin
    /**
     * Stays false for the rest of the session once the PIN has been entered.
     */
    fun active(): Boolean = pin().isNotEmpty() && !Session.parentalUnlocked
    fun isAdult(name: String?) = !name.isNullOrEmpty() && ADULT.containsMatchIn(name)
    fun locked(name: String?) = active() && isAdult(name)

    /**
     * Hides an item when its flag, its title or its meta matches.
     */
    fun filter(items: List<Item>): List<Item> = if (!active()) items
        else items.filter { !it.adult && !isAdult(it.title) && !isAdult(it.meta) }

    fun ask(activity: Activity, onOk: () -> Unit) {
        Dialogs.askText(activity, "Controle dos pais", "Digite o PIN para liberar o conteúdo adulto", numeric = true, password = true) { p ->
            if (p.isEmpty()) return@askText
            if (p == pin()) { Session.parentalUnlocked = true; onOk() } else Toast.makeText(activity, "PIN incorreto.", Toast.LENGTH_SHORT).show()
        }
    }
}
