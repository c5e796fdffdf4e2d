/*
 * Tests MainActivity's three tabs of nearby, saved and own cards. Each test first fills CardStore
 * and the Global settings, then launches the activity and idles so the tabs' lists load, and reads
 * rows through the row and names helpers. Later changes reach the lists as local broadcasts:
 * CARD_UPDATE_EVENT with a card id and store name, and progress from Global.broadcastCardProgress,
 * which adds a placeholder row showing a percentage. A progress of -1 removes that row. The last
 * test checks that destroying the activity shuts down a tab's executor.
 */
package syvodex.io.cardcast.activity

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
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
import syvodex.io.cardcast.NearbyCardListFragment
import syvodex.io.cardcast.R
import syvodex.io.cardcast.names
import syvodex.io.cardcast.row
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Held before each launch, so permission handling does not get in the way of the tabs.
     */
    @Before
    fun grantPermissions() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Idles after setup so that the work the tabs post while loading has run before any check.
     */
    private fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The name defaults to the id, so names() shows the ids.
     */
    private fun card(id: String, name: String = id) = Card(id).apply { this.name = name }

    private fun noCardsLabel(fragment: CardListFragment) =
            fragment.view!!.findViewById<View>(R.id.card_list_fragment_text_view).visibility

    /** Past the tutorial, with two nearby cards saved a little apart. */
    private fun saveOlderThenNewerNearby() {
        Global.setDoneTutorial(app, true)
        CardStore.save(card("older"), "nearbyCards", app)
        // The pause gives the two saves different times; the nearby tab lists the later one first,
        // as "newer", "older".
        Thread.sleep(5)
        CardStore.save(card("newer"), "nearbyCards", app)
    }

    @Test
    fun eachTabShowsItsStore() {
        saveOlderThenNewerNearby()
        CardStore.save(card("mine"), "myCards", app)
        CardStore.save(card("broadcast"), "myCards", app)
        // Marks "broadcast" as the card being sent, so only its row should show the broadcasting
        // label.
        Global.setBroadcastingCardId(app, "broadcast")

        val tabs = launch().get().adapter
        assertEquals(listOf("newer", "older"), tabs.nearbyCardListFragment.names())
        assertEquals(View.INVISIBLE, noCardsLabel(tabs.nearbyCardListFragment))
        assertEquals(listOf<String>(), tabs.savedCardListFragment.names())
        assertEquals(View.VISIBLE, noCardsLabel(tabs.savedCardListFragment))

        val myCards = tabs.myCardListFragment
        // Compared as a set, because the order of My cards is not checked here.
        assertEquals(setOf("mine", "broadcast"), myCards.names().toSet())
        val marks = (0..1).associate {
            val row = myCards.row(it)!!
            row.findViewById<TextView>(R.id.card_view_text_view_name).text.toString() to
                    row.findViewById<View>(R.id.card_view_text_view_broadcasting).visibility
        }
        assertEquals(mapOf("mine" to View.GONE, "broadcast" to View.VISIBLE), marks)
    }

    @Test
    fun theTutorialCardComesOnceAndItsLinkOpensMyCards() {
        // The tutorial is not marked done, so the nearby tab holds only the getting-started card.
        val main = launch().get()
        val nearby = main.adapter.nearbyCardListFragment
        assertEquals(listOf(app.getString(R.string.getting_started)), nearby.names())

        nearby.row(0)!!.performClick()
        val intent = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.NEARBY_CARD_REQUEST, intent.requestCode)
        val tutorial = Robolectric.buildActivity(NearbyCardActivity::class.java, intent.intent).setup().get()
        tutorial.findViewById<TextView>(R.id.card_activity_text_view_link).performClick()
        assertEquals(MainActivity.RESULT_GO_TO_MY_CARDS, shadowOf(tutorial).resultCode)
        shadowOf(main).receiveResult(intent.intent, MainActivity.RESULT_GO_TO_MY_CARDS, null)
        // Item 2 of the pager is the My cards tab.
        assertEquals(2, main.viewPager.currentItem)

        // Once: a deleted tutorial card does not come back.
        CardStore.delete(Card(Global.TUTORIAL_CARD_ID), "nearbyCards", app)
        // A fresh launch does not add the tutorial card again once it has been deleted.
        assertEquals(listOf<String>(), launch().get().adapter.nearbyCardListFragment.names())
    }

    @Test
    fun downloadProgressShowsAPlaceholderThatTheCardReplacesOrAFailureRemoves() {
        Global.setDoneTutorial(app, true)
        val nearby = launch().get().adapter.nearbyCardListFragment
        val broadcasts = LocalBroadcastManager.getInstance(app)

        Global.broadcastCardProgress("incoming", 40, app)
        Global.broadcastCardProgress("failing", 10, app)
        // The later placeholder goes to position 0, so the 40% row for "incoming" is at position
        // 1.
        idle()
        assertEquals(2, nearby.recyclerView.adapter!!.itemCount)
        assertEquals(40f, nearby.row(1)!!.findViewById<RoundCornerProgressBar>(R.id.rounded_progress_bar).progress)

        CardStore.save(card("incoming", "Ada"), "nearbyCards", app)
        // The saved card replaces the "incoming" placeholder rather than adding a row.
        broadcasts.sendBroadcast(Intent(Global.CARD_UPDATE_EVENT)
                .putExtra("cardId", "incoming").putExtra("cardStoreName", "nearbyCards"))
        // -1 removes the failing placeholder, leaving only "Ada", so position 1 is empty.
        Global.broadcastCardProgress("failing", -1, app)
        idle()
        assertEquals(listOf("Ada"), nearby.names())
        assertNull(nearby.row(1))
    }

    @Test
    fun aRecentCardIsUpdatedInPlaceAndATapAfterAnInsertOpensTheTappedCard() {
        saveOlderThenNewerNearby()
        val main = launch().get()
        val nearby = main.adapter.nearbyCardListFragment
        assertEquals(listOf("newer", "older"), nearby.names())

        CardStore.save(card("older", "Olga"), "nearbyCards", app)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(Global.CARD_UPDATE_EVENT)
                .putExtra("cardId", "older").putExtra("cardStoreName", "nearbyCards"))
        idle()
        // "older" is changed where it stands, at position 1, and is not moved to the top.
        assertEquals(listOf("newer", "Olga"), nearby.names())

        // A placeholder inserted at the top pushes "newer" down to position 1, so the tap must
        // open the card now at that position.
        Global.broadcastCardProgress("incoming", 40, app)
        idle()
        nearby.row(1)!!.performClick()
        assertEquals("newer", shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("cardId"))
    }

    @Test
    fun theTimestampRefreshEndsWithTheScreen() {
        val controller = launch()
        val nearby = controller.get().adapter.nearbyCardListFragment
        // timestampExecutor is private, so it is read by reflection; after destroy it must be shut
        // down.
        val field = NearbyCardListFragment::class.java.getDeclaredField("timestampExecutor")
        field.isAccessible = true
        controller.pause().stop().destroy()
        assertTrue((field.get(nearby) as ExecutorService).isShutdown)
    }
}
