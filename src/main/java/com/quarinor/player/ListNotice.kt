package com.quarinor.player

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * Decide se o aviso de vencimento da lista deve aparecer.
 */
data class ListNotice(
    val urgent: Boolean,   // true = a lista vence hoje ou amanha (<=24h)
    val title: String,
    val date: String,      // dd/MM/yyyy
) {
    companion object {
        fun make(expUnix: Long, nowMs: Long = System.currentTimeMillis()): ListNotice? {
            if (expUnix <= 0) return null
            val expMs = expUnix * 1000
            val hours = (expMs - nowMs) / 3_600_000.0
            // Only an expiry strictly in the future and at most 72h away gives a notice; an
            // expired or farther list gets null.
            if (hours <= 0 || hours > 72) return null
            val date = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(expMs))
            return if (hours <= 24) {
                val exp = Calendar.getInstance().apply { timeInMillis = expMs }
                val now = Calendar.getInstance().apply { timeInMillis = nowMs }
                // Year*1000 plus day-of-year gives one comparable key per calendar day in the
                // default time zone.
                val expDay = exp.get(Calendar.YEAR) * 1000 + exp.get(Calendar.DAY_OF_YEAR)
                val nowDay = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR)
                // Mesmo dia de calendario = "hoje"; dentro de 24h e outro dia = "amanha".
                val title = if (expDay == nowDay) "Sua lista vence hoje" else "Sua lista vence amanhã"
                ListNotice(true, title, date)
            } else {
                // Here hours is in (24, 72], so the count is 2 or 3. For example, 50h gives
                // ceil(50/24) = 3 dias.
                ListNotice(false, "Sua lista vence em ${ceil(hours / 24).toInt()} dias", date)
            }
        }
    }
}
