/*
 * Supplies the store's "savedCards" list to the shared adapter, in the order the store returns it.
 */
package syvodex.io.cardcast.util

import android.content.Context
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardStore

class SavedCardListRecyclerViewAdapter : CardListRecyclerViewAdapter() {
    override fun fetchCards(context: Context): ArrayList<Card>
            = CardStore.getCardType("savedCards", context)
}
