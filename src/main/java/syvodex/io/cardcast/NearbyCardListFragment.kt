/*
 * Shows cards received from nearby devices. On the first start it saves a tutorial card into the
 * "nearbyCards" store and records that the tutorial is done. A one-thread scheduled executor,
 * created in onCreate and shut down in onDestroy, refreshes the adapter every 65 seconds on the
 * main thread so the time stamps stay current. update and updateWithProgress apply incoming card
 * changes and scroll back to the top only if the list was already there. Swiping only resets the
 * device cache.
 */
package syvodex.io.cardcast

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.util.Log

import syvodex.io.cardcast.activity.MainActivity
import syvodex.io.cardcast.activity.NearbyCardActivity
import syvodex.io.cardcast.util.CardListRecyclerViewAdapter
import syvodex.io.cardcast.util.NearbyCardListRecyclerViewAdapter

import java.util.Calendar
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class NearbyCardListFragment : CardListFragment() {

    override var adapter: CardListRecyclerViewAdapter = NearbyCardListRecyclerViewAdapter()

    /**
     * Set in onCreate; onDestroy depends on that assignment having run.
     */
    private lateinit var timestampExecutor: ScheduledThreadPoolExecutor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupTimestampExecutor()
    }

    override fun onDestroy() {
        // The executor's thread holds this fragment, so it ends with it.
        timestampExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onStart() {
        // The tutorial card is saved before refreshCards runs, so it shows in the first list load.
        // The done flag is set only after the save.
        if (!Global.hasDoneTutorial(activity)) {
            CardStore.save(tutorialCard(), "nearbyCards", activity)
            Global.setDoneTutorial(activity, true)
        }
        context?.let {
            refreshCards(it)
        }
        super.onStart()
    }

    /**
     * Calls getString, so the fragment must be attached to a context. createdAt is the current
     * time.
     */
    private fun tutorialCard() = Card("tutorial").apply {
        name = getString(R.string.getting_started)
        description = getString(R.string.tutorial_card_body)
        link = getString(R.string.tutorial_card_link_title)
        createdAt = Calendar.getInstance().timeInMillis
        style = Style(Color.WHITE, Color.WHITE, cardcastBlue)
        downloadProgress = 101
    }

    /**
     * On API 23 and later it reads the color through the activity and uses white if the activity
     * is null. Older versions use the deprecated Resources.getColor.
     */
    private val cardcastBlue: Int
        @Suppress("DEPRECATION")
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity?.getColor(R.color.cardcast_blue) ?: Color.WHITE
            } else {
                resources.getColor(R.color.cardcast_blue)
            }
        }

    fun update(card: Card) {
        Log.v("yeah", "update")
        // Checks whether the first item is fully visible before the adapter changes. If it is, the
        // list scrolls back to position 0 afterwards. The layout manager must be a
        // GridAutofitLayoutManager, or this cast throws.
        val scrollToTop = (recyclerView.layoutManager as GridAutofitLayoutManager).findFirstCompletelyVisibleItemPosition() == 0
        adapter.update(card)
        if (scrollToTop) {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    fun updateWithProgress(cardId: String, progress: Int) {
        Log.v("yeah", "update")
        val scrollToTop = (recyclerView.layoutManager as GridAutofitLayoutManager).findFirstCompletelyVisibleItemPosition() == 0
        adapter.updateWithProgress(cardId, progress)
        // Unlike update, this also re-checks the empty-list label, because a progress update can
        // change the number of cards shown.
        setNoCardsLabelVisibility()
        if (scrollToTop) {
            recyclerView.smoothScrollToPosition(0)
        }
    }

    override fun pressedFloatingActionButton(fab: FloatingActionButton) {
        // No card creation possible in NearbyCardListFragment
    }

    // Periodically refreshes the time stamps on the nearby cards
    private fun setupTimestampExecutor() {
        // A single thread runs the refreshes, so two refreshes never run at the same time.
        timestampExecutor = ScheduledThreadPoolExecutor(1)
        // First run is immediate, then every 65 s after each run ends. The refresh touches views,
        // so it is handed to the main thread.
        timestampExecutor.scheduleWithFixedDelay(object : Runnable {
            override fun run() {
                // If the fragment is detached, activity is null and that run does nothing.
                activity?.runOnUiThread { refreshAdapter() }
            }
        }, 0, 65, TimeUnit.SECONDS)
    }

    override fun onSwipeRefresh() {
        // This only clears the device cache; the list itself is not reloaded here.
        Global.resetDeviceCache()
    }

    override fun show(card: Card?) {
        val intent = Intent(context, NearbyCardActivity::class.java)
        intent.putExtra("cardId", card?.id)
        intent.putExtra("cardStoreName", "nearbyCards")
        intent.putExtra("primaryColor", card?.style?.primaryColor ?: Color.WHITE)
        activity?.startActivityForResult(intent, MainActivity.NEARBY_CARD_REQUEST)
    }
}
