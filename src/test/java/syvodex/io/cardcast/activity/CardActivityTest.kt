/*
 * Tests the card screens by building them under Robolectric and driving them through menu items,
 * buttons and dialog answers. Most tests save one fixed card into a named store, launch a card
 * activity with the card's id and store name as extras, and then check the store, the result code
 * and the intents the screen started. Dialog clicks and work the screens post only run when the
 * main looper is idled, so answer idles after each press. Started activities are only recorded, so
 * a test reads them back from the shadow and checks their action, type and extras. Other tests
 * cover card files from other apps, sharing through the file provider, adding a contact and
 * stopping the broadcast pulse.
 */
package syvodex.io.cardcast.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore
import syvodex.io.cardcast.Global
import syvodex.io.cardcast.R
import syvodex.io.cardcast.row
import syvodex.io.cardcast.util.CardCastFileConverter
import syvodex.io.cardcast.util.GenericFileProvider
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every field is filled so that the share and contact tests can check it on the far side; the
     * 30 by 30 bitmap's width comes back as 30 after sharing.
     */
    private val card = Card("ada").apply {
        name = "Ada"
        title = "Analyst"
        company = "Engines"
        email = "ada@example.org"
        phone = "555 0100"
        link = "https://example.org"
        profile = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)
    }

    /**
     * Runs the tasks waiting on the main looper, which is where dialog results and posted screen
     * work land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Saves the card before the activity is built, so the screen can look it up by the id and
     * store name in its intent. setup() takes the activity through create, start and resume, and
     * the controller is returned so a caller can drive the rest of the lifecycle.
     */
    private fun <T : CardActivity> launch(type: Class<T>, store: String): ActivityController<T> {
        CardStore.save(card, store, app)
        val intent = Intent(app, type).putExtra("cardId", card.id).putExtra("cardStoreName", store)
        return Robolectric.buildActivity(type, intent).setup()
    }

    private fun <T : CardActivity> open(type: Class<T>, store: String): T = launch(type, store).get()

    /** Presses a button of the dialog on screen, platform or support. */
    private fun answer(button: Int) {
        // The when has no else, so if no dialog is showing, or it is of neither type, nothing is
        // pressed and only the idle runs.
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> dialog.getButton(button).performClick()
            is android.support.v7.app.AlertDialog -> dialog.getButton(button).performClick()
        }
        idle()
    }

    /**
     * The same card id is used on all three screens, and launch saves it again into each store
     * before that screen opens.
     */
    @Test
    fun deletingACardAsksFirstOnEachScreen() {
        for ((type, store) in listOf(NearbyCardActivity::class.java to "nearbyCards",
                SavedCardActivity::class.java to "savedCards", EditableCardActivity::class.java to "myCards")) {
            val screen = open(type, store)
            // The menu item only shows the confirm dialog, so the card must still be stored until
            // the positive button is pressed.
            shadowOf(screen).clickMenuItem(R.id.action_delete_card)
            assertNotNull(CardStore.get(card.id, store, app))
            answer(DialogInterface.BUTTON_POSITIVE)
            assertEquals(MainActivity.RESULT_DELETE, shadowOf(screen).resultCode)
            assertNull(CardStore.get(card.id, store, app))
        }
    }

    @Test
    fun aNearbyCardIsSavedOnce() {
        // The save button copies the card into savedCards and hides itself; leaving through home
        // reports RESULT_SAVE.
        val screen = open(NearbyCardActivity::class.java, "nearbyCards")
        val save = screen.findViewById<FloatingActionButton>(R.id.card_activity_fab_save_card)
        save.performClick()
        assertEquals("Ada", CardStore.get(card.id, "savedCards", app)!!.name)
        assertEquals(View.GONE, save.visibility)
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertEquals(MainActivity.RESULT_SAVE, shadowOf(screen).resultCode)

        // Opened again, the card is known to be saved.
        assertEquals(View.GONE, open(NearbyCardActivity::class.java, "nearbyCards").saveCardFab.visibility)
    }

    @Test
    fun broadcastingIsSwitchedOnAndOffAndMyCardsMarksIt() {
        // The location permission and the finished tutorial are set before MainActivity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Global.setDoneTutorial(app, true)
        CardStore.save(card, "myCards", app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val myCards = main.adapter.myCardListFragment
        // Tapping the row starts EditableCardActivity for a result. Robolectric only records that
        // start, so the screen is built from the recorded intent.
        myCards.row(0)!!.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(EditableCardActivity::class.java, started.intent).setup().get()
        val toggle = screen.findViewById<FloatingActionButton>(R.id.editable_card_activity_fab_toggle_broadcast)

        toggle.performClick()
        // The toggle asks first; only the positive answer stores this card's id as the one
        // broadcasting.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(card.id, Global.getBroadcastingCardId(app))
        screen.onBackPressed()
        assertEquals(MainActivity.RESULT_TOGGLE_BROADCAST, shadowOf(screen).resultCode)
        // Hands the result back to MainActivity, which then shows the broadcasting mark on the
        // row.
        shadowOf(main).receiveResult(started.intent, MainActivity.RESULT_TOGGLE_BROADCAST, null)
        assertEquals(View.VISIBLE, myCards.row(0)!!.findViewById<View>(R.id.card_view_text_view_broadcasting).visibility)

        toggle.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // A second toggle turns broadcasting off, leaving an empty id.
        assertEquals("", Global.getBroadcastingCardId(app))
    }

    @Test
    fun aCardIsSharedAsACardFileThroughTheProvider() {
        val authority = "syvodex.io.cardcast.syvodex.io.cardcast.provider"
        // The provider has to be created before the share, or the content resolver could not open
        // the shared uri.
        Robolectric.buildContentProvider(GenericFileProvider::class.java).create()
        val screen = open(SavedCardActivity::class.java, "savedCards")
        shadowOf(screen).clickMenuItem(R.id.action_share_card)

        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Without the read grant, the receiving app could not open the uri.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(authority, uri.authority)
        // The shared bytes are read back through the resolver and parsed with the same converter,
        // so the check covers the whole round trip.
        val shared = CardCastFileConverter.toCard(app.contentResolver.openInputStream(uri)!!.readBytes())!!
        assertEquals(listOf("ada", "Ada", "ada@example.org", "https://example.org", 30),
                listOf(shared.id, shared.name, shared.email, shared.link, shared.profile.width))
    }

    private fun openFile(bytes: ByteArray): NearbyCardActivity {
        // Every call overwrites the same cache file, then opens it with ACTION_VIEW as another app
        // would.
        val file = File(app.cacheDir, "received.ccf")
        file.writeBytes(bytes)
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        return Robolectric.buildActivity(NearbyCardActivity::class.java, intent).setup().get()
    }

    private fun shownName(screen: Activity) =
            screen.findViewById<TextView>(R.id.card_activity_text_view_name).text.toString()

    @Test
    fun aCardFileFromAnotherAppIsShownOnceReadableAndCanBeSaved() {
        val screen = openFile(CardCastFileConverter.toCardCastFile(card))
        // Before READ_EXTERNAL_STORAGE is granted, the screen asks for it and shows an empty name.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions.single())
        assertEquals("", shownName(screen))
        // With no card loaded yet, the menu's actions do nothing.
        shadowOf(screen).clickMenuItem(R.id.action_add_contact)
        shadowOf(screen).clickMenuItem(R.id.action_delete_card)
        answer(DialogInterface.BUTTON_POSITIVE)
        // generateSequence drains the recorded starts until none are left; no ACTION_INSERT among
        // them means add-contact did nothing without a card.
        assertTrue(generateSequence { shadowOf(screen).nextStartedActivity }.none { it.action == Intent.ACTION_INSERT })

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // 0 is PackageManager.PERMISSION_GRANTED, so the screen now loads the file and shows the
        // card.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals("Ada", shownName(screen))
        screen.findViewById<View>(R.id.card_activity_fab_save_card).performClick()
        assertEquals("Ada", CardStore.get(card.id, "savedCards", app)!!.name)

        // Once granted, the file shows straight away; bytes that are no card close the screen.
        assertEquals("Ada", shownName(openFile(CardCastFileConverter.toCardCastFile(card))))
        // Bytes that do not parse as a card file make the screen finish.
        assertTrue(openFile("not a card".toByteArray()).isFinishing)

        // A stream that reports nothing available, as a pipe from another app does, is read whole.
        val uri = Uri.parse("content://files/received.ccf")
        shadowOf(app.contentResolver).registerInputStream(uri,
                object : ByteArrayInputStream(CardCastFileConverter.toCardCastFile(card)) {
                    override fun available() = 0
                })
        assertEquals("Ada", shownName(Robolectric.buildActivity(NearbyCardActivity::class.java,
                Intent(Intent.ACTION_VIEW, uri)).setup().get()))
    }

    @Test
    fun theBroadcastPulseEndsWithTheScreen() {
        val controller = launch(EditableCardActivity::class.java, "myCards")
        // The dialog is answered without idling, so the looper has not run yet.
        controller.get().findViewById<View>(R.id.editable_card_activity_fab_toggle_broadcast).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Robolectric makes a repeating animation end after one repeat, so the looper is run only
        // until the pulse starts.
        while (controller.get().toggleBroadcastAnimator == null) {
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        val pulse = controller.get().toggleBroadcastAnimator
        assertTrue(pulse.isRunning)
        // Destroying the screen must stop the animator, or it would outlive the activity.
        controller.pause().stop().destroy()
        assertFalse(pulse.isRunning)
    }

    @Test
    fun aCardIsAddedToContacts() {
        val screen = open(NearbyCardActivity::class.java, "nearbyCards")
        // Adding a contact starts an insert intent built from the card.
        shadowOf(screen).clickMenuItem(R.id.action_add_contact)

        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, intent.type)
        assertEquals(listOf("Ada", "Analyst", "Engines", "ada@example.org", "555 0100"),
                listOf(ContactsContract.Intents.Insert.NAME, ContactsContract.Intents.Insert.JOB_TITLE,
                        ContactsContract.Intents.Insert.COMPANY, ContactsContract.Intents.Insert.EMAIL,
                        ContactsContract.Intents.Insert.PHONE).map { intent.getStringExtra(it) })
        // The link is not a plain insert extra, so it travels as the last ContentValues row in the
        // DATA list.
        val data = intent.getParcelableArrayListExtra<android.content.ContentValues>(ContactsContract.Intents.Insert.DATA)!!
        assertEquals("https://example.org", data.last().getAsString(ContactsContract.CommonDataKinds.Website.URL))
    }
}
