/*
 * Backs the UserDataDb database with two SQLite tables, MyOrg and DashboardWidgetItem, and hands
 * out one DAO for each. createOpenHelper wraps a RoomOpenHelper delegate that creates or drops the
 * tables and checks the real schema against the expected one after a migration. On open, the
 * delegate stores the database and starts the invalidation tracker before relaying the open to
 * registered callbacks. The tracker watches the same two tables, so writes through either DAO
 * reach observers. clearAllTables empties both tables off the main thread, and each DAO getter
 * creates its DAO once, on first use, even under concurrent calls.
 */
package net.rd.android.membercentric.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteOpenHelper.Callback;
import android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.RoomOpenHelper.Delegate;
import android.arch.persistence.room.util.TableInfo;
import android.arch.persistence.room.util.TableInfo.Column;
import android.arch.persistence.room.util.TableInfo.ForeignKey;
import android.arch.persistence.room.util.TableInfo.Index;
import java.lang.IllegalStateException;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class UserDataDb_Impl extends UserDataDb {
    /**
     * volatile makes the unlocked read in myOrgDao see a fully constructed DAO once another thread
     * has published it; without it the double-checked locking could return a partly built object.
     */
    private volatile MyOrgDao _myOrgDao;

    private volatile DashboardWidgetItemDao _dashboardWidgetItemDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. The first hash passed at the end of this call equals the one stored in
        // room_master_table below, so a database created here passes the identity check
        // RoomOpenHelper runs when it opens.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // tenantCode is the primary key, so the table holds at most one row per
                // organization code.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `MyOrg` (`tenantCode` TEXT NOT NULL, `shortName` TEXT, `longName` TEXT, `brandedName` TEXT, `logoUrl` TEXT, `mainColor` INTEGER NOT NULL, `hlColor` INTEGER NOT NULL, `hasShownWidgetOnboarding` INTEGER NOT NULL, PRIMARY KEY(`tenantCode`))");
                // Rows are tied to an organization only by tenantCode, with no foreign key, so
                // deleting a MyOrg row leaves its widget items in place. AUTOINCREMENT keeps ids
                // from being reused after deletes.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `DashboardWidgetItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tenantCode` TEXT NOT NULL, `itemType` INTEGER NOT NULL, `extraData` TEXT, `sortOrder` INTEGER NOT NULL, `badgeCount` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // id 42 is a fixed key, so INSERT OR REPLACE keeps a single row that each create
                // overwrites.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"838c04a66f658293f9c548d02bede1aa\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // room_master_table is left in place; createAllTables then replaces its single
                // row.
                _db.execSQL("DROP TABLE IF EXISTS `MyOrg`");
                _db.execSQL("DROP TABLE IF EXISTS `DashboardWidgetItem`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were added to the database.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stored before the tracker is initialised and before callbacks run, so both can
                // already reach the database through this object.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Builds the expected layout of each table and compares it with the one read from
                // the database. The last Column argument is the column's position in the primary
                // key: 1 for tenantCode here, 0 for columns outside the key. The map capacity
                // matches the column count.
                final HashMap<String, TableInfo.Column> _columnsMyOrg = new HashMap<String, TableInfo.Column>(8);
                _columnsMyOrg.put("tenantCode", new TableInfo.Column("tenantCode", "TEXT", true, 1));
                _columnsMyOrg.put("shortName", new TableInfo.Column("shortName", "TEXT", false, 0));
                _columnsMyOrg.put("longName", new TableInfo.Column("longName", "TEXT", false, 0));
                _columnsMyOrg.put("brandedName", new TableInfo.Column("brandedName", "TEXT", false, 0));
                _columnsMyOrg.put("logoUrl", new TableInfo.Column("logoUrl", "TEXT", false, 0));
                _columnsMyOrg.put("mainColor", new TableInfo.Column("mainColor", "INTEGER", true, 0));
                _columnsMyOrg.put("hlColor", new TableInfo.Column("hlColor", "INTEGER", true, 0));
                _columnsMyOrg.put("hasShownWidgetOnboarding", new TableInfo.Column("hasShownWidgetOnboarding", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMyOrg = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMyOrg = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMyOrg = new TableInfo("MyOrg", _columnsMyOrg, _foreignKeysMyOrg, _indicesMyOrg);
                final TableInfo _existingMyOrg = TableInfo.read(_db, "MyOrg");
                // Any difference in column names, types, nullability or key position throws, and
                // the message prints both layouts, so a migration that altered or missed a column
                // fails at open rather than at a later query.
                if (! _infoMyOrg.equals(_existingMyOrg)) {
                    throw new IllegalStateException("Migration didn't properly handle MyOrg(net.rd.android.membercentric.room.MyOrg).\n"
                                    + " Expected:\n" + _infoMyOrg + "\n"
                                    + " Found:\n" + _existingMyOrg);
                }
                final HashMap<String, TableInfo.Column> _columnsDashboardWidgetItem = new HashMap<String, TableInfo.Column>(6);
                _columnsDashboardWidgetItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsDashboardWidgetItem.put("tenantCode", new TableInfo.Column("tenantCode", "TEXT", true, 0));
                _columnsDashboardWidgetItem.put("itemType", new TableInfo.Column("itemType", "INTEGER", true, 0));
                _columnsDashboardWidgetItem.put("extraData", new TableInfo.Column("extraData", "TEXT", false, 0));
                _columnsDashboardWidgetItem.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0));
                _columnsDashboardWidgetItem.put("badgeCount", new TableInfo.Column("badgeCount", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDashboardWidgetItem = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDashboardWidgetItem = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDashboardWidgetItem = new TableInfo("DashboardWidgetItem", _columnsDashboardWidgetItem, _foreignKeysDashboardWidgetItem, _indicesDashboardWidgetItem);
                final TableInfo _existingDashboardWidgetItem = TableInfo.read(_db, "DashboardWidgetItem");
                if (! _infoDashboardWidgetItem.equals(_existingDashboardWidgetItem)) {
                    throw new IllegalStateException("Migration didn't properly handle DashboardWidgetItem(net.rd.android.membercentric.room.DashboardWidgetItem).\n"
                                    + " Expected:\n" + _infoDashboardWidgetItem + "\n"
                                    + " Found:\n" + _existingDashboardWidgetItem);
                }
            }
        }, "838c04a66f658293f9c548d02bede1aa", "a6b74cc37747a433d58154d1d27b6dcc");
        // The helper carries the callback built above, so creating, migrating and opening the
        // database file named by configuration.name all go through that delegate.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the tables created above; a table missing here would change
        // without notifying observers.
        return new InvalidationTracker(this, "MyOrg","DashboardWidgetItem");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the configuration allows main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Started through the database object rather than _db, so the invalidation tracker
            // refreshes its change checks when the transaction ends.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `MyOrg`");
            _db.execSQL("DELETE FROM `DashboardWidgetItem`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The full checkpoint moves the write-ahead log into the main file first, and VACUUM
            // then rebuilds that file without the deleted rows. VACUUM fails inside a transaction,
            // so it is skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public MyOrgDao myOrgDao() {
        // Fast path without taking the lock once the DAO exists.
        if (_myOrgDao != null) {
            return _myOrgDao;
        } else {
            synchronized(this) {
                // Checked again under the lock, so two threads that both saw null build only one
                // DAO.
                if(_myOrgDao == null) {
                    _myOrgDao = new MyOrgDao_Impl(this);
                }
                return _myOrgDao;
            }
        }
    }

    @Override
    public DashboardWidgetItemDao dashboardWidgetItemDao() {
        if (_dashboardWidgetItemDao != null) {
            return _dashboardWidgetItemDao;
        } else {
            synchronized(this) {
                // Same double-checked pattern as myOrgDao, guarded by the same lock.
                if(_dashboardWidgetItemDao == null) {
                    _dashboardWidgetItemDao = new DashboardWidgetItemDao_Impl(this);
                }
                return _dashboardWidgetItemDao;
            }
        }
    }
}
