/*
 * Implements DashboardWidgetItemDao over a RoomDatabase with fixed SQL statements. Each write
 * wraps its adapter call in a transaction that commits only if setTransactionSuccessful runs
 * before endTransaction, so an exception rolls the whole call back. Each read acquires a
 * RoomSQLiteQuery, binds the tenant code (and the item type for getItem), runs it, and turns each
 * cursor row into a DashboardWidgetItem through its constructor before setting id. The cursor is
 * then closed and the statement released in a finally block. The two adapters are built once in
 * the constructor and share the same database.
 */
package net.rd.android.membercentric.room;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DashboardWidgetItemDao_Impl implements DashboardWidgetItemDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfDashboardWidgetItem;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDashboardWidgetItem;

    public DashboardWidgetItemDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDashboardWidgetItem = new EntityInsertionAdapter<DashboardWidgetItem>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) maps an id of 0 to NULL, so an unsaved item gets a fresh key, while
                // a nonzero id replaces that row: id 0 becomes NULL and a new row is added, and id
                // 7 overwrites row 7.
                return "INSERT OR REPLACE INTO `DashboardWidgetItem`(`id`,`tenantCode`,`itemType`,`extraData`,`sortOrder`,`badgeCount`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DashboardWidgetItem value) {
                // Placeholder indexes start at 1 and follow the column order in createQuery, so
                // changing one means changing the other.
                stmt.bindLong(1, value.id);
                // tenantCode is @NonNull but it is a public field, so a null value is still bound
                // here as SQL NULL.
                if (value.tenantCode == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.tenantCode);
                }
                stmt.bindLong(3, value.itemType);
                if (value.extraData == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.extraData);
                }
                stmt.bindLong(5, value.sortOrder);
                stmt.bindLong(6, value.badgeCount);
            }
        };
        this.__deletionAdapterOfDashboardWidgetItem = new EntityDeletionOrUpdateAdapter<DashboardWidgetItem>(__db) {
            @Override
            public String createQuery() {
                // Only id is matched, so the other fields of the object passed in are ignored.
                return "DELETE FROM `DashboardWidgetItem` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DashboardWidgetItem value) {
                stmt.bindLong(1, value.id);
            }
        };
    }

    @Override
    public void insert(List<DashboardWidgetItem> candidate) {
        // The whole list is one unit: if any row fails, endTransaction runs without the success
        // mark and none of this call's rows are kept.
        __db.beginTransaction();
        try {
            __insertionAdapterOfDashboardWidgetItem.insert(candidate);
            // This must run after the insert returns and before endTransaction; without it,
            // endTransaction rolls the insert back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(DashboardWidgetItem candidate) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfDashboardWidgetItem.insert(candidate);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(List<DashboardWidgetItem> candidates) {
        __db.beginTransaction();
        try {
            // handleMultiple runs the id-based DELETE once for each element, all inside this one
            // transaction.
            __deletionAdapterOfDashboardWidgetItem.handleMultiple(candidates);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(DashboardWidgetItem candidate) {
        __db.beginTransaction();
        try {
            // A missing row deletes nothing and raises no error.
            __deletionAdapterOfDashboardWidgetItem.handle(candidate);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<DashboardWidgetItem> getItems(String tenantCode) {
        final String _sql = "SELECT * FROM DashboardWidgetItem WHERE tenantCode = ? ORDER BY sortOrder, itemType, extraData";
        // The second argument is the number of bind placeholders, here 1 for tenantCode; the
        // finally block releases the query again.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null tenantCode binds NULL, and because tenantCode = NULL is never true in SQL, the
        // result is then an empty list.
        if (tenantCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, tenantCode);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow
            // throws if a column is missing.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTenantCode = _cursor.getColumnIndexOrThrow("tenantCode");
            final int _cursorIndexOfItemType = _cursor.getColumnIndexOrThrow("itemType");
            final int _cursorIndexOfExtraData = _cursor.getColumnIndexOrThrow("extraData");
            final int _cursorIndexOfSortOrder = _cursor.getColumnIndexOrThrow("sortOrder");
            final int _cursorIndexOfBadgeCount = _cursor.getColumnIndexOrThrow("badgeCount");
            // The list is sized from the row count so it does not grow while it fills.
            final List<DashboardWidgetItem> _result = new ArrayList<DashboardWidgetItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DashboardWidgetItem _item;
                final String _tmpTenantCode;
                _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
                final int _tmpItemType;
                _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                final String _tmpExtraData;
                _tmpExtraData = _cursor.getString(_cursorIndexOfExtraData);
                final int _tmpSortOrder;
                _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
                final int _tmpBadgeCount;
                _tmpBadgeCount = _cursor.getInt(_cursorIndexOfBadgeCount);
                // The constructor takes every field except id, so id is read separately and
                // assigned after construction.
                _item = new DashboardWidgetItem(_tmpTenantCode,_tmpItemType,_tmpExtraData,_tmpSortOrder,_tmpBadgeCount);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.id = _tmpId;
                _result.add(_item);
            }
            return _result;
        } finally {
            // These run even if mapping throws, so neither the cursor nor the pooled statement is
            // left open.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public DashboardWidgetItem getItem(String tenantCode, int itemType) {
        final String _sql = "SELECT * FROM DashboardWidgetItem WHERE tenantCode = ? AND itemType = ?";
        // There are two placeholders: tenantCode at index 1 and itemType at index 2.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (tenantCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, tenantCode);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, itemType);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfTenantCode = _cursor.getColumnIndexOrThrow("tenantCode");
            final int _cursorIndexOfItemType = _cursor.getColumnIndexOrThrow("itemType");
            final int _cursorIndexOfExtraData = _cursor.getColumnIndexOrThrow("extraData");
            final int _cursorIndexOfSortOrder = _cursor.getColumnIndexOrThrow("sortOrder");
            final int _cursorIndexOfBadgeCount = _cursor.getColumnIndexOrThrow("badgeCount");
            final DashboardWidgetItem _result;
            // Only the first matching row is mapped; any further matches are ignored.
            if(_cursor.moveToFirst()) {
                final String _tmpTenantCode;
                _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
                final int _tmpItemType;
                _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                final String _tmpExtraData;
                _tmpExtraData = _cursor.getString(_cursorIndexOfExtraData);
                final int _tmpSortOrder;
                _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
                final int _tmpBadgeCount;
                _tmpBadgeCount = _cursor.getInt(_cursorIndexOfBadgeCount);
                _result = new DashboardWidgetItem(_tmpTenantCode,_tmpItemType,_tmpExtraData,_tmpSortOrder,_tmpBadgeCount);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.id = _tmpId;
            } else {
                // No matching row gives null rather than an exception, so callers must check the
                // result.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
