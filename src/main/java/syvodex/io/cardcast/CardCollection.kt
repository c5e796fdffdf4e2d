/*
 * Holds cards in a map keyed by id, with a separate id list that fixes their order, so a card can
 * be fetched by id or by index; every put and remove updates both.
 */
package syvodex.io.cardcast

import java.util.ArrayList
import java.util.HashMap

class CardCollection {
    private val ids : ArrayList<String>
    val cards : HashMap<String, Card>

    init {
        cards = HashMap()
        ids = ArrayList()
    }

    operator fun get(position : Int) : Card? {
        if (position >= 0 && position < ids.size) {
            return this.get(ids.get(position))
        } else {
            return null
        }
    }

    operator fun get(id : String) : Card? {
        return cards.get(id)
    }

    /**
     * A new id is appended at the end; an id already held keeps its place and only its card is
     * replaced.
     */
    fun put(card: Card) {
        if (this.get(card.id) == null) {
            ids.add(card.id)
        }
        cards.put(card.id, card)
    }

    /**
     * Moves the id to the given index, counted after its old entry is removed: ids a,b,c with
     * put(a, 2) give b,c,a.
     */
    fun put(card: Card, position : Int) {
        val id = this.position(card.id)
        if (id >= 0) {
            ids.removeAt(id)
        }
        ids.add(position, card.id)
        cards.put(card.id, card)
    }

    fun put(cards : ArrayList<Card>) {
        for (card in cards) {
            this.put(card)
        }
    }

    fun remove(id: String) {
        val position = this.position(id)
        cards.remove(id)
        // An id that is not held has position -1, and nothing is removed.
        if (position >= 0) {
            ids.removeAt(position)
        }
    }

    fun position(id: String) : Int {
        return ids.indexOf(id)
    }

    val size : Int
        get() = cards.size

    fun clear() {
        cards.clear()
        ids.clear()
    }

    fun isEmpty() : Boolean {
        return cards.isEmpty()
    }
}
