package com.soltador.hero.billing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local database of Amazon purchases: one "purchases" row per receipt id (see AmazonPurchaseDataSource). */
public class AmazonSQLiteHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "amazon_purchases.db";
    /**
     * Raising this runs onUpgrade on existing installs. onUpgrade does nothing yet, so a schema
     * change needs its migration added there.
     */
    private static final int DATABASE_VERSION = 1;

    public AmazonSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // receipt_id is the primary key, so each receipt can be stored only once. user_id is the
        // only column that may be null.
        db.execSQL("CREATE TABLE purchases ("
                + "receipt_id TEXT PRIMARY KEY NOT NULL, "
                + "request_id TEXT NOT NULL, "
                + "user_id TEXT, "
                + "order_id TEXT NOT NULL, "
                + "status TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists; a later version would migrate the rows here.
    }
}
