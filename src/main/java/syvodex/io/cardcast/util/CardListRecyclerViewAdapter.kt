/*
 * Abstract RecyclerView adapter that shows a CardCollection as two kinds of row: finished cards,
 * and placeholder rows with a progress bar. Subclasses supply the cards through fetchCards, which
 * refreshData loads after clearing the collection. Download progress arrives through
 * updateWithProgress, which adds a placeholder at the top for an unknown id, raises the progress
 * of a known card, or removes the card on failure. Each change to the collection is followed by
 * the matching notify call, and card clicks go to the optional listener.
 */
package syvodex.io.cardcast.util

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardCollection
import syvodex.io.cardcast.R
import java.util.Calendar

abstract class CardListRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for rows whose card is missing or not yet finished.
     */
    private var PLACEHOLDER: Int = 0
    /**
     * Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000.
     */
    private val TWELVE_HOURS = 1000 * 60 * 60 * 12.toLong()
    private val CARD: Int = 1

    var listener: Listener? = null
    var cards: CardCollection = CardCollection()

    override fun getItemViewType(position: Int): Int {
        // Only a progress of exactly 101 counts as finished, so a card at 100 still shows a
        // placeholder, as does a position with no card.
        val card = cards[position]

        // TODO: support cards that are not completed
        return if (card?.downloadProgress == 101) {
            CARD
        } else {
            PLACEHOLDER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        var viewHolder: RecyclerView.ViewHolder

        if (viewType == CARD) {
            val view = LayoutInflater.from(context).inflate(R.layout.card_view, parent, false)
            viewHolder = CardViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.placeholder_card_view, parent, false)
            viewHolder = PlaceholderCardViewHolder(view)
        }

        return viewHolder
    }

    /**
     * Clears before loading so the fetched list replaces the old one instead of adding to it, then
     * redraws every row.
     */
    fun refreshData(context: Context) {
        cards.clear()
        cards.put(fetchCards(context))
        notifyDataSetChanged()
    }

    private fun bumpToTop(card: Card) {
        val oldPosition = cards.position(card.id)
        // Unknown ids are ignored, so only cards already in the list are moved.
        if (oldPosition < 0) {
            return
        }

        cards.put(card, 0)
        notifyItemMoved(oldPosition, 0)
    }

    private fun addCardToStart(card: Card) {
        cards.put(card, 0)
        notifyItemInserted(0)
    }

    private fun removeCard(card: Card) {
        val position = cards.position(card.id)
        if (position < 0) {
            return
        }

        cards.remove(card.id)
        notifyItemRemoved(position)
        // Rebinds the rows from the removed position onward, whose indexes have each shifted down
        // by one.
        notifyItemRangeChanged(position, cards.size)
    }

    private fun updateCard(card: Card) {
        val position = cards.position(card.id)
        if (position < 0) {
            return
        }

        cards.put(card)
        notifyItemChanged(position)
    }

    fun updateWithProgress(cardId: String, progress: Int) {
        val card = cards[cardId]

        if (card != null) {
            // -1 is the failure signal, and it only removes cards at 100 or below, so a finished
            // card at 101 stays. Otherwise progress only moves forward, and a lower or equal value
            // is ignored.
            if (progress == -1 && card.downloadProgress <= 100) {
                // there has been a failure since this card is not completed
                Log.v("Failure", "Card progress failure.")
                handleCardFailure(card)
            } else if (card.downloadProgress < progress) {
                // update with new progress
                card.downloadProgress = progress
                updateOrBumpToTop(card)
            }
        } else if (progress != -1) {
            // add a placeholder card
            addCardToStart(Card(cardId, progress))
        }
    }

    fun update(card: Card) {
        updateOrBumpToTop(card)
    }

    private fun updateOrBumpToTop(card: Card) {
        // Cards created more than twelve hours before now are moved to the top; others are updated
        // where they are.
        val oldCardTime = Calendar.getInstance().timeInMillis - TWELVE_HOURS
        // For example, a card created 13 hours ago is older than the cutoff and moves to the top,
        // while one created an hour ago is updated in place.
        if (card.createdAt < oldCardTime) {
            bumpToTop(card)
        } else {
            updateCard(card)
        }
    }

    private fun handleCardFailure(card: Card) {
        Log.e("Card Failure", "Handle card failure triggered")

        // remove card from cache, and tell the list
        removeCard(card)
    }

    override fun getItemCount() = cards.size

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        // Only finished-card holders are cleared; placeholder holders have nothing reset here.
        if (holder.itemViewType == CARD) {
            (holder as CardViewHolder).clear()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == CARD) {
            val cardViewHolder = holder as CardViewHolder
            cardViewHolder.setCard(cards[position])
            // A new click listener is set on every bind, replacing the one left from the holder's
            // previous card.
            cardViewHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The card is read again at click time from the row's current position, which
                    // moves when rows are inserted or moved; a null entry fires nothing.
                    val card = cards[cardViewHolder.adapterPosition]
                    if (card != null) {
                        listener?.onSelect(card)
                    }
                }
            })
        } else {
            (holder as PlaceholderCardViewHolder).setCard(cards[position])
        }
    }

    /**
     * Called by refreshData to load the full list for the subclass's card type.
     */
    abstract fun fetchCards(context: Context): ArrayList<Card>

    interface Listener {
        fun onSelect(card: Card)
    }
}
