/*
 * Shows the user's own cards from the store's "myCards" list and marks the card whose id matches
 * broadcastingCardId, ignoring case.
 */
package syvodex.io.cardcast.util

import android.content.Context
import android.support.v7.widget.RecyclerView
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore

class MyCardListRecyclerViewAdapter : CardListRecyclerViewAdapter() {
    var broadcastingCardId: String? = null

    override fun fetchCards(context: Context): ArrayList<Card>
            = CardStore.getCardType("myCards", context)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val cardViewHolder = holder as CardViewHolder

        // Hides the extra details on every row in this list.
        cardViewHolder.setMiscVisibility(false)

        // Mark the card currently being broadcast
        val card = cards[position]
        cardViewHolder.setBroadcasting(card?.id.equals(broadcastingCardId, true))
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        val cardViewHolder = holder as CardViewHolder

        // Clears the mark when a row leaves the window, so a reused view does not keep it.
        cardViewHolder.setBroadcasting(false)
        super.onViewDetachedFromWindow(holder)
    }
}
