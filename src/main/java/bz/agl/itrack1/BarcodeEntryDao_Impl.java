/*
 * Implements BarcodeEntryDao on a Room database for the barcode_entries table. The constructor
 * builds insert, delete and update adapters and one shared archive statement once, and the write
 * methods reuse them. Each write runs inside a transaction that commits only if the statement
 * finished without throwing. The read methods map cursor rows back into BarcodeEntry objects
 * column by column. A timestamp below 100 marks an entry as not yet synced or not yet archived,
 * and archiving stamps every such row with the caller's value.
 */
package bz.agl.itrack1;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds the database plus prebuilt statements, so each call only binds values and runs them rather
 * than building SQL again.
 */
public final class BarcodeEntryDao_Impl implements BarcodeEntryDao {
  private final RoomDatabase db;

  /**
   * Built once in the constructor; its insert call binds one entry through the anonymous bind
   * below.
   */
  private final EntityInsertionAdapter __insertionAdapterOfBarcodeEntry;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBarcodeEntry;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBarcodeEntry;

  /**
   * Pooled statement taken with acquire and handed back with release around each archiveEntries
   * call.
   */
  private final SharedSQLiteStatement __preparedStmtOfArchiveEntries;

  public BarcodeEntryDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfBarcodeEntry = new EntityInsertionAdapter<BarcodeEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, which lets the table assign the key for new entries.
        // OR ABORT makes a constraint conflict throw instead of replacing the existing row.
        return "INSERT OR ABORT INTO `barcode_entries`(`id`,`account_code`,`barcode`,`employee_code`,`longitude`,`latitude`,`timestamp`,`syncTimestamp`,`extendedInfo`,`scan_type_id`,`archiveTimestamp`,`damaged`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BarcodeEntry value) {
        // Bind indexes must follow the column list in createQuery exactly; swapping either side
        // silently writes fields into the wrong columns.
        stmt.bindLong(1, value.id);
        // Null strings are bound with bindNull because bindString expects a non-null value.
        if (value.account_code == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.account_code);
        }
        if (value.barcode == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.barcode);
        }
        if (value.employee_code == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.employee_code);
        }
        stmt.bindDouble(5, value.longitude);
        stmt.bindDouble(6, value.latitude);
        stmt.bindLong(7, value.timestamp);
        stmt.bindLong(8, value.syncTimestamp);
        if (value.extendedInfo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.extendedInfo);
        }
        stmt.bindLong(10, value.scan_type_id);
        stmt.bindLong(11, value.archiveTimestamp);
        final int _tmp;
        // SQLite has no boolean type, so damaged is stored as 1 or 0 and read back as true for any
        // nonzero value.
        _tmp = value.damaged ? 1 : 0;
        stmt.bindLong(12, _tmp);
      }
    };
    this.__deletionAdapterOfBarcodeEntry = new EntityDeletionOrUpdateAdapter<BarcodeEntry>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only, so the other fields of the passed entry play no part in which row is
        // removed.
        return "DELETE FROM `barcode_entries` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BarcodeEntry value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfBarcodeEntry = new EntityDeletionOrUpdateAdapter<BarcodeEntry>(__db) {
      @Override
      public String createQuery() {
        // The SET list rewrites id too, but both id bindings come from the same value.id, so the
        // key does not change.
        return "UPDATE OR ABORT `barcode_entries` SET `id` = ?,`account_code` = ?,`barcode` = ?,`employee_code` = ?,`longitude` = ?,`latitude` = ?,`timestamp` = ?,`syncTimestamp` = ?,`extendedInfo` = ?,`scan_type_id` = ?,`archiveTimestamp` = ?,`damaged` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BarcodeEntry value) {
        stmt.bindLong(1, value.id);
        if (value.account_code == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.account_code);
        }
        if (value.barcode == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.barcode);
        }
        if (value.employee_code == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.employee_code);
        }
        stmt.bindDouble(5, value.longitude);
        stmt.bindDouble(6, value.latitude);
        stmt.bindLong(7, value.timestamp);
        stmt.bindLong(8, value.syncTimestamp);
        if (value.extendedInfo == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.extendedInfo);
        }
        stmt.bindLong(10, value.scan_type_id);
        stmt.bindLong(11, value.archiveTimestamp);
        final int _tmp;
        _tmp = value.damaged ? 1 : 0;
        stmt.bindLong(12, _tmp);
        // The thirteenth placeholder is the WHERE id; an entry whose id matches no row updates
        // nothing and raises no error.
        stmt.bindLong(13, value.id);
      }
    };
    this.__preparedStmtOfArchiveEntries = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows still below 100 are stamped, so batches archived earlier keep their own stamp.
        // For example, calling with 5000 turns a row at 0 into 5000 and leaves a row at 4000
        // unchanged. A value below 100 would leave the rows still looking unarchived.
        final String _query = "UPDATE barcode_entries SET archiveTimestamp = ? WHERE archiveTimestamp < 100";
        return _query;
      }
    };
  }

  @Override
  public void insert(final BarcodeEntry entry) {
    // endTransaction in finally commits only when setTransactionSuccessful was reached; if the
    // insert throws, the work is rolled back and the exception still propagates.
    db.beginTransaction();
    try {
      __insertionAdapterOfBarcodeEntry.insert(entry);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(final BarcodeEntry entry) {
    db.beginTransaction();
    try {
      // handle reports how many rows were affected, but the count is dropped here, so deleting a
      // missing entry passes unnoticed.
      __deletionAdapterOfBarcodeEntry.handle(entry);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(final BarcodeEntry barcodeEntry) {
    db.beginTransaction();
    try {
      __updateAdapterOfBarcodeEntry.handle(barcodeEntry);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void archiveEntries(final long currentTimestamp) {
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement goes back to the pool even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfArchiveEntries.acquire();
    db.beginTransaction();
    try {
      int _argIndex = 1;
      // The single placeholder is the new archiveTimestamp; the < 100 limit is fixed in the SQL.
      _stmt.bindLong(_argIndex, currentTimestamp);
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfArchiveEntries.release(_stmt);
    }
  }

  @Override
  public LiveData<List<BarcodeEntry>> getAllEntries(final Long archiveTimestamp) {
    // Uses an equality match, so passing null binds NULL and matches no rows under SQL comparison
    // rules, which gives an empty list. Passing 0 lists entries that have not been archived.
    final String _sql = "SELECT * FROM barcode_entries WHERE archiveTimestamp = ? order by timestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (archiveTimestamp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, archiveTimestamp);
    }
    // compute runs on the database's query executor and repeats each time the table is
    // invalidated. The LiveData then delivers the newest list to its observers.
    return new ComputableLiveData<List<BarcodeEntry>>(db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<BarcodeEntry> compute() {
        // The observer is registered once, on the first compute, rather than when the LiveData is
        // created.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("barcode_entries") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // The tracker holds the observer only weakly; the _observer field keeps it alive for as
          // long as this LiveData object lives.
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The same bound _statement is queried on every recompute, so it is not released here.
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAccountCode = _cursor.getColumnIndexOrThrow("account_code");
          final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
          final int _cursorIndexOfEmployeeCode = _cursor.getColumnIndexOrThrow("employee_code");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
          final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
          final int _cursorIndexOfSyncTimestamp = _cursor.getColumnIndexOrThrow("syncTimestamp");
          final int _cursorIndexOfExtendedInfo = _cursor.getColumnIndexOrThrow("extendedInfo");
          final int _cursorIndexOfScanTypeId = _cursor.getColumnIndexOrThrow("scan_type_id");
          final int _cursorIndexOfArchiveTimestamp = _cursor.getColumnIndexOrThrow("archiveTimestamp");
          final int _cursorIndexOfDamaged = _cursor.getColumnIndexOrThrow("damaged");
          // Column positions are looked up by name once per query, then reused for every row.
          final List<BarcodeEntry> _result = new ArrayList<BarcodeEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BarcodeEntry _item;
            _item = new BarcodeEntry();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.account_code = _cursor.getString(_cursorIndexOfAccountCode);
            _item.barcode = _cursor.getString(_cursorIndexOfBarcode);
            _item.employee_code = _cursor.getString(_cursorIndexOfEmployeeCode);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.syncTimestamp = _cursor.getLong(_cursorIndexOfSyncTimestamp);
            _item.extendedInfo = _cursor.getString(_cursorIndexOfExtendedInfo);
            _item.scan_type_id = _cursor.getInt(_cursorIndexOfScanTypeId);
            _item.archiveTimestamp = _cursor.getLong(_cursorIndexOfArchiveTimestamp);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDamaged);
            _item.damaged = _tmp != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Hands the query object back only when this object is garbage-collected, because compute
        // may still need it up to then.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<BarcodeEntry> getAllEntriesList(final Long archiveTimestamp) {
    // Same query as getAllEntries, but it runs once on the calling thread and returns a plain
    // list.
    final String _sql = "SELECT * FROM barcode_entries WHERE archiveTimestamp = ? order by timestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (archiveTimestamp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, archiveTimestamp);
    }
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAccountCode = _cursor.getColumnIndexOrThrow("account_code");
      final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
      final int _cursorIndexOfEmployeeCode = _cursor.getColumnIndexOrThrow("employee_code");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfSyncTimestamp = _cursor.getColumnIndexOrThrow("syncTimestamp");
      final int _cursorIndexOfExtendedInfo = _cursor.getColumnIndexOrThrow("extendedInfo");
      final int _cursorIndexOfScanTypeId = _cursor.getColumnIndexOrThrow("scan_type_id");
      final int _cursorIndexOfArchiveTimestamp = _cursor.getColumnIndexOrThrow("archiveTimestamp");
      final int _cursorIndexOfDamaged = _cursor.getColumnIndexOrThrow("damaged");
      final List<BarcodeEntry> _result = new ArrayList<BarcodeEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BarcodeEntry _item;
        _item = new BarcodeEntry();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.account_code = _cursor.getString(_cursorIndexOfAccountCode);
        _item.barcode = _cursor.getString(_cursorIndexOfBarcode);
        _item.employee_code = _cursor.getString(_cursorIndexOfEmployeeCode);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.syncTimestamp = _cursor.getLong(_cursorIndexOfSyncTimestamp);
        _item.extendedInfo = _cursor.getString(_cursorIndexOfExtendedInfo);
        _item.scan_type_id = _cursor.getInt(_cursorIndexOfScanTypeId);
        _item.archiveTimestamp = _cursor.getLong(_cursorIndexOfArchiveTimestamp);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDamaged);
        _item.damaged = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released together with the cursor in finally, because this query object is used only once.
      _statement.release();
    }
  }

  @Override
  public BarcodeEntry getEntryToSync() {
    // Picks only the newest unsynced entry by timestamp; callers handle entries one at a time.
    final String _sql = "SELECT * FROM barcode_entries WHERE syncTimestamp < 100 order by timestamp desc LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAccountCode = _cursor.getColumnIndexOrThrow("account_code");
      final int _cursorIndexOfBarcode = _cursor.getColumnIndexOrThrow("barcode");
      final int _cursorIndexOfEmployeeCode = _cursor.getColumnIndexOrThrow("employee_code");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfSyncTimestamp = _cursor.getColumnIndexOrThrow("syncTimestamp");
      final int _cursorIndexOfExtendedInfo = _cursor.getColumnIndexOrThrow("extendedInfo");
      final int _cursorIndexOfScanTypeId = _cursor.getColumnIndexOrThrow("scan_type_id");
      final int _cursorIndexOfArchiveTimestamp = _cursor.getColumnIndexOrThrow("archiveTimestamp");
      final int _cursorIndexOfDamaged = _cursor.getColumnIndexOrThrow("damaged");
      final BarcodeEntry _result;
      // An empty result falls to the else branch and returns null rather than throwing.
      if(_cursor.moveToFirst()) {
        _result = new BarcodeEntry();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.account_code = _cursor.getString(_cursorIndexOfAccountCode);
        _result.barcode = _cursor.getString(_cursorIndexOfBarcode);
        _result.employee_code = _cursor.getString(_cursorIndexOfEmployeeCode);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.syncTimestamp = _cursor.getLong(_cursorIndexOfSyncTimestamp);
        _result.extendedInfo = _cursor.getString(_cursorIndexOfExtendedInfo);
        _result.scan_type_id = _cursor.getInt(_cursorIndexOfScanTypeId);
        _result.archiveTimestamp = _cursor.getLong(_cursorIndexOfArchiveTimestamp);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDamaged);
        _result.damaged = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getArchiveTimestamp() {
    // group by collapses rows that share a stamp into one, giving one value per archive batch,
    // newest first. Rows below the threshold, such as unarchived 0, are left out.
    final String _sql = "SELECT archiveTimestamp FROM barcode_entries WHERE archiveTimestamp > 100 group by archiveTimestamp order by archiveTimestamp desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          // Only column 0 exists, because the query selects the single archiveTimestamp column.
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
