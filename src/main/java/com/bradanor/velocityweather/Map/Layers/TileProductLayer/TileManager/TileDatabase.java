package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The on-device cache of tile images, keyed by product, zoom, x and y. A stored tile is used for
 * {@link #MAX_AGE_MILLIS}; older ones are not returned. Users reserve the database around each use,
 * so that close waits for them.
 */
class TileDatabase extends SQLiteOpenHelper {
    static final long MAX_AGE_MILLIS = 5 * 60 * 1000;

    private final DatabaseReservationCounter counter = new DatabaseReservationCounter();

    TileDatabase(Context context) {
        super(context, "velocityweather_tiles.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tiles (product INTEGER, zoom INTEGER, x INTEGER, y INTEGER, data BLOB, time INTEGER,"
                + " PRIMARY KEY (product, zoom, x, y))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    DatabaseReservationCounter.Reservation reserve() {
        return counter.reserve();
    }

    byte[] getTile(int productId, int zoom, int x, int y) {
        String since = Long.toString(System.currentTimeMillis() - MAX_AGE_MILLIS);
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT data FROM tiles WHERE product = ? AND zoom = ? AND x = ? AND y = ? AND time > ?",
                new String[]{Integer.toString(productId), Integer.toString(zoom), Integer.toString(x), Integer.toString(y), since})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    void putTile(int productId, int zoom, int x, int y, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("product", productId);
        values.put("zoom", zoom);
        values.put("x", x);
        values.put("y", y);
        values.put("data", data);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("tiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Readies the product before its tiles are asked for: its tiles past their age are dropped.
     */
    void prefetchProduct(int productId) {
        getWritableDatabase().delete("tiles", "product = ? AND time <= ?",
                new String[]{Integer.toString(productId), Long.toString(System.currentTimeMillis() - MAX_AGE_MILLIS)});
    }

    /**
     * Waits for the users holding a reservation, then closes.
     */
    @Override
    public void close() {
        counter.close();
        super.close();
    }
}
