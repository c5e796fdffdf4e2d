/*
 * Stores and loads cards in one table, where a row is identified by its uuid together with a type
 * string, so the same card can be kept once under each type. Saving first deletes any row with the
 * same uuid and type, then inserts; every read turns rows back into Card objects through
 * cardFromCursor. Each method opens its own connection through a new CardCastSQLiteHelper and
 * closes it before returning. The creation time stamped at save is what the time-window query
 * filters on.
 */
package syvodex.io.cardcast.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.provider.BaseColumns;
import android.util.Log;

import syvodex.io.cardcast.Style;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class SqliteAdapter {

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, used to turn an hour count into a millisecond cutoff.
     */
    private static final long hourInMillis  = 1000 * 60 * 60;
    private static final String TAG         = "SqliteAdapter";

    /**
     * All members are static, so instances are not needed.
     */
    private SqliteAdapter() { }

    /**
     * Column names and table schema; _ID comes from BaseColumns and is the autoincrement key.
     */
    public static class Card implements BaseColumns {
        public static final String TABLE_NAME           = "cards";

        public static final String COLUMN_UUID          = "uuid";
        public static final String COLUMN_TYPE          = "type";
        public static final String COLUMN_REVISION      = "revision";
        public static final String COLUMN_PROTOCOL_VERSION = "protocol";
        public static final String COLUMN_NAME          = "name";
        public static final String COLUMN_COMPANY       = "company";
        public static final String COLUMN_TITLE         = "title";
        public static final String COLUMN_DESCRIPTION   = "description";
        public static final String COLUMN_PHONE         = "phone";
        public static final String COLUMN_EMAIL         = "email";
        public static final String COLUMN_LINK          = "link";
        public static final String COLUMN_PROFILE       = "profile";
        public static final String COLUMN_LOGO          = "logo";
        public static final String COLUMN_STYLE         = "style";
        public static final String COLUMN_CREATED_AT    = "created";

        /**
         * Nothing here makes uuid or type unique; at most one row per pair holds only because
         * saveCardToDB deletes before inserting.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_UUID             + " TEXT, "     +
                COLUMN_TYPE             + " TEXT, "     +
                COLUMN_REVISION         + " INTEGER, "  +
                COLUMN_PROTOCOL_VERSION + " INTEGER, "  +
                COLUMN_NAME             + " TEXT, "     +
                COLUMN_COMPANY          + " TEXT, "     +
                COLUMN_TITLE            + " TEXT, "     +
                COLUMN_DESCRIPTION      + " TEXT, "     +
                COLUMN_PHONE            + " TEXT, "     +
                COLUMN_EMAIL            + " TEXT, "     +
                COLUMN_LINK             + " TEXT, "     +
                COLUMN_PROFILE          + " BLOB, "     +
                COLUMN_LOGO             + " BLOB, "     +
                COLUMN_STYLE            + " BLOB, "     +
                COLUMN_CREATED_AT       + " INTEGER)";
    }

    public static void saveCardToDB(syvodex.io.cardcast.Card c, String type, Context context){
        ContentValues cv = new ContentValues();
        cv.put(Card.COLUMN_UUID, c.getId());
        cv.put(Card.COLUMN_TYPE, type);
        cv.put(Card.COLUMN_REVISION, c.getRevision());
        cv.put(Card.COLUMN_PROTOCOL_VERSION, c.getProtocolVersion());
        cv.put(Card.COLUMN_NAME, c.getName());
        cv.put(Card.COLUMN_COMPANY, c.getCompany());
        cv.put(Card.COLUMN_TITLE, c.getTitle());
        cv.put(Card.COLUMN_DESCRIPTION, c.getDescription());
        cv.put(Card.COLUMN_PHONE, c.getPhone());
        cv.put(Card.COLUMN_EMAIL, c.getEmail());
        cv.put(Card.COLUMN_LINK, c.getLink());
        cv.put(Card.COLUMN_PROFILE, c.getProfileImageBytes());
        cv.put(Card.COLUMN_LOGO, c.getLogoImageBytes());
        // cardFromCursor reads this blob back by turning it into a String and parsing it as a JSON
        // object for Style.
        cv.put(Card.COLUMN_STYLE, c.getStyle().getBytes());
        try {
            // Milliseconds since the epoch; getCardTypeWithinTimeFromDB compares against this
            // value.
            cv.put(Card.COLUMN_CREATED_AT, Calendar.getInstance().getTimeInMillis());
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
        // The delete opens and closes its own writable connection, and it finishes before the
        // insert, so repeated saves of one uuid and type leave a single row.
        try (SQLiteDatabase db = new CardCastSQLiteHelper(context).getWritableDatabase()) {
            // Prevent duplicates
            SqliteAdapter.deleteCardFromDB(c, type, context);

            // Insert the card
            db.insert(Card.TABLE_NAME, null, cv);
            db.close();
        }
    }

    /**
     * Returns the first row matching both uuid and type, or null when none matches.
     */
    public static syvodex.io.cardcast.Card getCardFromDB(String uuid, String type, Context context){
        SQLiteDatabase dbRead = new CardCastSQLiteHelper(context).getReadableDatabase();
        Cursor cursor = dbRead.rawQuery("select * from " + Card.TABLE_NAME
                        + " where " + Card.COLUMN_UUID + "=?"
                        + " AND " + Card.COLUMN_TYPE + " = ?",
                new String[]{String.valueOf(uuid), String.valueOf(type)});
        if(cursor == null)
            return null;
        try{
            if(!cursor.moveToFirst())
                return null;

            // Only the first matching row is used.
            return cardFromCursor(cursor);
        } finally {
            // The finally block runs on the early null return too; the Card returned holds values
            // already copied out of the cursor, so closing here is fine.
            cursor.close();
            dbRead.close();
        }
    }

    /**
     * Returns every card of the given type in cursor order, or an empty list when none match.
     */
    public static ArrayList<syvodex.io.cardcast.Card> getCardTypeFromDB(String type, Context context){
        SQLiteDatabase dbRead = new CardCastSQLiteHelper(context).getReadableDatabase();
        Cursor cursor = dbRead.rawQuery("select * from " + Card.TABLE_NAME
                        + " where " + Card.COLUMN_TYPE + " = ?",
                new String[]{String.valueOf(type)});

        ArrayList<syvodex.io.cardcast.Card> cards = new ArrayList<>();
        try{
            // The cursor starts before the first row, so moveToNext visits each row once.
            while(cursor.moveToNext())
                cards.add(cardFromCursor(cursor));
        } finally {
            cursor.close();
            dbRead.close();
        }
        return cards;
    }

    /**
     * With hours = 24 the cutoff is now minus 86,400,000 ms, so a card saved 23 hours ago is
     * returned and one saved 25 hours ago is not.
     */
    public static ArrayList<syvodex.io.cardcast.Card> getCardTypeWithinTimeFromDB(String type, long hours, Context context){
        SQLiteDatabase dbRead = new CardCastSQLiteHelper(context).getReadableDatabase();
        // Keeps rows whose created value is strictly greater than the current time in milliseconds
        // minus the hours argument in milliseconds.
        Cursor cursor = dbRead.rawQuery("select * from " + Card.TABLE_NAME
                        + " where " + Card.COLUMN_TYPE + " = ?"
                        + " and " + Card.COLUMN_CREATED_AT + " > ?",
                new String[]{String.valueOf(type), String.valueOf(Calendar.getInstance().getTimeInMillis() - (hours * hourInMillis))});

        ArrayList<syvodex.io.cardcast.Card> cards = new ArrayList<>();
        try{
            while(cursor.moveToNext())
                cards.add(cardFromCursor(cursor));
        } finally {
            cursor.close();
            dbRead.close();
        }
        return cards;
    }

    /**
     * Builds a Card from the row the cursor is on, so the caller must have moved it onto a row
     * first.
     */
    public static syvodex.io.cardcast.Card cardFromCursor(Cursor cursor){
        syvodex.io.cardcast.Card c;
        String uuid, name, company, title, description, phone, email, link;
        byte[] profileImageBytes, logoImageBytes, styleBytes;
        int revision, protocolVersion;
        long createdAt;
        uuid                = cursor.getString(cursor.getColumnIndex(Card.COLUMN_UUID));
        c                   = new syvodex.io.cardcast.Card(uuid);
        revision            = cursor.getInt(cursor.getColumnIndex(Card.COLUMN_REVISION));
        protocolVersion     = cursor.getInt(cursor.getColumnIndex(Card.COLUMN_PROTOCOL_VERSION));
        uuid                = cursor.getString(cursor.getColumnIndex(Card.COLUMN_UUID));
        name                = cursor.getString(cursor.getColumnIndex(Card.COLUMN_NAME));
        company             = cursor.getString(cursor.getColumnIndex(Card.COLUMN_COMPANY));
        title               = cursor.getString(cursor.getColumnIndex(Card.COLUMN_TITLE));
        description         = cursor.getString(cursor.getColumnIndex(Card.COLUMN_DESCRIPTION));
        phone               = cursor.getString(cursor.getColumnIndex(Card.COLUMN_PHONE));
        email               = cursor.getString(cursor.getColumnIndex(Card.COLUMN_EMAIL));
        link                = cursor.getString(cursor.getColumnIndex(Card.COLUMN_LINK));
        profileImageBytes   = cursor.getBlob(cursor.getColumnIndex(Card.COLUMN_PROFILE));
        logoImageBytes      = cursor.getBlob(cursor.getColumnIndex(Card.COLUMN_LOGO));
        styleBytes          = cursor.getBlob(cursor.getColumnIndex(Card.COLUMN_STYLE));
        createdAt           = cursor.getLong(cursor.getColumnIndex(Card.COLUMN_CREATED_AT));
        c.setRevision(revision);
        c.setProtocolVersion(protocolVersion);
        c.setId(uuid);
        c.setName(name);
        c.setCompany(company);
        c.setTitle(title);
        c.setDescription(description);
        c.setPhone(phone);
        c.setEmail(email);
        c.setLink(link);
        // Both image blobs are decoded into Bitmaps with BitmapFactory.
        c.setProfile(BitmapFactory.decodeByteArray(profileImageBytes, 0, profileImageBytes.length));
        c.setLogo(BitmapFactory.decodeByteArray(logoImageBytes, 0 , logoImageBytes.length));
        // Any failure while parsing the style is caught and ignored, so the card still loads, only
        // without the style from storage.
        try{
            c.setStyle(new Style(new JSONObject(new String(styleBytes))));
        } catch (Exception e){
        }
        // Keeps the original save time rather than the load time.
        c.setCreatedAt(createdAt);
        c.setDownloadProgress(101);
        return c;
    }

    public static void deleteCardFromDB(syvodex.io.cardcast.Card c, String type, Context context){
        deleteCardFromDB(c.getId(), type, context);
    }

    /**
     * Deletes rows matching both uuid and type and logs when none were found.
     */
    public static void deleteCardFromDB(String uuid, String type, Context context){
        int result;
        try (SQLiteDatabase db = new CardCastSQLiteHelper(context).getWritableDatabase()){
            // String.valueOf turns a null uuid or type into the text "null", so a null argument
            // matches that text and not SQL NULL.
            result = db.delete(Card.TABLE_NAME, Card.COLUMN_UUID + " = ? AND " + Card.COLUMN_TYPE + " = ?",
                    new String[]{String.valueOf(uuid), String.valueOf(type)});
            db.close();
        }
        // saveCardToDB calls this before every insert, so this message also appears the first time
        // any card is saved.
        if(result == 0)
            Log.i(TAG, "Unable to delete card. Card not found.");
    }

    /**
     * Removes every card of the given type; no count of deleted rows is checked.
     */
    public static void deleteCardTypeFromDB(String type, Context context){
        try (SQLiteDatabase db = new CardCastSQLiteHelper(context).getWritableDatabase()){
            db.delete(Card.TABLE_NAME, Card.COLUMN_TYPE + " = ?", new String[]{String.valueOf(type)});
            db.close();
        }
    }
}
