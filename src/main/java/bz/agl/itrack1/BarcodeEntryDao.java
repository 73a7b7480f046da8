/*
 * Room data-access interface for BarcodeEntry. Rows with archiveTimestamp 0 are the current batch,
 * and archiving stamps that batch with one shared nonzero value, which the list queries then
 * filter by.
 */
package bz.agl.itrack1;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

//BarcodeEntryDao.java - Defines the database storage and retrieval operations.
@Dao
public interface BarcodeEntryDao {
    @Insert
    void insert(BarcodeEntry barcodeEntry);

    @Update
    void update(BarcodeEntry barcodeEntry);

    /**
     * LiveData lets the UI observe the batch and be told when it changes.
     */
    @Query("SELECT * FROM BarcodeEntry Where archiveTimestamp=:archiveTimestamp " +
            "ORDER BY timestamp DESC")
    LiveData<List<BarcodeEntry>> getAllEntries(Long archiveTimestamp);

    /**
     * Returns the unarchived entry with the smallest syncTimestamp, or null when there is none.
     */
    @Query("SELECT * FROM BarcodeEntry WHERE archiveTimestamp=0 " +
            "ORDER BY syncTimestamp ASC LIMIT 1")
    BarcodeEntry getEntryToSync();

    @Query("SELECT * FROM BarcodeEntry Where archiveTimestamp=:archiveTimestamp " +
            "ORDER BY timestamp DESC")
    List<BarcodeEntry> getAllEntriesList(Long archiveTimestamp);

    @Query("SELECT DISTINCT archiveTimestamp FROM BarcodeEntry ORDER BY timestamp")
    List<Long> getArchiveTimestamp();

    /**
     * Only unarchived rows get this timestamp; earlier archives keep theirs.
     */
    @Query("UPDATE BarcodeEntry SET archiveTimestamp=:archiveTimestamp WHERE archiveTimestamp=0")
    void archiveEntries(long archiveTimestamp);

    @Delete
    void delete(BarcodeEntry barcodeEntry);
}
