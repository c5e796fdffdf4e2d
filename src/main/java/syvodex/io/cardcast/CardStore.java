/*
 * Static facade that keeps cards in the SQLite database through SqliteAdapter, each card filed
 * under a category string such as MY_CARDS or NEARBY_CARDS. Every method passes its id, type or
 * card straight to the adapter without further logic.
 */
package syvodex.io.cardcast;

import android.content.Context;
import android.util.Log;

import syvodex.io.cardcast.db.SqliteAdapter;

import java.util.ArrayList;

public class CardStore {
    private static final String TAG = "CardStore";

    /**
     * Category names passed as the type argument of the methods below; ClientConnection files
     * every received card under NEARBY_CARDS.
     */
    public static final String MY_CARDS = "myCards";
    public static final String SAVED_CARDS = "savedCards";
    public static final String NEARBY_CARDS = "nearbyCards";
    public static final String DEMO_CARDS = "demoCards";
    public static final String TEMP_CARDS = "tempCards";

    /**
     * Returns null, after logging the id and category, when the adapter finds no card.
     */
    public static Card get(String id, String type, Context context) {
        Card card = SqliteAdapter.getCardFromDB(id, type, context);
        if (card != null) {
            return card;
        }
        Log.i(TAG, "Unable to locate card " + id + " in " + type);
        return null;
    }

    public static ArrayList<Card> getCardType(String type, Context context) {
        return SqliteAdapter.getCardTypeFromDB(type, context);
    }

    /**
     * The time bound is handed to the adapter unchanged, so its meaning is set there.
     */
    public static ArrayList<Card> getCardTypeWithinTime(String type, long time, Context context) {
        return SqliteAdapter.getCardTypeWithinTimeFromDB(type, time, context);
    }

    public static void save(Card card, String type, Context context) {
        SqliteAdapter.saveCardToDB(card, type, context);
    }

    /**
     * Only the category is passed, so the deletion is scoped by type rather than by a single card.
     */
    public static void flushStorage(String type, Context context) {
        SqliteAdapter.deleteCardTypeFromDB(type, context);
    }

    public static void delete(Card card, String type, Context context) {
        SqliteAdapter.deleteCardFromDB(card, type, context);
    }
}
