package syvodex.io.cardcast.activity

import android.support.v7.app.AppCompatActivity

/**
 * Base of the app's screens: the main screen and the card screens.
 */
open class CardCastActivity : AppCompatActivity()
