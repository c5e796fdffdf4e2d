package syvodex.io.cardcast.activity

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore
import syvodex.io.cardcast.Global
import syvodex.io.cardcast.R
import syvodex.io.cardcast.util.CardCastFileConverter
import syvodex.io.cardcast.util.GenericFileProvider
import syvodex.io.cardcast.util.MenuTint
import com.amulyakhare.textdrawable.TextDrawable
import de.hdodenhof.circleimageview.CircleImageView
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Represents the screen where a user views a business card.
 */
open class CardActivity : CardCastActivity() {

    private lateinit var container: ConstraintLayout
    lateinit var saveCardFab: FloatingActionButton
    lateinit var id: String
    lateinit var cardStoreName: String

    var card: Card? = null
    private lateinit var profileImageView: CircleImageView
    private lateinit var profileImageViewPlaceholder: ImageView
    private lateinit var logoImageView: CircleImageView
    private lateinit var nameTextView: TextView
    private lateinit var jobTitleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var emailTextView: TextView
    private lateinit var phoneTextView: TextView
    private var linkTextView: TextView? = null

    var secondaryColor: Int = 0

    var primaryColor: Int = Color.WHITE

    var backgroundColor: Int = 0

    internal var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView()
        // Clear the label text
        title = ""

        // Every view must be looked up before handleIntent, because setupWithCard writes to them
        // straight away.
        container = findViewById(R.id.card_activity_layout_container)
        nameTextView = findViewById(R.id.card_activity_text_view_name)
        jobTitleTextView = findViewById(R.id.card_activity_text_view_job_title)
        descriptionTextView = findViewById(R.id.card_activity_text_view_description)
        emailTextView = findViewById(R.id.card_activity_text_view_email)
        phoneTextView = findViewById(R.id.card_activity_text_view_phone)
        linkTextView = findViewById(R.id.card_activity_text_view_link)
        profileImageView = findViewById(R.id.card_activity_image_view_profile)
        logoImageView = findViewById(R.id.card_activity_image_view_logo)
        profileImageViewPlaceholder = findViewById(R.id.card_activity_image_view_profile_placeholder)

        handleIntent(intent)

        // Runs after handleIntent, so an overriding setupFab can already see the loaded card.
        setupFab()

        // show it without shadow
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.elevation = 0f
        }
    }

    /**
     * Finds the Fab button. Allows interested Activities to insert their own behaviour.
     */
    open fun setupFab() {
        saveCardFab = findViewById(R.id.card_activity_fab_save_card)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        // The menu may be created after handleIntent has set primaryColor, so it is tinted here as
        // well. Earlier calls to setMenuItemColor do nothing while menu is null.
        this.menu = menu
        setMenuItemColor(primaryColor)
        return result
    }

    /**
     * Handles the [Intent] from which CardActivity was opened, and populates the [TextView]s
     * accordingly.
     * @param intent - the intent from CardActivity. May either be from a list, or from a ccf
     * file opened in an external app.
     */
    private fun handleIntent(intent: Intent) {
        // A non-null action means another app opened a card file. Otherwise the extras written by
        // the cards list are expected instead.
        if (intent.action != null) { // then we're opened by another app
            // When permission is missing, loading is deferred to onRequestPermissionsResult. Until
            // then card stays null and no view is filled.
            if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // request permissions to read external storage
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        REQUEST_EXTERNAL)
            } else { // permissions already granted
                setCardFromStorage(intent)
            }
        } else { // opened from cards list
            // id and cardStoreName are assigned only on this path. When the screen is opened by
            // another app they stay uninitialized, and reading them throws.
            id = intent.getStringExtra("cardId")
            cardStoreName = intent.getStringExtra("cardStoreName")
            card = CardStore.get(id, cardStoreName, applicationContext)

            if (card != null) {
                setupWithCard(card!!)
            } else {
                Log.e("CARD", "Card is null!")
            }

            // Use the primary color passed by the caller for the menu icons
            primaryColor = intent.getIntExtra("primaryColor", Color.LTGRAY)
            // This runs after setupWithCard, so the caller's color replaces the style's primary
            // color for the menu icons only. The text views keep the style color.
            setMenuItemColor(primaryColor)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            // REQUEST_EXTERNAL ties this result to the request made in handleIntent.
            REQUEST_EXTERNAL -> {
                processRequestExternal(grantResults)
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Do something based on whether the user accepted permissions or not.
     * @param grantResults The grant results.
     */
    private fun processRequestExternal(grantResults: IntArray) {
        // grantResults is empty when the request is interrupted. On denial or an empty result
        // nothing is loaded, and the activity stays open with no card.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-reads the intent the activity was started with, since the permission callback
            // carries no intent.
            setCardFromStorage(intent)
        }
    }

    /**
     * Reads and returns the bytes in a card file from external storage.
     * @param intent - the intent from **another app**. For example, a file explorer.
     * @return - the bytes needed to reconstruct a card, or null if something went wrong.
     */
    private fun readFromStorage(intent: Intent): ByteArray? {
        // Any failure yields null, including a missing data URI or a null stream from the
        // resolver.
        return try {
            val inputStream = contentResolver.openInputStream(intent.data!!)!!
            val bufferedInputStream = BufferedInputStream(inputStream)
            // Read every byte of the file, however few the stream reports as available
            val fileBytes = bufferedInputStream.readBytes()

            bufferedInputStream.close()
            fileBytes
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

    }

    private fun setCardFromStorage(intent: Intent) {
        val bytes = readFromStorage(intent)
        card = CardCastFileConverter.toCard(bytes)

        // A file that cannot be converted, or that gives a card without an id, closes the screen
        // instead of showing an empty card.
        if (card != null && card!!.id != null) {
            // Now set values
            setupWithCard(card!!)
        } else {
            finish()
        }
    }

    open fun setContentView() {
        setContentView(R.layout.activity_card)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_share_card -> shareCard()
            R.id.action_add_contact -> shareContact()
        }

        // Always passes the item on to super, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shares the currently being viewed card by placing it in cache storage and opening
     * a sharing intent for the user. The latter is done so the user can choose which
     * app to receive the file with.
     */
    private fun shareCard() {
        val intent = Intent(Intent.ACTION_SEND)

        var cardCastFileBytes: ByteArray? = null
        var cacheFile: File? = null

        try {
            cardCastFileBytes = CardCastFileConverter.toCardCastFile(card)
            // tempFile throws when the card name would place the file outside the cache directory.
            // cacheFile then stays null and the share is skipped below.
            cacheFile = tempFile(card!!)

            // Write the generated ccf bytes to a cache file
            val fileOutputStream = FileOutputStream(cacheFile!!)
            fileOutputStream.write(cardCastFileBytes)
            fileOutputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (cacheFile == null) {
            Log.e("ShareCard", "Unable to share card. null card.")
        } else {
            intent.type = "application/octet-stream"
            intent.putExtra(Intent.EXTRA_STREAM,
                    GenericFileProvider.getUriForFile(this,
                            applicationContext.packageName + ".syvodex.io.cardcast.provider",
                            cacheFile))
            // Lets the app picked in the chooser read the content URI without any storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            startActivity(Intent.createChooser(intent, "Share card..."))
        }
    }

    /**
     * Generates a file to be placed in external storage via the 'share' mechanism.
     *
     * @param card - the card that is being viewed currently
     * @return a file with the correct path and name for a ccf file
     */
    private fun tempFile(card: Card): File {
        // Index 0 is the primary external storage cache directory.
        val cachePath = ContextCompat.getExternalCacheDirs(applicationContext)[0].toString()
        val cacheDir = File(cachePath)
        val file = File(cacheDir, "${card.name}.ccf")
        // The name comes from card data and may contain separators or "..". The canonical-path
        // check keeps the file inside the cache directory. Adding the separator also rejects a
        // sibling directory whose name only starts with the cache path.
        if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
            throw IOException("Card file path is outside the cache directory")
        }
        return file
    }

    /**
     * Starts an [Intent] to add the currently being viewed contact to the
     * user's contacts.
     */
    private fun shareContact() {
        // The menu actions are reachable even when no card was loaded; then nothing is added.
        if (card == null) {
            return
        }
        val shareContactIntent = Intent(Intent.ACTION_INSERT)
        shareContactIntent.type = ContactsContract.RawContacts.CONTENT_TYPE
        shareContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, card!!.getName())
        shareContactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, card!!.getTitle())
        shareContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, card!!.getCompany())
        shareContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, card!!.getDescription())
        shareContactIntent.putExtra(
                "com.android.contacts.action.ATTACH_IMAGE", card!!.getProfile())
        shareContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, card!!.getEmail())
        shareContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, card!!.getPhone())
        val values = ArrayList<ContentValues>()
        // Add an image
        if (card!!.getProfile() != null) {
            val value = ContentValues()
            value.put(
                    ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
            // ContactsContract.CommonDataKinds.Photo.PHOTO expects a byte array, not a uri
            value.put(ContactsContract.CommonDataKinds.Photo.PHOTO, card!!.profileImageBytes)
            values.add(value)
        }
        // Add the URI
        val value = ContentValues()
        value.put(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
        value.put(ContactsContract.CommonDataKinds.Website.URL, card!!.getLink())
        values.add(value)
        shareContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, values)
        startActivity(shareContactIntent)
    }

    /**
     * Updates the primary color of the app.
     *
     * @param primaryColor - the color to set for email/phone/link named text views and the
     * menu icons
     */
    fun updatePrimaryColor(primaryColor: Int) {
        this.primaryColor = primaryColor
        emailTextView.setLinkTextColor(primaryColor)
        phoneTextView.setLinkTextColor(primaryColor)
        // linkTextView is nullable, but this path assumes the layout provides it.
        linkTextView!!.setLinkTextColor(primaryColor)
        emailTextView.setTextColor(primaryColor)
        phoneTextView.setTextColor(primaryColor)
        linkTextView!!.setTextColor(primaryColor)
        if (menu != null) {
            MenuTint.colorIcons(this, menu!!, primaryColor)
        }
        // The back arrow is not a menu item, so it is tinted separately from the icons.
        updateBackArrowColor(primaryColor)
        setMenuItemColor(primaryColor)
    }

    /**
     * Updates the secondary color of the app.
     *
     * @param secondaryColor - the color to set for textviews
     */
    fun updateSecondaryColor(secondaryColor: Int) {
        this.secondaryColor = secondaryColor
        nameTextView.setTextColor(secondaryColor)
        jobTitleTextView.setTextColor(secondaryColor)
        descriptionTextView.setTextColor(secondaryColor)
    }

    /**
     * Updates the background color of the main view and the status bar.
     *
     * @param backgroundColor - the color to set for the background
     */
    open fun updateBackgroundColor(backgroundColor: Int) {
        this.backgroundColor = backgroundColor
        // Reads card!!, so the background can only be updated after a card is set.
        setPlaceholderColor(backgroundColor)

        // Set the color for the background
        container.setBackgroundColor(backgroundColor)
        // The action bar and status bar take the same color so the top of the screen matches the
        // card.
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(backgroundColor))
        window.statusBarColor = backgroundColor
    }

    /**
     * Sets the given color the for back arrow button at the top left of the [ActionBar].
     *
     * @param backArrowColor - the color to set for the back arrow button.
     */
    private fun updateBackArrowColor(backArrowColor: Int) {
        // The stock back-arrow drawable is tinted with SRC_ATOP. This keeps the arrow's shape and
        // replaces its color.
        val ab = ResourcesCompat.getDrawable(resources,
                R.drawable.abc_ic_ab_back_material, null)!!
        ab.setColorFilter(backArrowColor, PorterDuff.Mode.SRC_ATOP)
        supportActionBar!!.setHomeAsUpIndicator(ab)
    }

    /**
     * Sets the color for the menu item icons.
     *
     * @param primaryColor - the color to give for the icons in the action bar.
     */
    private fun setMenuItemColor(primaryColor: Int) {
        if (menu == null) {
            return
        }
        MenuTint.colorIcons(this, menu!!, primaryColor)
    }

    /**
     * Sets the placeholder image's color if there is no profile image.
     */
    private fun setPlaceholderColor(color: Int) {
        // The placeholder circle is 10% darker than the background so it stands out against it.
        val secondaryColor = Global.darkerColor(color, 0.1f)
        val firstName: String
        // An empty name becomes a single space, so the round drawable still gets a one-character
        // label. Otherwise the first letter is upper-cased, e.g. "ada" gives "A".
        if (card!!.getName() == "") {
            firstName = " "
        } else {
            firstName = card!!.getName().substring(0, 1).toUpperCase()
        }
        val d1 = TextDrawable.builder()
                .beginConfig()
                .withBorder(4)
                .textColor(card!!.getStyle().secondaryColor)
                .endConfig()
                .buildRound(firstName, secondaryColor)
        profileImageViewPlaceholder.setImageDrawable(d1)
    }

    /**
     * Sets the given card and populates the views with it.
     *
     * @param card - the card to display.
     */
    fun setupWithCard(card: Card) {
        // Assigned first because setupTextViews and updateBackgroundColor read this.card rather
        // than the parameter.
        this.card = card

        // Set the profile image, making the placeholder image
        // visible if there is no profile picture.
        when (card.profile) {
            null -> {
                profileImageView.visibility = View.GONE
            }
            else -> {
                profileImageView.setImageBitmap(card.profile)
                profileImageView.visibility = View.VISIBLE
            }
        }
        // Exactly one of the profile image and the placeholder is visible.
        when (card.profile) {
            null -> {
                profileImageViewPlaceholder.visibility = View.VISIBLE
                val secondaryColor = Global.darkerColor(card.style.backgroundColor, 0.1f)
                val firstName: String
                if (card.name == "") {
                    firstName = " "
                } else {
                    firstName = card.name.substring(0, 1).toUpperCase()
                }
                val d = TextDrawable.builder()
                        .beginConfig()
                        .withBorder(4)
                        .textColor(card.style.secondaryColor)
                        .endConfig()
                        .buildRound(firstName, secondaryColor)
                profileImageViewPlaceholder.setImageDrawable(d)
            }
            else -> {
                profileImageViewPlaceholder.visibility = View.GONE
            }
        }

        // If the user hasn't bothered to supply a logo, remove it.
        when (card.logo) {
            null -> {
                logoImageView.visibility = View.GONE
            }
            else -> {
                logoImageView.setImageBitmap(card.logo)
                logoImageView.visibility = View.VISIBLE
            }
        }

        // Remove any unused TextViews, set up the TextViews for use
        setupTextViews()

        val style = card.style

        // Set the colors for the activity
        backgroundColor = style.backgroundColor
        primaryColor = style.primaryColor
        secondaryColor = style.secondaryColor
        updatePrimaryColor(card.style.primaryColor)
        updateSecondaryColor(card.style.secondaryColor)
        // Must follow setupTextViews and the card assignment, because it reads this.card for the
        // placeholder.
        updateBackgroundColor(card.style.backgroundColor)

        // Add extra functionality if viewing the tutorial
        if (card.id == "tutorial") {
            // Result code 303 marks the tutorial as finished
            setLinkClickListener({ _ -> finishWithResult(MainActivity.RESULT_GO_TO_MY_CARDS) })
        }
    }

    /**
     * Sets up the text views. They must be invisible if not used.
     */
    private fun setupTextViews() {
        nameTextView.text = card!!.getName()
        setVisibilityForEmptiness(nameTextView)

        jobTitleTextView.text = card!!.titleDescription()
        setVisibilityForEmptiness(jobTitleTextView)

        descriptionTextView.text = card!!.getDescription()
        setVisibilityForEmptiness(descriptionTextView)

        emailTextView.text = card!!.getEmail()
        setVisibilityForEmptiness(emailTextView)

        phoneTextView.text = card!!.getPhone()
        setVisibilityForEmptiness(phoneTextView)

        if (linkTextView != null) {
            linkTextView!!.text = card!!.getLink()
            setVisibilityForEmptiness(linkTextView!!)
        }
    }

    /**
     * Short helper method to hide a TextView when its text is empty.
     *
     * @param tv - the TextView being potentially hidden
     */
    private fun setVisibilityForEmptiness(tv: TextView) {
        val text = tv.text
        // GONE rather than INVISIBLE, so empty fields take no space in the layout.
        tv.visibility = if (text.length == 0) View.GONE else View.VISIBLE
    }

    /**
     * Sets an onClick listener for whichever TextView should be clickable.
     *
     * @param listener - the click listener for the clickable text view.
     */
    private fun setLinkClickListener(listener: (Any) -> Unit) {
        if (linkTextView == null) {
            return
        }
        linkTextView!!.setOnClickListener(listener)
    }

    /**
     * Finishes this activity and returns the given result code to the caller.
     * @param resultCode - the result code to return
     */
    fun finishWithResult(resultCode: Int) {
        // Lets the caller tell how the screen closed, e.g. 302 after a delete or 303 after the
        // tutorial.
        setResult(resultCode, Intent())
        finish()
    }

    /**
     * Prompts the user to delete the card being viewed.
     * @param cardStoreName - the name of the Card store the card belongs to
     */
    fun promptDelete(cardStoreName: String) {
        // As with the other menu actions, a screen with no card loaded has nothing to delete.
        if (card == null) {
            return
        }
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_card_prompt))
                .setPositiveButton(
                        getString(R.string.delete),
                        { dialog, which ->
                            // Delete the associated card
                            CardStore.delete(card, cardStoreName, applicationContext)
                            // Result code 302 marks the card as deleted
                            finishWithResult(MainActivity.RESULT_DELETE)
                        })
                .setNegativeButton(getString(R.string.cancel), { dialog, which -> })
                .show()
    }

    companion object {
        private const val REQUEST_EXTERNAL = 42
    }
}
