/*
 * Base class for table helpers: a subclass implements load(), usually calling runQuery to fill the
 * shared cursor and then reading the current row through the typed getters. Column positions are
 * looked up by name and cached per handler, and closeCursor releases the cursor. The db and
 * tableName fields are dereferenced by every query, insert, update and delete, so they must be set
 * before any of these run.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.util.Log2;

import java.util.HashMap;

import common.Strings;

public abstract class DatabaseHandler {
    /**
     * Created lazily and not cleared when the cursor changes, so each name keeps the index found
     * on the first cursor that resolved it.
     */
    private HashMap<String, Integer> columnIndexCache;
    protected SQLiteDatabase db;
    protected String tableName;
    protected Cursor cursor;

    protected abstract void load();

    private int columnIndex(String columnName) {
        if (columnIndexCache == null) {
            columnIndexCache = new HashMap<String, Integer>(10, 2.f);
        }
        Integer index = columnIndexCache.get(columnName);
        if (index == null) {
            // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column, so a
            // bad name fails instead of caching -1.
            int colIndex = cursor.getColumnIndexOrThrow(columnName);
            columnIndexCache.put(columnName, colIndex);
            return colIndex;
        }
        return index;
    }

    private void setCursor(Cursor newCursor) {
        // Only warns; the previous cursor is replaced here without being closed.
        if (cursor != null && newCursor != null) {
            Log2.log.warn("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        cursor = newCursor;
    }

    void closeCursor() {
        if (cursor != null) {
            cursor.close();
            setCursor(null);
        }
    }

    protected int deleteRows(String where, String[] args) {
        return db.delete(tableName, where, args);
    }

    protected boolean deleteRow(String where, String[] args) {
        int deleteCount = db.delete(tableName, where, args);
        // Returns false when zero rows matched and also when several did, even though those rows
        // are still deleted.
        if (deleteCount != 1) {
            Log2.log.warn("FAILED TO DELETE ROW: table=%s, where=%s", tableName, where);
            return false;
        }
        return true;
    }

    public byte[] getBlob(String column) {
        // The isNull check comes first so SQL NULL becomes null here and 0 in getInt, which makes
        // getBoolean false for NULL.
        return cursor.isNull(columnIndex(column)) ? null : cursor.getBlob(columnIndex(column));
    }

    public boolean getBoolean(String column) {
        return getInt(column) == 1;
    }

    public int getInt(String column) {
        return cursor.isNull(columnIndex(column)) ? 0 : cursor.getInt(columnIndex(column));
    }

    public String getString(String column) {
        return cursor.isNull(columnIndex(column)) ? null : cursor.getString(columnIndex(column));
    }

    protected int insertRow(ContentValues values) {
        long rowId = db.insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 on failure; it is logged and passed back unchanged as
        // -1.
        if (rowId < 0) {
            Log2.log.warn("FAILED TO INSERT ROW: table=%s, values=%s", tableName, values);
        }
        // The return type is int, so a row id past Integer.MAX_VALUE throws rather than wrapping
        // to a negative number.
        if (rowId > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(Strings.format("row id too larger for int: %d", rowId));
        }
        return (int) rowId;
    }

    protected void runQuery(String query, String ... values) {
        setCursor(db.rawQuery(query, values));
    }

    protected boolean tableExists(String table) {
        Cursor tableCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{ table });
        boolean exists = tableCursor.getCount() > 0;
        tableCursor.close();
        return exists;
    }

    protected boolean updateRows(ContentValues values, String where, String[] args) {
        // True only when exactly one row changed; zero or several both give false.
        return db.update(tableName, values, where, args) == 1;
    }

}
