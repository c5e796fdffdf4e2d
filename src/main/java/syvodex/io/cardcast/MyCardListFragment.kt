/*
 * Shows the user's own cards and is the only list here whose floating action button does
 * something: it opens EditCardActivity to create a card. Each refresh first gives the adapter the
 * id of the card being broadcast, then reloads the data and updates the empty-list label. Picking
 * a card opens EditableCardActivity. Both activities are started from the host activity with
 * request codes from MainActivity, so their results go to that activity. Swipe-to-refresh is
 * turned off.
 */
package syvodex.io.cardcast

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import syvodex.io.cardcast.activity.EditCardActivity
import syvodex.io.cardcast.activity.EditableCardActivity
import syvodex.io.cardcast.activity.MainActivity
import syvodex.io.cardcast.util.CardListRecyclerViewAdapter
import syvodex.io.cardcast.util.MyCardListRecyclerViewAdapter

class MyCardListFragment : CardListFragment(), CardListRecyclerViewAdapter.Listener {

    override var adapter: CardListRecyclerViewAdapter = MyCardListRecyclerViewAdapter()

    /**
     * Reloads the cards on every start, before the base onStart runs; if there is no context,
     * nothing is reloaded.
     */
    override fun onStart() {
        context?.let {
            refreshCards(it)
        }
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Runs after super.onCreateView, which builds the view that this method returns.
        fab.visibility = View.VISIBLE
        return view
    }

    override fun refreshCards(context: Context) {
        (adapter as? MyCardListRecyclerViewAdapter)?.let {
            it.broadcastingCardId = Global.getBroadcastingCardId(context)
        }

        adapter.refreshData(context)
        setNoCardsLabelVisibility()
    }

    override fun pressedFloatingActionButton(fab: FloatingActionButton) {
        startEditCardActivity()
    }

    /**
     * A null card sends a null cardId and falls back to a white primary color.
     */
    override fun show(card: Card?) {
        val intent = Intent(activity, EditableCardActivity::class.java)
        intent.putExtra("cardId", card?.id)
        intent.putExtra("cardStoreName", "myCards")
        intent.putExtra("primaryColor", card?.style?.primaryColor ?: Color.WHITE)
        activity?.startActivityForResult(intent, MainActivity.EDITABLE_CARD_REQUEST)
    }

    private fun startEditCardActivity() {
        val intent = Intent(activity, EditCardActivity::class.java)
        activity?.startActivityForResult(intent, MainActivity.EDIT_CARD_REQUEST)
    }

    override fun onSelect(card: Card) {
        show(card)
    }

    override fun setupSwipeRefreshLayout(view: View) {
        super.setupSwipeRefreshLayout(view)
        // Turned off after the base setup so that any setup done in the base class still runs.
        swipeRefreshLayout.isEnabled = false
    }

    override fun onSwipeRefresh() {
        // Swipe to refresh not available in MyCardListFragment
    }
}
