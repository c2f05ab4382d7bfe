/*
 * Creates and migrates the app's SQLite schema through Android's SQLiteOpenHelper. onCreate runs
 * the table statements held in DB and then adds the indices. onUpgrade applies ALTER steps chosen
 * by the stored version, and each step runs for every version at or below its threshold, so an old
 * database passes through all later steps in order. onConfigure enables foreign key enforcement
 * before either of them runs.
 */
package de.eltetia.myedrive.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on installed databases, passing
     * their stored version as oldVersion.
     */
    public static final int DATABASE_VERSION = 12;
    public static final String DATABASE_NAME = "myedrive.db";

    public DbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB.SQL_CREATE_TABLE_TRACK_TYPES);
        db.execSQL(DB.SQL_CREATE_TABLE_TRACKS);
        db.execSQL(DB.SQL_CREATE_TABLE_WAYPOINTS);
        addIndices(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Thresholds are not exclusive. A version 9 database skips this first block but runs the
        // 9, 10 and 11 blocks in turn.
        if (oldVersion <= 8) {
            db.execSQL("ALTER TABLE waypoints ADD uploaded INTEGER DEFAULT 1");
        }
        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE tracks ADD route STRING DEFAULT 'GPS'");

            db.execSQL("ALTER TABLE tracks ADD car_uuid STRING DEFAULT NULL");
        }
        if (oldVersion <= 10) {
            db.execSQL("ALTER TABLE tracks ADD soc_end REAL DEFAULT -1.00");

            db.execSQL("ALTER TABLE waypoints ADD address TEXT DEFAULT NULL");
        }
        if (oldVersion <= 11) {
            // onCreate calls the same method, so new and upgraded databases end up with the same
            // four indices.
            addIndices(db);
        }
    }

    private void addIndices(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX way_uploaded ON waypoints (uploaded)");
        db.execSQL("CREATE INDEX way_track ON waypoints (track)");
        db.execSQL("CREATE INDEX track_state ON tracks (state)");
        db.execSQL("CREATE INDEX trackType_state ON tracktypes (state)");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Done in onConfigure because it runs on each opened connection before onCreate or
        // onUpgrade.
        db.setForeignKeyConstraintsEnabled(true);
    }

}
