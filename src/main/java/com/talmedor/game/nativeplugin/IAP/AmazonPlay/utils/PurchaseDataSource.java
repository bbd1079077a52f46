/*
 * Keeps a SQLite table with one row per receipt id, holding the user id and a PurchaseStatus
 * stored by its enum name. open() must run before the other methods, because they all go through
 * the database it obtains; close() releases that database through the helper. createPurchase
 * inserts a row once, and getPurchaseRecord reads the status back for a receipt and user.
 * updatePurchaseStatus changes a status only from an expected one, which lets a caller mark a
 * receipt FULFILLED exactly once.
 */
package com.talmedor.game.nativeplugin.IAP.AmazonPlay.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talmedor.game.nativeplugin.IAP.AmazonPlay.MSIAPAmazon;

/**
 * Local store of Amazon purchase receipts and their status, so that a consumable receipt is
 * fulfilled only once.
 */
public class PurchaseDataSource {

    /**
     * Written with name() into the status column and read back with valueOf, so a row holding a
     * name that is not a constant here makes valueOf throw.
     */
    public enum PurchaseStatus {
        PAID, FULFILLED, UNAVAILABLE
    }

    private static final String TABLE_PURCHASES = "purchases";
    private static final String COLUMN_RECEIPT_ID = "receipt_id";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_STATUS = "status";

    private final SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    public PurchaseDataSource(final Context context) {
        // The database file is at version 1, and onCreate runs only when the file does not exist
        // yet.
        dbHelper = new SQLiteOpenHelper(context, "amazon_purchases.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // receipt_id is the primary key, so a receipt has at most one row whatever its
                // user id.
                db.execSQL("CREATE TABLE " + TABLE_PURCHASES + " (" + COLUMN_RECEIPT_ID + " TEXT PRIMARY KEY, "
                        + COLUMN_USER_ID + " TEXT, " + COLUMN_STATUS + " TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Records a receipt with the given status. A receipt already recorded keeps its row.
     */
    public void createPurchase(final String receiptId, final String userId, final PurchaseStatus status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RECEIPT_ID, receiptId);
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_STATUS, status.name());
        // With CONFLICT_IGNORE, inserting r-1 as PAID after it became FULFILLED leaves it
        // FULFILLED, so a replayed receipt cannot reset its status.
        database.insertWithOnConflict(TABLE_PURCHASES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public MSIAPAmazon.PurchaseRecord getPurchaseRecord(final String receiptId, final String userId) {
        // Matches on both receipt and user, so a receipt stored under another user id reads as
        // null here.
        Cursor cursor = database.query(TABLE_PURCHASES, new String[] {COLUMN_STATUS},
                COLUMN_RECEIPT_ID + " = ? AND " + COLUMN_USER_ID + " = ?", new String[] {receiptId, userId},
                null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MSIAPAmazon.PurchaseRecord record = new MSIAPAmazon.PurchaseRecord();
            record.setReceiptId(receiptId);
            record.setUserId(userId);
            // Column 0 is the only column projected, the status.
            record.setStatus(PurchaseStatus.valueOf(cursor.getString(0)));
            return record;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets newStatus when the receipt's status is oldStatus; a null oldStatus matches any status.
     * Returns whether a row was changed.
     */
    public boolean updatePurchaseStatus(final String receiptId, final PurchaseStatus oldStatus, final PurchaseStatus newStatus) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, newStatus.name());
        if (oldStatus == null) {
            return database.update(TABLE_PURCHASES, values, COLUMN_RECEIPT_ID + " = ?", new String[] {receiptId}) > 0;
        }
        // The status test in the WHERE clause makes this a compare-and-set: after update(r-1,
        // PAID, FULFILLED) returns true, repeating it returns false because the row is no longer
        // PAID.
        return database.update(TABLE_PURCHASES, values, COLUMN_RECEIPT_ID + " = ? AND " + COLUMN_STATUS + " = ?",
                new String[] {receiptId, oldStatus.name()}) > 0;
    }
}
