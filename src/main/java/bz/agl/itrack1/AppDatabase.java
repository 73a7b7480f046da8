package bz.agl.itrack1;

import androidx.room.Database;
import androidx.room.RoomDatabase;

// bz.agl.itrack1.AppDatabase.java - Defines the database that persists the history of barcode entires detected by the app.
@Database(entities = {BarcodeEntry.class}, version = 12, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // Room generates this DAO; changing BarcodeEntry fields needs a version above 12.
    public abstract BarcodeEntryDao barcodeEntryDao();
}
