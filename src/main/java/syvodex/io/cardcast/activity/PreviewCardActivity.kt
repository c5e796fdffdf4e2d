package syvodex.io.cardcast.activity

import android.os.Bundle
import android.view.Menu
import android.view.View
import syvodex.io.cardcast.R

/**
 * Activity that allows the user to preview a card "as it would appear to other people"
 *
 */
class PreviewCardActivity : CardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_preview)
    }

    /**
     * Returning true without inflating anything gives an empty menu, so the preview has no delete
     * action.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // don't create menu
        return true
    }

    override fun setupFab() {
        super.setupFab()

        // The save button is always hidden here.
        saveCardFab.visibility = View.GONE
    }
}
