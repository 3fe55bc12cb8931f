/*
 * Room's concrete database class for BaseAppDB. It creates and checks the SentHistory schema when
 * the database is opened, tracks that table for change notifications, and hands out one shared
 * PhotoFrameDao. Room calls createOpenHelper and createInvalidationTracker during build;
 * getPhotoFrameDao and clearAllTables serve callers afterwards.
 */
package com.valvano.smartframe.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class BaseAppDB_Impl extends BaseAppDB {

    /**
     * volatile lets the unsynchronized null check in getPhotoFrameDao see a fully built DAO.
     */
    private volatile PhotoFrameDao _photoFrameDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate version 1 must match @Database(version = 1); the two hash strings let Room
        // detect a schema that no longer matches this code.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types and nullability here must match the TableInfo built in
                // validateMigration, or opening an upgraded database throws.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `SentHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `desc` TEXT, `time` INTEGER NOT NULL, `frameList` TEXT, `imgPath` TEXT)");
                // Room stores its identity hash in this table so a later open can compare it
                // against the expected one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f0f57fe1ea34a4ef314c172c8fd6faed\")");
            }

            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `SentHistory`");
            }

            // Forwards creation to any callbacks registered on the builder, in registration order.
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase _db) {
                // The database must be stored before the invalidation tracker is set up, because
                // the tracker runs on it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Builds the expected SentHistory layout (name, type, not-null, primary-key position)
            // and compares it with the table as found on disk.
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsSentHistory = new HashMap<String, TableInfo.Column>(5);
                _columnsSentHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsSentHistory.put("desc", new TableInfo.Column("desc", "TEXT", false, 0));
                _columnsSentHistory.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
                _columnsSentHistory.put("frameList", new TableInfo.Column("frameList", "TEXT", false, 0));
                _columnsSentHistory.put("imgPath", new TableInfo.Column("imgPath", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSentHistory = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSentHistory = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSentHistory = new TableInfo("SentHistory", _columnsSentHistory, _foreignKeysSentHistory, _indicesSentHistory);
                final TableInfo _existingSentHistory = TableInfo.read(_db, "SentHistory");
                // Any difference in columns, foreign keys or indices fails the open with both
                // layouts in the message.
                if (!_infoSentHistory.equals(_existingSentHistory)) {
                    throw new IllegalStateException("Migration didn't properly handle SentHistory(com.valvano.smartframe.db.SentHistoryBean).\n"
                            + " Expected:\n" + _infoSentHistory + "\n"
                            + " Found:\n" + _existingSentHistory);
                }
            }
        }, "f0f57fe1ea34a4ef314c172c8fd6faed", "fbd8d9a987e4ffa96a4289b0e2e5d6dc");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        // The helper factory comes from the builder configuration, so a custom SQLite helper can
        // be swapped in there.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only SentHistory is watched, so observers learn of changes to that table.
        return new InvalidationTracker(this, "SentHistory");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the builder allowed main-thread queries, as BaseAppDB does.
        super.assertNotMainThread();
        // Rows are deleted inside a transaction, so a failure leaves the table untouched.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `SentHistory`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run in finally, after the transaction ends, to shrink the
            // file even if the delete failed; VACUUM is skipped while an outer transaction is
            // still open, since SQLite rejects it there.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public PhotoFrameDao getPhotoFrameDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
        // check inside the lock stops two threads from each creating one.
        if (_photoFrameDao != null) {
            return _photoFrameDao;
        } else {
            synchronized(this) {
                if(_photoFrameDao == null) {
                    _photoFrameDao = new PhotoFrameDao_Impl(this);
                }
                return _photoFrameDao;
            }
        }
    }
}
