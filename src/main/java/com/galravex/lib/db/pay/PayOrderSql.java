package com.galravex.lib.db.pay;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galravex.lib.db.GmDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders created and not yet known to be settled (table pay_order): the pay screens add each
 * new order and remove it once its payment ended; the tripartite module checks the rest later.
 */
public final class PayOrderSql {
    private static final String TABLE = "pay_order";

    /** One stored order: its number, creation time (yyyy-MM-dd HH:mm:ss), product id and price. */
    public static final class OrderInfo {
        public final String order;
        public final String time;
        public final String prodId;
        public final String price;

        OrderInfo(String order, String time, String prodId, String price) {
            this.order = order;
            this.time = time;
            this.prodId = prodId;
            this.price = price;
        }
    }

    private PayOrderSql() {
    }

    private static SQLiteDatabase db() {
        SQLiteDatabase db = GmDatabaseHelper.getDatabase();
        // Runs on every access. Once the table exists it does nothing, and it lets each method
        // work on a brand-new database file.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (order_no TEXT PRIMARY KEY, time TEXT, prod_id TEXT, price TEXT)");
        return db;
    }

    /** Stores the order; an order of the same number is replaced. */
    public static synchronized void insert(String order, String time, String prodId, String price) {
        ContentValues values = new ContentValues();
        values.put("order_no", order);
        values.put("time", time);
        values.put("prod_id", prodId);
        values.put("price", price);
        // order_no is the primary key, so re-inserting an order overwrites its time, product and
        // price instead of adding a row.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static synchronized void delete(String order) {
        // String.valueOf makes a null order the text "null", so the selection argument is never
        // null.
        db().delete(TABLE, "order_no = ?", new String[]{String.valueOf(order)});
    }

    /** All stored orders, oldest first. */
    public static synchronized List<OrderInfo> query() {
        List<OrderInfo> orders = new ArrayList<>();
        // Sorted by the time text; zero-padded yyyy-MM-dd HH:mm:ss sorts in time order to the
        // second. The cursor is closed even if reading throws.
        try (Cursor c = db().query(TABLE, new String[]{"order_no", "time", "prod_id", "price"},
                null, null, null, null, "time")) {
            while (c.moveToNext()) {
                orders.add(new OrderInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            }
        }
        return orders;
    }
}
