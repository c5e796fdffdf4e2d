/*
 * Returns the card stored in the "nearbyCards" list only if its stored revision is at least the
 * requested one. Null means the card is either missing or older than asked for.
 */
package syvodex.io.cardcast.util

import android.content.Context
import syvodex.io.cardcast.Card
import syvodex.io.cardcast.CardIdentity
import syvodex.io.cardcast.CardStore

class CardCacheChecker {
    companion object {
        @JvmStatic
        fun getCachedCard(cardIdentity: CardIdentity, context: Context): Card?
                = getCachedCard(cardIdentity.id, cardIdentity.revision, context)

        private fun getCachedCard(cardId: String,
                                  cardRevision: Int,
                                  context: Context): Card? =
                getCardFromDisk(cardId, "nearbyCards", cardRevision, context)

        //TODO: pull out into generic caching solution
        private fun getCardFromDisk(cardId: String,
                                    listName: String,
                                    cardRevision: Int,
                                    context: Context): Card? {
            val fetchedCard = CardStore.get(cardId, listName, context)
            // An equal revision counts as current: a stored 3 against a requested 3 returns the
            // card, while a stored 2 returns null.
            if (fetchedCard == null || fetchedCard.revision < cardRevision) {
                return null
            }

            return fetchedCard
        }
    }
}
