/*
 * Stores Amazon in-app purchase records in a local SQLite table named "purchases", one row per
 * receipt id, using the database that AmazonSQLiteHelper opens. A caller opens the data source,
 * then records a purchase with createPurchase, reads it back with getPurchaseRecord and moves its
 * status forward with updatePurchaseStatus. Each row is turned into an
 * AmazonIapManager.PurchaseRecord. The status is saved as the enum constant's name.
 */
package com.soltador.hero.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AmazonPurchaseDataSource {

    /**
     * Saved in the status column as its name. UNKNOWN is also what a row reads back as when its
     * stored status is missing or does not match a constant.
     */
    public static enum PurchaseStatus {
        PAID, FULFILLED, UNAVAILABLE, UNKNOWN
    }

    private final static String TAG = "AmazonPurchaseDataSource";
    /**
     * Columns read back by getPurchaseRecord. cursorToPurchaseRecord looks each one up by name, so
     * every column it reads must be listed here.
     */
    private final String[] allColumns = { "receipt_id", "request_id", "user_id", "order_id",
            "status", };
    /**
     * Stays null until open() runs, so open() must be called before the create, get or update
     * methods.
     */
    private SQLiteDatabase database;
    private final AmazonSQLiteHelper dbHelper;

    public AmazonPurchaseDataSource(Context context) {
        dbHelper = new AmazonSQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * The insert does not replace an existing row. If it fails, the failure is only logged, so a
     * second call with an existing receipt id leaves the first row as it was.
     */
    public void createPurchase(String receiptId, String requestId, String userId, String orderId, PurchaseStatus status) {
        Log.d(TAG, "createPurchaseSQLData: " + "receiptId (" + receiptId + ")," + "userId (" + userId + ")," + "orderId (" + orderId + ")," + " status (" + status + ")");
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("request_id", requestId.toString());
        values.put("user_id", userId);
        values.put("order_id", orderId.toString());
        values.put("status", status.toString());

        try {
            // insertOrThrow raises SQLException on a constraint violation instead of returning -1,
            // which is what lets the catch below log and drop the record.
            database.insertOrThrow("purchases", null, values);
        } catch (SQLException e) {
            Log.w(TAG, "A purchase with given receipt id already exists, simply discard the new purchase record");
        }
    }

    /**
     * Reads the row the cursor points at. The caller must already have moved the cursor onto a
     * valid row.
     */
    private AmazonIapManager.PurchaseRecord cursorToPurchaseRecord(Cursor cursor) {
        AmazonIapManager.PurchaseRecord purchaseRecord = new AmazonIapManager.PurchaseRecord();
        purchaseRecord.setReceiptId(cursor.getString(cursor.getColumnIndex("receipt_id")));
        purchaseRecord.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
        purchaseRecord.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
        purchaseRecord.setRequestId(cursor.getString(cursor.getColumnIndex("request_id")));
        // valueOf throws on a null or unrecognised name, for example "REFUNDED"; either case falls
        // back to UNKNOWN instead of failing the read.
        try {
            purchaseRecord.setStatus(PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
        } catch (Exception e) {
            purchaseRecord.setStatus(PurchaseStatus.UNKNOWN);
        }
        return purchaseRecord;
    }

    /**
     * Returns null both when no row has this receipt id and when the stored user id differs. Only
     * the first matching row is used.
     */
    public final AmazonIapManager.PurchaseRecord getPurchaseRecord(String receiptId, String userId) {
        Log.d(TAG, "getPurchaseRecord: " + "receiptId (" + receiptId + ")," + " userId (" + userId + ")");

        AmazonIapManager.PurchaseRecord purchaseRecord = null;
        Cursor cursor = database.query("purchases", allColumns, "receipt_id = ?", new String[] { receiptId }, null, null, null);
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Log.d(TAG, "getPurchaseRecord: " + "no record found for receipt id (" + receiptId + ")");
            cursor.close();
        } else {
            AmazonIapManager.PurchaseRecord purchaseRecordInLocalStorage = cursorToPurchaseRecord(cursor);
            cursor.close();
            // The user id is compared ignoring case, so "ABC" matches "abc". A row with no stored
            // user id never matches.
            if (purchaseRecordInLocalStorage.getUserId() != null && purchaseRecordInLocalStorage.getUserId().equalsIgnoreCase(userId)) {
                Log.d(TAG, "getPurchaseRecord: record found for receipt id (" + receiptId + ")");
                purchaseRecord = purchaseRecordInLocalStorage;
            } else {
                Log.d(TAG, "getPurchaseRecord: " + "user id not match" + ", receipt id (" + receiptId + ")" + ", userId (" + userId + ")");
            }
        }
        return purchaseRecord;
    }

    /**
     * Returns true when at least one row was changed.
     */
    public boolean updatePurchaseStatus(String receiptId, PurchaseStatus currentStatus, PurchaseStatus newStatus) {
        Log.d(TAG, "updatePurchaseStatus: " + "receiptId (" + receiptId + ")," + " status:(" + currentStatus + "->" + newStatus + ")");

        String whereClause = "receipt_id = ?";
        String[] whereArgs = { receiptId };
        // With a current status this acts as a compare-and-set. For example, PAID to FULFILLED
        // updates nothing if the row is already FULFILLED, and the method returns false. A null
        // current status updates the row whatever its status.
        if (currentStatus != null) {
            whereClause += " and status = ?";
            whereArgs = new String[] { receiptId, currentStatus.toString() };
        }
        ContentValues values = new ContentValues();
        values.put("status", newStatus.toString());
        int updatedRowCount = database.update("purchases", values, whereClause, whereArgs);
        Log.d(TAG, "updatePurchaseStatus: " + "updated " + updatedRowCount);
        return updatedRowCount > 0;
    }
}
