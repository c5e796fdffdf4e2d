/*
 * Binds an unfinished card to a placeholder row by putting its download progress on a rounded
 * progress bar. A null card is logged and leaves the bar unchanged.
 */
package syvodex.io.cardcast.util

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.R
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar

class PlaceholderCardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private val progressBar: RoundCornerProgressBar

    init {
        // Looked up once when the holder is built, so every rebind reuses the same bar.
        progressBar = v.findViewById(R.id.rounded_progress_bar)
    }

    fun setCard(card: Card?) {
        if(card == null) {
            Log.e("PlaceholderCVH", "Null card was passed to viewHolder.")
            return
        }

        Log.v("PlaceholderCVH", "Setting progress to.. " +
                "${card.downloadProgress} for card ID ${card.id}")
        progressBar.progress = card.downloadProgress.toFloat()

        progressBar.animate()
    }
}
