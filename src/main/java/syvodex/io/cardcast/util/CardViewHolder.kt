/*
 * Binds one Card onto a list row. setCard paints the row in the card's style colours and shows
 * either the profile bitmap or a round letter placeholder, hiding the other. The two setters below
 * only toggle the date and broadcasting labels. clear empties images and text on recycle but
 * leaves colours and visibility for the next setCard to overwrite.
 */
package syvodex.io.cardcast.util

import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amulyakhare.textdrawable.TextDrawable
import de.hdodenhof.circleimageview.CircleImageView
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.Global
import syvodex.io.cardcast.R

/**
 * One card in a list, in its own colours: the name, title, profile image (or the first letter of
 * the name in a circle) and how long ago it was received.
 */
class CardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private val profileImageView: CircleImageView = v.findViewById(R.id.card_view_image_view_profile)
    private val placeholderImageView: ImageView = v.findViewById(R.id.card_view_image_view_placeholder)
    private val nameTextView: TextView = v.findViewById(R.id.card_view_text_view_name)
    private val titleTextView: TextView = v.findViewById(R.id.card_view_text_view_title)
    private val miscTextView: TextView = v.findViewById(R.id.card_view_text_view_misc)
    private val broadcastingTextView: TextView = v.findViewById(R.id.card_view_text_view_broadcasting)

    fun setCard(card: Card?) {
        // A null card leaves whatever the row showed before; callers wanting a blank row call
        // clear.
        if (card == null) {
            return
        }
        val style = card.style
        // The row takes the background colour, name and title the secondary colour, and the date
        // and broadcasting label the primary colour.
        itemView.setBackgroundColor(style.backgroundColor)
        nameTextView.text = card.name
        nameTextView.setTextColor(style.secondaryColor)
        titleTextView.text = card.titleDescription()
        titleTextView.setTextColor(style.secondaryColor)
        // createdAt is read as milliseconds, and DateUtils words it relative to now, such as "5
        // minutes ago".
        miscTextView.text = DateUtils.getRelativeTimeSpanString(card.createdAt)
        miscTextView.setTextColor(style.primaryColor)
        broadcastingTextView.setTextColor(style.primaryColor)

        if (card.profile != null) {
            profileImageView.setImageBitmap(card.profile)
            profileImageView.visibility = View.VISIBLE
            placeholderImageView.visibility = View.GONE
        } else {
            // The first character, upper-cased, so "ada" gives "A"; a null or empty name gives a
            // single space so the builder still gets text.
            val letter = if (card.name.isNullOrEmpty()) " " else card.name.substring(0, 1).toUpperCase()
            // The circle is filled with Global.darkerColor of the row background at 0.1f, with a
            // border of 4 and the letter in the secondary colour.
            placeholderImageView.setImageDrawable(TextDrawable.builder()
                    .beginConfig()
                    .withBorder(4)
                    .textColor(style.secondaryColor)
                    .endConfig()
                    .buildRound(letter, Global.darkerColor(style.backgroundColor, 0.1f)))
            placeholderImageView.visibility = View.VISIBLE
            profileImageView.visibility = View.GONE
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden label takes no room in the row.
     */
    fun setMiscVisibility(visible: Boolean) {
        miscTextView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setBroadcasting(broadcasting: Boolean) {
        broadcastingTextView.visibility = if (broadcasting) View.VISIBLE else View.GONE
    }

    /**
     * Drops what a recycled row showed, so that a large image is not kept alive.
     */
    fun clear() {
        profileImageView.setImageDrawable(null)
        placeholderImageView.setImageDrawable(null)
        nameTextView.text = ""
        titleTextView.text = ""
        miscTextView.text = ""
    }
}
