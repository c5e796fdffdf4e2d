/*
 * Tests EditCardActivity when it is opened from MainActivity's My cards tab, from an
 * EditableCardActivity, and on its own. Each test types into the fields, presses save or preview,
 * and checks the stored card, the result code or the started intent. Started activities are only
 * recorded, so startedEditor builds the editor from the recorded intent, and receiveResult hands
 * the editor's result back to the screen that opened it. Colours are typed as hex text; text that
 * does not parse puts an error on its field and nothing is saved.
 */
package syvodex.io.cardcast.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore
import syvodex.io.cardcast.Global
import syvodex.io.cardcast.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditCardActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Set before every test, so MainActivity starts with the location permission held and the
        // tutorial done.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Global.setDoneTutorial(app, true)
    }

    /**
     * Sets the text directly, as no key events are needed for the screens to read it.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Checks that the editor was started with the expected request code. The intent is returned
     * too, so the caller can pass it back with receiveResult.
     */
    private fun Activity.startedEditor(requestCode: Int): Pair<Intent, EditCardActivity> {
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        assertEquals(EditCardActivity::class.java.name, started.intent.component!!.className)
        return started.intent to Robolectric.buildActivity(EditCardActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun aCardMadeFromMyCardsIsSavedAndListed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val myCards = main.adapter.myCardListFragment
        myCards.fab.performClick()
        val (intent, editor) = main.startedEditor(MainActivity.EDIT_CARD_REQUEST)

        editor.type(R.id.edit_card_activity_edit_text_name, "Ada Lovelace")
        editor.type(R.id.edit_card_activity_edit_text_email, "ada@example.org")
        // "#FF7700" is parsed as FF = 255, 77 = 119 and 00 = 0, which is the Color.rgb(255, 119,
        // 0) checked below.
        editor.type(R.id.edit_card_activity_edit_text_background_color, "#FF7700")
        editor.findViewById<View>(R.id.edit_card_activity_button_profile).performClick()
        val picker = shadowOf(editor).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
        // A 40 by 30 PNG in the cache is handed back as the picked image; the stored profile's
        // width of 40 shows that it was used.
        val image = File(app.cacheDir, "photo.png")
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        editor.findViewById<View>(R.id.edit_card_activity_button_save).performClick()

        assertEquals(MainActivity.RESULT_SAVE, shadowOf(editor).resultCode)
        assertTrue(editor.isFinishing)
        val saved = CardStore.getCardType("myCards", app).single()
        assertEquals("ada@example.org", saved.email)
        assertEquals(Color.rgb(255, 119, 0), saved.style.backgroundColor)
        assertEquals(40, saved.profile.width)
        // A card saved for the first time has revision 1.
        assertEquals(1, saved.revision)

        // My cards only lists the new card after MainActivity gets the result back.
        shadowOf(main).receiveResult(intent, MainActivity.RESULT_SAVE, null)
        assertEquals(1, myCards.adapter.itemCount)
        assertEquals("Ada Lovelace", myCards.adapter.cards[0]!!.name)
    }

    private fun editableCard(): EditableCardActivity {
        // Revision 3 is stored, so a save through the editor should leave 4.
        CardStore.save(Card("mine").apply { name = "Ada"; revision = 3 }, "myCards", app)
        val intent = Intent(app, EditableCardActivity::class.java)
                .putExtra("cardId", "mine").putExtra("cardStoreName", "myCards")
        return Robolectric.buildActivity(EditableCardActivity::class.java, intent).setup().get()
    }

    @Test
    fun anEditShowsOnReturnWithTheNextRevision() {
        val card = editableCard()
        card.findViewById<FloatingActionButton>(R.id.editable_card_activity_fab_edit).performClick()
        val (intent, editor) = card.startedEditor(EditableCardActivity.EDIT_CARD_REQUEST)
        assertEquals("Ada", editor.findViewById<EditText>(R.id.edit_card_activity_edit_text_name).text.toString())

        editor.type(R.id.edit_card_activity_edit_text_name, "Ada King")
        editor.findViewById<View>(R.id.edit_card_activity_button_save).performClick()
        // The result is returned and the looper idled so that the card screen reloads the edited
        // card.
        shadowOf(card).receiveResult(intent, MainActivity.RESULT_SAVE, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Ada King", card.findViewById<TextView>(R.id.card_activity_text_view_name).text.toString())
        assertEquals(4, CardStore.get("mine", "myCards", app)!!.revision)
    }

    @Test
    fun aPreviewShowsTheCardAsEditedWithoutSavingIt() {
        // Built with no intent, the editor starts on a new card.
        val editor = Robolectric.buildActivity(EditCardActivity::class.java).setup().get()
        editor.type(R.id.edit_card_activity_edit_text_name, "Draft")
        editor.type(R.id.edit_card_activity_edit_text_primary_color, "#00ff00")
        editor.findViewById<View>(R.id.edit_card_activity_button_preview).performClick()

        val intent = shadowOf(editor).nextStartedActivity
        assertEquals(PreviewCardActivity::class.java.name, intent.component!!.className)
        assertEquals("tempCards", intent.getStringExtra("cardStoreName"))
        // "#00ff00" parses to Color.GREEN, which the preview intent carries as primaryColor.
        assertEquals(Color.GREEN, intent.getIntExtra("primaryColor", 0))
        val preview = Robolectric.buildActivity(PreviewCardActivity::class.java, intent).setup().get()
        assertEquals("Draft", preview.findViewById<TextView>(R.id.card_activity_text_view_name).text.toString())
        assertEquals(View.GONE, preview.saveCardFab.visibility)
        // The preview reads from tempCards, so My cards stays empty.
        assertTrue(CardStore.getCardType("myCards", app).isEmpty())
    }

    @Test
    fun aColourThatDoesNotParseSavesNothing() {
        val editor = Robolectric.buildActivity(EditCardActivity::class.java).setup().get()
        // "z" is not a hex digit, so the colour cannot parse.
        editor.type(R.id.edit_card_activity_edit_text_secondary_color, "#12345z")
        editor.findViewById<View>(R.id.edit_card_activity_button_save).performClick()

        assertNotNull(editor.findViewById<EditText>(R.id.edit_card_activity_edit_text_secondary_color).error)
        assertFalse(editor.isFinishing)
        assertTrue(CardStore.getCardType("myCards", app).isEmpty())
    }
}
