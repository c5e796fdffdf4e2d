/*
 * Shows the user's saved cards and reloads them from the adapter on each start, when a context is
 * available. Picking a card opens SavedCardActivity for the "savedCards" store with a read-only
 * flag set. The result goes to the host activity under SAVED_CARD_REQUEST. The floating action
 * button does nothing, and swipe-to-refresh is turned off.
 */
package syvodex.io.cardcast

import android.content.Intent
import android.graphics.Color
import android.support.design.widget.FloatingActionButton
import android.view.View

import syvodex.io.cardcast.activity.MainActivity
import syvodex.io.cardcast.activity.SavedCardActivity
import syvodex.io.cardcast.util.CardListRecyclerViewAdapter
import syvodex.io.cardcast.util.SavedCardListRecyclerViewAdapter

class SavedCardListFragment : CardListFragment() {

    override var adapter: CardListRecyclerViewAdapter = SavedCardListRecyclerViewAdapter()

    override fun onStart() {
        context?.let {
            refreshCards(it)
        }
        super.onStart()
    }

    override fun show(card: Card?) {
        val intent = Intent(context, SavedCardActivity::class.java)
        intent.putExtra("cardId", card?.id)
        intent.putExtra("cardStoreName", "savedCards")
        // This extra is set only by this list, which marks the card as a saved card being viewed.
        intent.putExtra("viewSavedCard", true)
        intent.putExtra("primaryColor", card?.style?.primaryColor ?: Color.WHITE)
        activity?.startActivityForResult(intent, MainActivity.SAVED_CARD_REQUEST)
    }

    override fun pressedFloatingActionButton(fab: FloatingActionButton) {
        // No card creation possible in SavedCardListFragment
    }

    override fun setupSwipeRefreshLayout(view: View) {
        super.setupSwipeRefreshLayout(view)
        // Set after the base setup, so whatever the base configures still runs before the refresh
        // is turned off.
        swipeRefreshLayout.isEnabled = false
    }

    override fun onSwipeRefresh() {
        // Swipe to refresh not available in SavedCardListFragment
    }
}
