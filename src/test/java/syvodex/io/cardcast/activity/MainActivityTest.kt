package syvodex.io.cardcast.activity

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardListFragment
import syvodex.io.cardcast.CardStore
import syvodex.io.cardcast.Global
import syvodex.io.cardcast.R
import syvodex.io.cardcast.util.PlaceholderCardViewHolder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantPermissions() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun card(id: String, name: String = id) = Card(id).apply { this.name = name }

    /** The names that a tab's list shows, in order. */
    private fun shown(fragment: CardListFragment): List<String> {
        val list = fragment.recyclerView
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.adapter!!.itemCount).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.card_view_text_view_name).text.toString()
        }
    }

    private fun noCardsLabel(fragment: CardListFragment) =
            fragment.view!!.findViewById<View>(R.id.card_list_fragment_text_view).visibility

    @Test
    fun eachTabShowsItsStore() {
        Global.setDoneTutorial(app, true)
        CardStore.save(card("older"), "nearbyCards", app)
        Thread.sleep(5)
        CardStore.save(card("newer"), "nearbyCards", app)
        CardStore.save(card("mine"), "myCards", app)
        CardStore.save(card("broadcast"), "myCards", app)
        Global.setBroadcastingCardId(app, "broadcast")

        val tabs = launch().get().adapter
        assertEquals(listOf("newer", "older"), shown(tabs.nearbyCardListFragment))
        assertEquals(View.INVISIBLE, noCardsLabel(tabs.nearbyCardListFragment))
        assertEquals(listOf<String>(), shown(tabs.savedCardListFragment))
        assertEquals(View.VISIBLE, noCardsLabel(tabs.savedCardListFragment))

        val myCards = tabs.myCardListFragment
        assertEquals(setOf("mine", "broadcast"), shown(myCards).toSet())
        val marks = (0..1).associate {
            val row = myCards.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView
            row.findViewById<TextView>(R.id.card_view_text_view_name).text.toString() to
                    row.findViewById<View>(R.id.card_view_text_view_broadcasting).visibility
        }
        assertEquals(mapOf("mine" to View.GONE, "broadcast" to View.VISIBLE), marks)
    }

    @Test
    fun theTutorialCardComesOnceAndItsLinkOpensMyCards() {
        val main = launch().get()
        val nearby = main.adapter.nearbyCardListFragment
        assertEquals(listOf(app.getString(R.string.getting_started)), shown(nearby))

        nearby.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.NEARBY_CARD_REQUEST, intent.requestCode)
        val tutorial = Robolectric.buildActivity(NearbyCardActivity::class.java, intent.intent).setup().get()
        tutorial.findViewById<TextView>(R.id.card_activity_text_view_link).performClick()
        assertEquals(MainActivity.RESULT_GO_TO_MY_CARDS, shadowOf(tutorial).resultCode)
        shadowOf(main).receiveResult(intent.intent, MainActivity.RESULT_GO_TO_MY_CARDS, null)
        assertEquals(2, main.viewPager.currentItem)

        // Once: a deleted tutorial card does not come back.
        CardStore.delete(Card(Global.TUTORIAL_CARD_ID), "nearbyCards", app)
        assertEquals(listOf<String>(), shown(launch().get().adapter.nearbyCardListFragment))
    }

    @Test
    fun downloadProgressShowsAPlaceholderThatTheCardReplacesOrAFailureRemoves() {
        Global.setDoneTutorial(app, true)
        val nearby = launch().get().adapter.nearbyCardListFragment
        val broadcasts = LocalBroadcastManager.getInstance(app)

        Global.broadcastCardProgress("incoming", 40, app)
        Global.broadcastCardProgress("failing", 10, app)
        idle()
        assertEquals(2, nearby.recyclerView.adapter!!.itemCount)
        nearby.recyclerView.layout(0, 0, 1080, 1920)
        val placeholder = nearby.recyclerView.findViewHolderForAdapterPosition(1) as PlaceholderCardViewHolder
        assertEquals(40f, (placeholder.itemView.findViewById<View>(R.id.rounded_progress_bar)
                as com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar).progress)

        CardStore.save(card("incoming", "Ada"), "nearbyCards", app)
        broadcasts.sendBroadcast(Intent(Global.CARD_UPDATE_EVENT)
                .putExtra("cardId", "incoming").putExtra("cardStoreName", "nearbyCards"))
        Global.broadcastCardProgress("failing", -1, app)
        idle()
        assertEquals(listOf("Ada"), shown(nearby))
        assertNull(nearby.recyclerView.findViewHolderForAdapterPosition(1))
    }
}
