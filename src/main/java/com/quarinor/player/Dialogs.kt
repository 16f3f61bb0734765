/*
 * Builds the app's AlertDialogs: free text input, a pick from a list, a yes/no confirmation and an
 * avatar grid. Each one reports its result only through its callback. Every "Cancelar" button has
 * a null listener, so it just closes the dialog without calling back.
 */
package com.quarinor.player

import android.app.Activity
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

object Dialogs {

    fun askText(
        activity: Activity,
        title: String,
        message: String,
        initial: String = "",
        password: Boolean = false,
        url: Boolean = false,
        numeric: Boolean = false,
        onOk: (String) -> Unit,
    ) {
        // The field uses a fixed id, is single-line, and places the cursor after the initial text.
        val input = EditText(activity).apply {
            id = R.id.dialogInput
            setText(initial)
            setSelection(initial.length)
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_DONE
            // The first matching branch wins. numeric beats password and password beats url, so
            // password plus url gives a plain password field.
            inputType = when {
                numeric && password -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                numeric -> InputType.TYPE_CLASS_NUMBER
                password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                url -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            }
        }
        // Converts 20 dp to pixels, so a density of 2.0 gives 40 px at the sides and 20 px at the
        // top.
        val padPx = (20 * activity.resources.displayMetrics.density).toInt()
        val container = FrameLayout(activity).apply {
            setPadding(padPx, padPx / 2, padPx, 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setView(container)
            .setPositiveButton("OK") { _, _ -> onOk(input.text.toString().trim()) }
            .setNegativeButton("Cancelar", null)
            .create()
        // The keyboard's Done key does the same as OK: it closes the dialog and passes the trimmed
        // text. Returning true consumes the event.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.dismiss()
                onOk(input.text.toString().trim())
                true
            } else false
        }
        dialog.show()
        // Focus is requested after show() so the field is attached to the dialog's window when it
        // takes focus.
        input.requestFocus()
    }

    /**
     * onPick receives the position of the tapped entry in options.
     */
    fun choose(activity: Activity, title: String, options: List<String>, onPick: (Int) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(options.toTypedArray()) { _, which -> onPick(which) }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    fun confirm(activity: Activity, title: String, message: String, okLabel: String, onOk: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(okLabel) { _, _ -> onOk() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /** Grade de avatares em 6 colunas. */
    fun pickAvatar(activity: Activity, title: String, current: Int, onCancel: (() -> Unit)? = null, onPick: (Int) -> Unit) {
        val recycler = RecyclerView(activity).apply {
            val padPx = (16 * activity.resources.displayMetrics.density).toInt()
            setPadding(padPx, padPx / 2, padPx, 0)
            clipToPadding = false
            layoutManager = GridLayoutManager(activity, 6)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(recycler)
            .setNegativeButton(if (onCancel != null) "Pular" else "Cancelar") { _, _ -> onCancel?.invoke() }
            .create()
        // Set by the avatar callback before it dismisses the dialog, and read by the cancel
        // listener.
        var picked = false
        // Fechar o diálogo após escolher não conta como cancelamento.
        dialog.setOnCancelListener { if (!picked) onCancel?.invoke() }
        // AvatarAdapter receives current and reports the chosen index, which is forwarded to
        // onPick after the dialog closes.
        recycler.adapter = AvatarAdapter(current) { idx ->
            picked = true
            dialog.dismiss()
            onPick(idx)
        }
        dialog.show()
    }
}
