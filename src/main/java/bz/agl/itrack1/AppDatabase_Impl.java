/*
 * Builds the Room database behind AppDatabase. createOpenHelper wires a RoomOpenHelper whose
 * delegate creates the barcode_entries table and Room's master table, and records the schema's
 * identity hash. On open, the delegate stores the database and starts the invalidation tracker,
 * then runs any registered callbacks. The tracker watches only barcode_entries, clearAllTables
 * empties that table in one transaction, and barcodeEntryDao lazily builds one shared
 * BarcodeEntryDao_Impl.
 */
package bz.agl.itrack1;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The database class Room.databaseBuilder loads for AppDatabase: it creates the barcode_entries
 * table that BarcodeEntryDao_Impl reads and writes, tracks its invalidation and hands out the DAO.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so that the unsynchronized first check in barcodeEntryDao sees a fully built DAO
   * published by another thread.
   */
  private volatile BarcodeEntryDao _barcodeEntryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The hash passed at the end of this call is the same string the master-table insert below
    // stores, and RoomOpenHelper compares the two when it opens an existing file, so both must
    // change together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(12) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `barcode_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_code` TEXT, `barcode` TEXT, `employee_code` TEXT, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `syncTimestamp` INTEGER NOT NULL, `extendedInfo` TEXT, `scan_type_id` INTEGER NOT NULL, `archiveTimestamp` INTEGER NOT NULL, `damaged` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3f0e4a1c9b7d2e6f8a5c1b0d9e7f6a2b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `barcode_entries`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (Callback _callback : mCallbacks) {
            _callback.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is initialized and the callbacks run, so both
        // already find it open.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (Callback _callback : mCallbacks) {
            _callback.onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // No migrations are declared, so Room never migrates this schema.
      }
    }, "3f0e4a1c9b7d2e6f8a5c1b0d9e7f6a2b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper itself comes from the factory in the configuration, so the SQLite implementation
    // is chosen by whoever built the configuration.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "barcode_entries");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, before any transaction is started.
    super.assertNotMainThread();
    try {
      super.beginTransaction();
      // Deletes the rows but keeps the table; the surrounding transaction makes the delete all or
      // nothing, because endTransaction rolls back unless setTransactionSuccessful was reached.
      super.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `barcode_entries`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public BarcodeEntryDao barcodeEntryDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside the lock stops two threads from each building one.
    if (_barcodeEntryDao != null) {
      return _barcodeEntryDao;
    } else {
      synchronized (this) {
        if (_barcodeEntryDao == null) {
          _barcodeEntryDao = new BarcodeEntryDao_Impl(this);
        }
        return _barcodeEntryDao;
      }
    }
  }
}
