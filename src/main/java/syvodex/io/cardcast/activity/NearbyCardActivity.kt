package syvodex.io.cardcast.activity

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import syvodex.io.cardcast.CardStore
import syvodex.io.cardcast.R

/**
 * Activity to view details of a scanned BLE card
 *
 */
class NearbyCardActivity : CardActivity() {

    /**
     * Set once the card is saved. Pressing home then returns the 301 result.
     */
    private var isSaved = false

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_nearby_card_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if(isSaved) {
                    // Only a saved card finishes with result code 301, which MainActivity reads
                    // as saved. An unsaved card falls through to the default home handling.
                    finishWithResult(MainActivity.RESULT_SAVE)
                }
            }
            R.id.action_delete_card -> promptDelete("nearbyCards")
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setupFab() {
        super.setupFab()

        // Hide the save button when this card id is already in savedCards.
        if(CardStore.get(card?.id, "savedCards", this) != null) {
            saveCardFab.visibility = View.GONE
        }
        saveCardFab.setOnClickListener {
            saveCard()
            // Hidden after saving so the button is not offered again on this screen.
            saveCardFab.visibility = View.GONE
        }
    }

    /**
     * Save a scanned [card] to the [CardStore]
     */
    private fun saveCard() {
        CardStore.save(card, "savedCards", applicationContext)
        Toast.makeText(applicationContext, getString(R.string.card_saved), Toast.LENGTH_SHORT).show()
        isSaved = true
    }

}
