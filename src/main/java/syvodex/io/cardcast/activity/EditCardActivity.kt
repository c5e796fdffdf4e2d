/*
 * Loads a card into the form, or starts a blank one, and writes the form back into that same card
 * object only when every colour field parses. Saving raises the card's revision, stores it under
 * "myCards" and ends the screen with MainActivity.RESULT_SAVE. Previewing stores the card under
 * "tempCards" without raising its revision and opens PreviewCardActivity on that copy, so the
 * stored own card is untouched until a save. Picked images go into the card and its view at once,
 * but reach storage only through a later save or preview.
 */
package syvodex.io.cardcast.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore
import syvodex.io.cardcast.R
import syvodex.io.cardcast.Style
import syvodex.io.cardcast.util.parseColorString

/**
 * Creates one of the user's own cards, or edits one (extras cardId and cardStoreName), and
 * previews it as others will see it.
 */
class EditCardActivity : CardCastActivity() {

    /**
     * Filled once in onCreate; readFields and onActivityResult both write into it, so image picks
     * and field edits build up on this one object until it is stored.
     */
    private lateinit var card: Card
    private lateinit var profileImageView: ImageView
    private lateinit var logoImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_card)

        val cardId = intent.getStringExtra("cardId")
        // With no cardId extra, or when the store gives nothing for it, the elvis falls back to a
        // new Card, so a failed lookup opens an empty form.
        card = cardId?.let { CardStore.get(it, intent.getStringExtra("cardStoreName"), applicationContext) } ?: Card()

        editText(R.id.edit_card_activity_edit_text_name).setText(card.name)
        editText(R.id.edit_card_activity_edit_text_title).setText(card.title)
        editText(R.id.edit_card_activity_edit_text_company).setText(card.company)
        editText(R.id.edit_card_activity_edit_text_description).setText(card.description)
        editText(R.id.edit_card_activity_edit_text_phone).setText(card.phone)
        editText(R.id.edit_card_activity_edit_text_email).setText(card.email)
        editText(R.id.edit_card_activity_edit_text_link).setText(card.link)
        editText(R.id.edit_card_activity_edit_text_primary_color).setText(card.style.primaryColorString)
        editText(R.id.edit_card_activity_edit_text_secondary_color).setText(card.style.secondaryColorString)
        editText(R.id.edit_card_activity_edit_text_background_color).setText(card.style.backgroundColorString)

        profileImageView = findViewById(R.id.edit_card_activity_image_view_profile)
        profileImageView.setImageBitmap(card.profile)
        logoImageView = findViewById(R.id.edit_card_activity_image_view_logo)
        logoImageView.setImageBitmap(card.logo)

        // Each image button passes its own request code so that onActivityResult knows which of
        // the two images the picked file is for.
        findViewById<Button>(R.id.edit_card_activity_button_profile).setOnClickListener { pickImage(PROFILE_IMAGE_REQUEST) }
        findViewById<Button>(R.id.edit_card_activity_button_logo).setOnClickListener { pickImage(LOGO_IMAGE_REQUEST) }
        findViewById<Button>(R.id.edit_card_activity_button_save).setOnClickListener { save() }
        findViewById<Button>(R.id.edit_card_activity_button_preview).setOnClickListener { preview() }
    }

    private fun editText(id: Int): EditText = findViewById(id)

    private fun text(id: Int) = editText(id).text.toString()

    /**
     * Reads the colour fields, then every other field into the card. A colour that does not
     * parse is marked on its field, and nothing is read.
     */
    private fun readFields(): Boolean {
        // The map stops at the first colour that fails, because return false inside its inline
        // lambda leaves readFields itself; only that field gets the error mark, and later colour
        // fields are not checked.
        val colors = listOf(R.id.edit_card_activity_edit_text_primary_color,
                R.id.edit_card_activity_edit_text_secondary_color,
                R.id.edit_card_activity_edit_text_background_color).map {
            try {
                parseColorString(text(it))
            } catch (e: Exception) {
                editText(it).error = getString(R.string.invalid_color)
                return false
            }
        }
        // Reached only when all three colours parsed, so a rejected form leaves every text field
        // of the card as it was.
        card.name = text(R.id.edit_card_activity_edit_text_name)
        card.title = text(R.id.edit_card_activity_edit_text_title)
        card.company = text(R.id.edit_card_activity_edit_text_company)
        card.description = text(R.id.edit_card_activity_edit_text_description)
        card.phone = text(R.id.edit_card_activity_edit_text_phone)
        card.email = text(R.id.edit_card_activity_edit_text_email)
        card.link = text(R.id.edit_card_activity_edit_text_link)
        card.style = Style(colors[0], colors[1], colors[2])
        return true
    }

    /**
     * A new revision, so that phones which hold the card fetch it again.
     */
    private fun save() {
        if (!readFields()) {
            return
        }
        // Raised before the store call so that the stored copy carries the new revision.
        card.incrementRevision()
        CardStore.save(card, "myCards", applicationContext)
        // Without this the caller gets RESULT_CANCELED, the default when a screen finishes without
        // setting a result.
        setResult(MainActivity.RESULT_SAVE)
        finish()
    }

    /**
     * Stores the form's state under "tempCards" and hands the preview screen that card's id and
     * that store's name, the same two extras this screen reads.
     */
    private fun preview() {
        if (!readFields()) {
            return
        }
        CardStore.save(card, "tempCards", applicationContext)
        val intent = Intent(this, PreviewCardActivity::class.java)
        intent.putExtra("cardId", card.id)
        intent.putExtra("cardStoreName", "tempCards")
        intent.putExtra("primaryColor", card.style.primaryColor)
        startActivity(intent)
    }

    private fun pickImage(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, or one that returns no URI, changes nothing.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            return
        }
        // use closes the stream after decoding; a stream that cannot be opened, or content that
        // does not decode as an image, returns early and keeps the current image.
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        when (requestCode) {
            PROFILE_IMAGE_REQUEST -> {
                card.profile = bitmap
                profileImageView.setImageBitmap(bitmap)
            }
            LOGO_IMAGE_REQUEST -> {
                card.logo = bitmap
                logoImageView.setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Each button and its branch in onActivityResult must use the same code; the two values only
     * need to differ.
     */
    companion object {
        private const val PROFILE_IMAGE_REQUEST = 1
        private const val LOGO_IMAGE_REQUEST = 2
    }
}
