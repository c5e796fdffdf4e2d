/*
 * Opens the card database at schema version 1 and creates the cards table from SqliteAdapter's
 * definition on first open. On any version change it drops that table and recreates it, so stored
 * cards are lost rather than migrated.
 */
package syvodex.io.cardcast.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CardCastSQLiteHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION   = 1;

    public static final String DATABASE_NAME    = "card_cast_db";

    public CardCastSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(SqliteAdapter.Card.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + SqliteAdapter.Card.TABLE_NAME);
        onCreate(db);
    }
}
