package syvodex.io.cardcast.util

import android.os.SystemClock
import android.util.Log

/**
 * Times named steps, such as one peer's connection, and logs how long each took.
 */
class Bencher {
    private val startTimes = HashMap<String, Long>()

    @Synchronized
    fun start(name: String) {
        startTimes[name] = SystemClock.elapsedRealtime()
    }

    /**
     * A name that was never started, or was already stopped, logs nothing.
     */
    @Synchronized
    fun stop(name: String) {
        val startTime = startTimes.remove(name) ?: return
        Log.v("Bencher", "$name took ${SystemClock.elapsedRealtime() - startTime} ms")
    }

    companion object {
        private val instance = Bencher()

        @JvmStatic
        fun sharedInstance() = instance
    }
}
