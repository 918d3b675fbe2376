/*
 * Implements MyOrgDao with fixed SQL run through a RoomDatabase. Each write goes through the
 * insertion or deletion adapter inside a transaction that commits only when
 * setTransactionSuccessful is reached, so an exception undoes the whole call. Each read binds the
 * optional tenant code and walks the cursor. It rebuilds each MyOrg from its seven constructor
 * values, sets the onboarding flag from its stored integer, and closes the cursor and releases the
 * statement in finally. The flag is written as 1 or 0 and read back as true for any nonzero value.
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
public class MyOrgDao_Impl implements MyOrgDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfMyOrg;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMyOrg;

    public MyOrgDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMyOrg = new EntityInsertionAdapter<MyOrg>(__db) {
            @Override
            public String createQuery() {
                // No nullif is applied, because tenantCode is a key supplied by the caller; OR
                // REPLACE overwrites the existing row with the same key.
                return "INSERT OR REPLACE INTO `MyOrg`(`tenantCode`,`shortName`,`longName`,`brandedName`,`logoUrl`,`mainColor`,`hlColor`,`hasShownWidgetOnboarding`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MyOrg value) {
                // tenantCode is declared @NonNull, but a null returned by the getter is still
                // bound here as SQL NULL.
                if (value.getTenantCode() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTenantCode());
                }
                if (value.getShortName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getShortName());
                }
                if (value.getLongName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLongName());
                }
                if (value.getBrandedName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getBrandedName());
                }
                if (value.getLogoUrl() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLogoUrl());
                }
                // The colour ints are bound as longs and read back with getInt, which returns the
                // same 32-bit value, so a colour with the top bit set, which is negative as an
                // int, survives the round trip unchanged.
                stmt.bindLong(6, value.getMainColor());
                stmt.bindLong(7, value.getHlColor());
                final int _tmp;
                // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false.
                _tmp = value.isHasShownWidgetOnboarding() ? 1 : 0;
                stmt.bindLong(8, _tmp);
            }
        };
        this.__deletionAdapterOfMyOrg = new EntityDeletionOrUpdateAdapter<MyOrg>(__db) {
            @Override
            public String createQuery() {
                // Only tenantCode identifies the row to delete; the other fields of the object
                // passed in are ignored.
                return "DELETE FROM `MyOrg` WHERE `tenantCode` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MyOrg value) {
                if (value.getTenantCode() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTenantCode());
                }
            }
        };
    }

    @Override
    public void insertAll(List<MyOrg> candidate) {
        // The whole list is inserted in one transaction, so a failure on any element leaves none
        // of them written.
        __db.beginTransaction();
        try {
            __insertionAdapterOfMyOrg.insert(candidate);
            // This is reached only if insert returned normally; endTransaction without it rolls
            // the inserts back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(MyOrg candidate) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfMyOrg.insert(candidate);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(MyOrg candidate) {
        __db.beginTransaction();
        try {
            // handle deletes at most one row, matched by tenantCode; a missing row deletes nothing
            // and raises no error.
            __deletionAdapterOfMyOrg.handle(candidate);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<MyOrg> getAll() {
        final String _sql = "SELECT * FROM MyOrg ORDER BY tenantCode";
        // The query has no placeholders, so the bind argument count is 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Indexes are found by column name once, before the loop; a missing column throws.
            final int _cursorIndexOfTenantCode = _cursor.getColumnIndexOrThrow("tenantCode");
            final int _cursorIndexOfShortName = _cursor.getColumnIndexOrThrow("shortName");
            final int _cursorIndexOfLongName = _cursor.getColumnIndexOrThrow("longName");
            final int _cursorIndexOfBrandedName = _cursor.getColumnIndexOrThrow("brandedName");
            final int _cursorIndexOfLogoUrl = _cursor.getColumnIndexOrThrow("logoUrl");
            final int _cursorIndexOfMainColor = _cursor.getColumnIndexOrThrow("mainColor");
            final int _cursorIndexOfHlColor = _cursor.getColumnIndexOrThrow("hlColor");
            final int _cursorIndexOfHasShownWidgetOnboarding = _cursor.getColumnIndexOrThrow("hasShownWidgetOnboarding");
            // The list is sized to the row count so it does not grow while it fills.
            final List<MyOrg> _result = new ArrayList<MyOrg>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final MyOrg _item;
                final String _tmpTenantCode;
                _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
                final String _tmpShortName;
                _tmpShortName = _cursor.getString(_cursorIndexOfShortName);
                final String _tmpLongName;
                _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
                final String _tmpBrandedName;
                _tmpBrandedName = _cursor.getString(_cursorIndexOfBrandedName);
                final String _tmpLogoUrl;
                _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
                final int _tmpMainColor;
                _tmpMainColor = _cursor.getInt(_cursorIndexOfMainColor);
                final int _tmpHlColor;
                _tmpHlColor = _cursor.getInt(_cursorIndexOfHlColor);
                // The constructor covers seven columns; the onboarding flag is applied afterwards
                // because it is not a constructor parameter.
                _item = new MyOrg(_tmpTenantCode,_tmpShortName,_tmpLongName,_tmpBrandedName,_tmpLogoUrl,_tmpMainColor,_tmpHlColor);
                final boolean _tmpHasShownWidgetOnboarding;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfHasShownWidgetOnboarding);
                // Any nonzero stored value becomes true: 1 gives true and 0 gives false.
                _tmpHasShownWidgetOnboarding = _tmp != 0;
                _item.setHasShownWidgetOnboarding(_tmpHasShownWidgetOnboarding);
                _result.add(_item);
            }
            return _result;
        } finally {
            // These run even when mapping throws, so the cursor is closed and the pooled statement
            // is returned.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public MyOrg get(String tenantCode) {
        final String _sql = "SELECT * FROM MyOrg WHERE tenantCode = (?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null tenantCode binds NULL, and because tenantCode = NULL is never true, get(null)
        // returns null.
        if (tenantCode == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, tenantCode);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfTenantCode = _cursor.getColumnIndexOrThrow("tenantCode");
            final int _cursorIndexOfShortName = _cursor.getColumnIndexOrThrow("shortName");
            final int _cursorIndexOfLongName = _cursor.getColumnIndexOrThrow("longName");
            final int _cursorIndexOfBrandedName = _cursor.getColumnIndexOrThrow("brandedName");
            final int _cursorIndexOfLogoUrl = _cursor.getColumnIndexOrThrow("logoUrl");
            final int _cursorIndexOfMainColor = _cursor.getColumnIndexOrThrow("mainColor");
            final int _cursorIndexOfHlColor = _cursor.getColumnIndexOrThrow("hlColor");
            final int _cursorIndexOfHasShownWidgetOnboarding = _cursor.getColumnIndexOrThrow("hasShownWidgetOnboarding");
            final MyOrg _result;
            // tenantCode is the primary key, so at most one row matches; with no match,
            // moveToFirst returns false.
            if(_cursor.moveToFirst()) {
                final String _tmpTenantCode;
                _tmpTenantCode = _cursor.getString(_cursorIndexOfTenantCode);
                final String _tmpShortName;
                _tmpShortName = _cursor.getString(_cursorIndexOfShortName);
                final String _tmpLongName;
                _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
                final String _tmpBrandedName;
                _tmpBrandedName = _cursor.getString(_cursorIndexOfBrandedName);
                final String _tmpLogoUrl;
                _tmpLogoUrl = _cursor.getString(_cursorIndexOfLogoUrl);
                final int _tmpMainColor;
                _tmpMainColor = _cursor.getInt(_cursorIndexOfMainColor);
                final int _tmpHlColor;
                _tmpHlColor = _cursor.getInt(_cursorIndexOfHlColor);
                _result = new MyOrg(_tmpTenantCode,_tmpShortName,_tmpLongName,_tmpBrandedName,_tmpLogoUrl,_tmpMainColor,_tmpHlColor);
                final boolean _tmpHasShownWidgetOnboarding;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfHasShownWidgetOnboarding);
                _tmpHasShownWidgetOnboarding = _tmp != 0;
                _result.setHasShownWidgetOnboarding(_tmpHasShownWidgetOnboarding);
            } else {
                // A tenant that is not stored gives null instead of an exception, so callers must
                // check for it.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
