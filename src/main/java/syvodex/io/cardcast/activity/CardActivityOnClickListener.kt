package syvodex.io.cardcast.activity

import android.view.View

/**
 * Wraps a Kotlin function as a [View.OnClickListener]
 */
internal class CardActivityOnClickListener(private val function: (View?) -> Unit) : View.OnClickListener {
    /**
     * The view may be null and is passed to the function unchanged.
     */
    override fun onClick(v: View?) {
        function(v)
    }
}
