package com.quarinor.player

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and lets the IO threads work) until [done] holds or time runs out. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}
