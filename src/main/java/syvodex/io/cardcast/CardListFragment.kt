package syvodex.io.cardcast

import android.content.Context
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import syvodex.io.cardcast.activity.MainActivity
import syvodex.io.cardcast.util.CardListRecyclerViewAdapter

abstract class CardListFragment : Fragment(), CardListRecyclerViewAdapter.Listener {
    lateinit var recyclerView : RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var fab : FloatingActionButton
    /**
     * Nullable because it is set only in onCreateView; until then setNoCardsLabelVisibility does
     * nothing.
     */
    private var noCardsLabel : TextView? = null

    // MARK: - Callbacks
    /**
     *  Interface that returns the Fragment Adapter
     */
    abstract var adapter : CardListRecyclerViewAdapter

    /**
     *  Interface method executed when recyclerview refreshed
     */
    abstract fun onSwipeRefresh()

    /**
     *  Interface method executed when pressed Fab Button
     */
    abstract fun pressedFloatingActionButton(fab: FloatingActionButton)

    /**
     * Interface method that that is executed when a Card is selected
     * @param card :    The selected card
     */
    abstract fun show(card: Card?)

    // MARK: Lifecycle
    /**
     *  Always inflate layout, this method is always called by the Android OS
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_card_list, container, false)

        setupSwipeRefreshLayout(view)
        // This fragment receives the adapter's selections through onSelect.
        adapter.listener = this
        setupRecyclerView(view)
        noCardsLabel = view.findViewById(R.id.card_list_fragment_text_view)

        fab = view.findViewById(R.id.card_list_fragment_fab)
        // Starts hidden every time the view is created.
        fab.visibility = View.INVISIBLE

        // Forward fab clicks
        fab.setOnClickListener { _ ->
            pressedFloatingActionButton(fab)
        }
        return view
    }

    override fun onStart() {
        super.onStart()

        // Show the label when there are no cards
        setNoCardsLabelVisibility()
    }

    // MARK: - Recycler View
    /**
     * Refreshes the adapter
     */
    fun refreshAdapter() {
        adapter.notifyDataSetChanged()
        setNoCardsLabelVisibility()
    }

    /**
     * Setup the swipe refresh layout
     * @param view :   The view where the swipe refresh layout is located
     */
    open fun setupSwipeRefreshLayout(view: View) {
        swipeRefreshLayout = view.findViewById(R.id.card_list_fragment_swipe_refresh_layout)
        swipeRefreshLayout.setOnRefreshListener {
            onSwipeRefresh()
            // Cleared as soon as onSwipeRefresh returns, so the spinner stops then even if that
            // work continues asynchronously.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    fun setNoCardsLabelVisibility() {
        // INVISIBLE keeps the label's space in the layout.
        noCardsLabel?.visibility = if (adapter.cards.isEmpty())  View.VISIBLE else View.INVISIBLE
    }

    /**
     * Set selected card
     * @param card
     */
    override fun onSelect(card: Card) {
        show(card)
    }

    /**
     * Sets up the recycler view
     * @param v :   The content view containing the recycler view
     */
    private fun setupRecyclerView(v : View) {
        recyclerView = v.findViewById(R.id.card_list_fragment_recycler_view)

        val displayMetrics = resources.displayMetrics
        val width = displayMetrics.widthPixels
        // At least one column. For example, 1080 px wide with dpToPx(activity, 300) = 900 gives
        // (1080 - 8) / 900 = 1 column.
        val numColumns = Math.max((width - 8) / MainActivity.dpToPx(activity, 300), 1)
        // Width left after 4 dp per column, split evenly: with dpToPx(activity, 4) = 12 and one
        // column, 1080 - 12 = 1068 px.
        val columnWidth = (width - MainActivity.dpToPx(activity, 4 * numColumns)) / numColumns

        val gridLayoutManager = GridAutofitLayoutManager(context, columnWidth)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    open fun refreshCards(context: Context) {
        adapter.refreshData(context)
        setNoCardsLabelVisibility()
    }
}
