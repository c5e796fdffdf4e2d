package syvodex.io.cardcast.util

import android.os.Handler
import android.os.Looper

/**
 * Runs the callback once on the main thread when the given seconds pass with no reset.
 */
class TimeoutTimer(private val seconds: Int, private val callback: Runnable) {
    private val handler = Handler(Looper.getMainLooper())

    fun start() {
        handler.postDelayed(callback, seconds * 1000L)
    }

    /**
     * Counts again from zero.
     */
    fun reset() {
        stop()
        start()
    }

    fun stop() {
        handler.removeCallbacks(callback)
    }
}
