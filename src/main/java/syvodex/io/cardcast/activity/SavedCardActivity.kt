package syvodex.io.cardcast.activity

import android.view.Menu
import android.view.MenuItem
import android.view.View
import syvodex.io.cardcast.R

/**
 * Activity to view details of a saved card
 *
 */
class SavedCardActivity : CardActivity() {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_saved_card_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Home acts like back and, unlike the nearby screen, sets no result code.
            android.R.id.home -> onBackPressed()
            R.id.action_delete_card -> {
                promptDelete("savedCards")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun setupFab() {
        super.setupFab()

        // The card is already saved, so the save button is always hidden.
        saveCardFab.visibility = View.GONE
    }
}
