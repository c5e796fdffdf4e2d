/*
 * Supplies the store's "nearbyCards" list sorted newest first by createdAt, so the most recent
 * card sits at position 0.
 */
package syvodex.io.cardcast.util

import android.content.Context
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore

class NearbyCardListRecyclerViewAdapter : CardListRecyclerViewAdapter() {
    override fun fetchCards(context: Context): ArrayList<Card> {
        val cards = CardStore.getCardType("nearbyCards", context)
        cards.sortWith(Comparator { card1, card2 -> card2.createdAt.compareTo(card1.createdAt) })
        return cards
    }
}
