/*
 * Stores and queries tracks, their waypoints and track types in a SQLite database reached through
 * one lazily created instance. Writes go either through ContentValues with a
 * select-then-update-or-insert check, or through compiled statements run inside one transaction
 * that first update existing rows and then insert-or-ignore new ones. Reads turn cursor rows into
 * model objects by column position, so the column order in the CREATE TABLE strings at the end
 * must match cursorToTrack, cursorToTrackType and findWayPoints. Counting and distance queries
 * leave out DELETED and RECORDING tracks, and the two grouping methods build on findTracksByState.
 */
package de.eltetia.myedrive.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.eltetia.myedrive.models.FrequencyMultiplier;
import de.eltetia.myedrive.models.Track;
import de.eltetia.myedrive.models.TrackGroup;
import de.eltetia.myedrive.models.TrackRoute;
import de.eltetia.myedrive.models.TrackType;
import de.eltetia.myedrive.models.WayPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DB {

    /**
     * The writable database opened once in the constructor; every method reads and writes through
     * this one connection.
     */
    private SQLiteDatabase mDb = null;

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static DB mInstance;

    /**
     * Private, so instances come only from getInstance; the database is opened here once rather
     * than per query.
     */
    private DB(Context context) {
        DbOpenHelper helper = new DbOpenHelper(context);
        mDb = helper.getWritableDatabase();
    }

    /**
     * Only the context of the first call is used to open the database; contexts passed to later
     * calls are ignored.
     */
    public static DB getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DB(context);
        }
        return mInstance;
    }

    // register the name of the table and the names of its columns
    // in the inner class
    public static class TrackEntry {
        // Name of the table
        public static final String TABLE_NAME = "tracks";

        // Columns names
        public static final String COLUMN_UUID = "uuid";
        /**
         * Start and end times are stored as epoch milliseconds taken from Date.getTime.
         */
        public static final String COLUMN_START_TIME = "start_time";
        public static final String COLUMN_END_TIME = "end_time";
        public static final String COLUMN_DISTANCE = "distance";
        /**
         * Holds the Track.State text from toString; findTracksByState and the count queries match
         * on it.
         */
        public static final String COLUMN_STATE = "state";
        /**
         * Holds the uuid of a tracktypes row, or stays null when a track has no non-empty type.
         */
        public static final String COLUMN_TYPE = "type";
        /**
         * JSON text from TrackRoute.toJSONString, parsed back by the TrackRoute constructor in
         * cursorToTrack.
         */
        public static final String COLUMN_ROUTE = "route";
        public static final String COLUMN_CAR_UUID = "car_uuid";
        /**
         * Is -1 by schema default and after resetAllEndSoc; only saveTrack and updateEndSOCs write
         * other values.
         */
        public static final String COLUMN_SOC_END = "soc_end";

    }

    // register the name of the table and the names of its columns
    // in the inner class
    public static class TrackTypeEntry {
        // Name of the table
        public static final String TABLE_NAME = "tracktypes";

        // Columns names
        public static final String COLUMN_UUID = "uuid";

        public static final String COLUMN_NAME = "name";
        /**
         * Stores the FrequencyMultiplier enum name, read back with valueOf.
         */
        public static final String COLUMN_FREQUENCY_MULTIPLIER = "multiplier";
        public static final String COLUMN_FREQUENCY_FACTOR = "factor";
        /**
         * Stored as 1 for true and 0 for false.
         */
        public static final String COLUMN_BACKENDFORTH = "back_and_forth";
        public static final String COLUMN_STATE = "state";
        public static final String COLUMN_LAST_EDITED = "last_edited";
        /**
         * A value of -1 is treated as unknown: updates that carry it leave the stored quality
         * untouched.
         */
        public static final String COLUMN_QUALITY = "quality";

    }

    // register the name of the table and the names of its columns
    // in the inner class
    public static class WayPointEntry {

        // Name of the table
        public static final String TABLE_NAME = "waypoints";

        // Columns names
        public static final String COLUMN_ID = "id";
        /**
         * Uuid of the owning track; waypoint lookups and counts filter on it.
         */
        public static final String COLUMN_TRACK = "track";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_ALTITUDE = "altitude";
        public static final String COLUMN_ACCURACY = "accuracy";
        public static final String COLUMN_SPEED = "speed";
        /**
         * Holds 1 or 0; 0 marks a waypoint as not yet uploaded, which findDirtyWayPointCount
         * counts.
         */
        public static final String COLUMN_UPLOADED = "uploaded";
        public static final String COLUMN_ADDRESS = "address";
    }

    /**
     * Sets the uploaded flag of every waypoint of the track in one statement; the flag is written
     * as a literal 1 or 0, while the uuid is bound as a parameter.
     */
    public void updateWaypointStatus(boolean isUploaded, String trackUuid) {
        mDb.execSQL("UPDATE " + WayPointEntry.TABLE_NAME + " SET " + WayPointEntry.COLUMN_UPLOADED + " = " + (isUploaded ? 1 : 0)
                + " WHERE " + WayPointEntry.COLUMN_TRACK + " = ?", new Object[]{trackUuid});
    }

    /**
     * Upserts one track row and, the first time its waypoints are saved, stores them too, all in
     * one transaction. Null start or end times and a null or empty type are left out of the
     * values, so an update keeps what the row already holds for those columns, while an insert
     * leaves them null.
     */
    public void saveTrack(Track track) {
        ContentValues values = new ContentValues();
        values.put(TrackEntry.COLUMN_UUID, track.uuid);
        if (track.startTime != null) {
            values.put(TrackEntry.COLUMN_START_TIME, track.startTime.getTime());
        }
        if (track.endTime != null) {
            values.put(TrackEntry.COLUMN_END_TIME, track.endTime.getTime());
        }
        values.put(TrackEntry.COLUMN_DISTANCE, track.getDistance());
        values.put(TrackEntry.COLUMN_STATE, track.state.toString());
        if (track.type != null) {
            if (!track.type.isEmpty) {
                values.put(TrackEntry.COLUMN_TYPE, track.type.uuid);
            }
        }
        values.put(TrackEntry.COLUMN_CAR_UUID, track.carUUID);

        values.put(TrackEntry.COLUMN_ROUTE, track.route.toJSONString());
		values.put(TrackEntry.COLUMN_SOC_END, track.socEnd);
        mDb.beginTransaction();
        // The existence check decides between update and insert; check and write share the
        // transaction begun above.
        String select = "SELECT " + TrackEntry.COLUMN_UUID
                + " FROM " + TrackEntry.TABLE_NAME + " WHERE "
                + TrackEntry.COLUMN_UUID + " = ? ";
        Cursor cursor = mDb.rawQuery(select, new String[] { track.uuid });
        if (cursor.getCount() > 0) {
            mDb.update(TrackEntry.TABLE_NAME, values, TrackEntry.COLUMN_UUID + " = ? ", new String[]{track.uuid});
        } else {
            // The null-column hack string only matters when values is empty, which cannot happen
            // here because uuid, distance and state are always put.
            mDb.insert(TrackEntry.TABLE_NAME, "null", values);
        }
        cursor.close();
        if (track.wayPoints != null) {
            if (track.wayPoints.size() > 0) {
                // Waypoints are written only while the database holds none for this track, so
                // saving the same track again does not duplicate them; waypoints added after the
                // first save are not stored by this call.
                if (findWayPointCount(track) == 0) {
                    for (WayPoint wayPoint : track.wayPoints) {
                        saveWayPoint(wayPoint);
                    }
                }
            }
        }
        // Commits the track upsert and the waypoint inserts together.
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }
    
    /**
     * Batch-saves tracks and their types in one transaction without touching waypoints or soc_end.
     * Each table is first updated for rows that already exist and then filled with insert or
     * ignore, whose uuid primary key makes it skip the rows the update already handled. New tracks
     * therefore get the schema default of -1 for soc_end.
     */
    public void saveTracksWithTypeAndWithoutWaypointsAndSOC(List<Track> tracks) {
        mDb.beginTransaction();
        // Update for types with a known quality; executeTypeStatement in mode 1 binds eight
        // values, the last being the uuid of the where clause.
        SQLiteStatement stmT1 = mDb.compileStatement("update " + TrackTypeEntry.TABLE_NAME + 
        		" set " + TrackTypeEntry.COLUMN_NAME + "=?, " + TrackTypeEntry.COLUMN_FREQUENCY_MULTIPLIER + "=?, "
        		+ TrackTypeEntry.COLUMN_FREQUENCY_FACTOR +"=?, "
        		+ TrackTypeEntry.COLUMN_BACKENDFORTH +"=?, " + TrackTypeEntry.COLUMN_STATE + "=?, " +
        		TrackTypeEntry.COLUMN_LAST_EDITED +"=?, " + TrackTypeEntry.COLUMN_QUALITY + "=? " +
        	    " where " + TrackTypeEntry.COLUMN_UUID +"=?");
        executeTypeStatement(tracks, stmT1, 1);
        stmT1.close();
        // Same update without the quality column, used for types whose quality is -1 so that a
        // stored quality survives; mode 0 binds seven values.
        SQLiteStatement stmT2 = mDb.compileStatement("update " + TrackTypeEntry.TABLE_NAME + 
        		" set " + TrackTypeEntry.COLUMN_NAME + "=?, " + TrackTypeEntry.COLUMN_FREQUENCY_MULTIPLIER + "=?, "
        		+ TrackTypeEntry.COLUMN_FREQUENCY_FACTOR +"=?, "
        		+ TrackTypeEntry.COLUMN_BACKENDFORTH +"=?, " + TrackTypeEntry.COLUMN_STATE + "=?, " +
        		TrackTypeEntry.COLUMN_LAST_EDITED +"=?" +
        		" where " + TrackTypeEntry.COLUMN_UUID +"=?");
        executeTypeStatement(tracks, stmT2, 0);
        stmT2.close();
        // Mode 2 runs this for every non-empty type; types already present, including those just
        // updated, are ignored by the uuid key, and new ones are stored with their quality even
        // when it is -1.
        SQLiteStatement stmT3 = mDb.compileStatement("insert or ignore into " + TrackTypeEntry.TABLE_NAME + 
        		" (" + TrackTypeEntry.COLUMN_NAME + ", " + TrackTypeEntry.COLUMN_FREQUENCY_MULTIPLIER + ", "
        		+ TrackTypeEntry.COLUMN_FREQUENCY_FACTOR +", "
        		+ TrackTypeEntry.COLUMN_BACKENDFORTH +", " + TrackTypeEntry.COLUMN_STATE + ", " +
        		TrackTypeEntry.COLUMN_LAST_EDITED +", " + TrackTypeEntry.COLUMN_QUALITY +
        	    ", " + TrackTypeEntry.COLUMN_UUID + ")" +
        	    " values (?, ?, ?, ?, ?, ?, ?, ?)");
        executeTypeStatement(tracks, stmT3, 2);
        stmT3.close();
        // Track update; the bind order in executeTrackStatement must match this column order and
        // that of the insert below.
        SQLiteStatement stmNT1 = mDb.compileStatement("update " + TrackEntry.TABLE_NAME + 
        		" set " + TrackEntry.COLUMN_DISTANCE + "=?, " + TrackEntry.COLUMN_STATE + "=?, " +
        		TrackEntry.COLUMN_CAR_UUID + "=?, " + TrackEntry.COLUMN_ROUTE + "=?, " + TrackEntry.COLUMN_START_TIME + "=?, "
        		+ TrackEntry.COLUMN_END_TIME + "=?, " + TrackEntry.COLUMN_TYPE +"=?" +
        		" where " + TrackEntry.COLUMN_UUID +"=?");
        executeTrackStatement(tracks, stmNT1);
        stmNT1.close();
        // Inserts tracks not yet present; the column list repeats the update's order with uuid
        // last, so one binding routine serves both statements.
        SQLiteStatement stmNT2 = mDb.compileStatement("insert or ignore into " + TrackEntry.TABLE_NAME + 
        		" (" + TrackEntry.COLUMN_DISTANCE + ", " + TrackEntry.COLUMN_STATE + ", " +
        		TrackEntry.COLUMN_CAR_UUID + ", " + TrackEntry.COLUMN_ROUTE + ", " + TrackEntry.COLUMN_START_TIME + ", "
        		+ TrackEntry.COLUMN_END_TIME + ", " + TrackEntry.COLUMN_TYPE +", " + TrackEntry.COLUMN_UUID + ") values (?,?,?,?,?,?,?,?)");
        executeTrackStatement(tracks, stmNT2);
        stmNT2.close();
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    /**
     * @param tracks
     * @param stmT
     * @param mode 1 => update with quality (only types with known quality),
     *              0 => update without quality (only types with unknown quality),
     *              otherwise insert with quality
     */
	private void executeTypeStatement(List<Track> tracks, SQLiteStatement stmT, int mode) {
		for (Track track : tracks) {
			// The quality tests select the rows for each mode: mode 1 skips quality -1, mode 0
			// takes only quality -1, any other mode takes every non-empty type. A type shared by
			// several tracks is executed once per track, which writes the same values again on
			// update and is ignored after the first insert.
			if (track.type != null && !track.type.isEmpty && (mode!=1 || track.type.quality != -1.0f) && (mode!=0 || track.type.quality == -1.0f)) {
				// Clears the previous track's values so none carries over into this execution.
				stmT.clearBindings();
				// The counter holds the last bound position; each ++i moves to the next
				// placeholder, starting at 1.
				int i=0;
				stmT.bindString(++i, track.type.name);
				 {
					// 1st parameter of bindString is the position of the question mark in the query
				stmT.bindString(++i, track.type.frequencyMultiplier.name());
				stmT.bindLong(++i, track.type.frequencyFactor);
				stmT.bindLong(++i, track.type.backAndForth ? 1 : 0);

				}
				stmT.bindString(++i, track.type.state.toString());
				stmT.bindLong(++i, track.type.lastEdited.getTime());
				// Mode 0 skips quality, so the uuid lands at position 7, the where placeholder of
				// the shorter update; in modes 1 and 2 quality takes position 7 and the uuid
				// position 8.
				if (mode != 0){  
					stmT.bindDouble(++i, track.type.quality);
				}
				stmT.bindString(++i, track.type.uuid);

				stmT.execute();
			}
		}
	}

	/**
	 * Binds eight values per track in the order distance, state, car uuid, route, start, end,
	 * type, uuid and executes; the same routine drives both the update and the insert-or-ignore.
	 */
	private void executeTrackStatement(List<Track> tracks, SQLiteStatement stmt) {
		for (Track track : tracks) {

			int i = 0;
			stmt.clearBindings();
			
			stmt.bindLong(++i, track.getDistance());
			stmt.bindString(++i, track.state.toString());
			// Nullable fields are bound as SQL NULL explicitly because bindString does not accept
			// null.
			if (track.carUUID != null) {
				stmt.bindString(++i, track.carUUID);
			} else {
				stmt.bindNull(++i);
			}
				 {
				stmt.bindString(++i, track.route.toJSONString());
				}
			if (track.startTime != null)
				stmt.bindLong(++i, track.startTime.getTime());
			else
				stmt.bindNull(++i);
			if (track.endTime != null)
				stmt.bindLong(++i, track.endTime.getTime());
			else
				stmt.bindNull(++i);

			 {
				// Unlike saveTrack, a null or empty type is written as NULL here, which clears any
				// type the stored row had.
				if (track.type != null) {
					if (!track.type.isEmpty) {
						stmt.bindString(++i, track.type.uuid);
					} else {
						stmt.bindNull(++i);
					}
				} else {
					stmt.bindNull(++i);
				}
				stmt.bindString(++i, track.uuid);
			}
			stmt.execute();

		}
	}

    /**
     * Inserts one waypoint row with no duplicate check; the id column is omitted, so SQLite
     * assigns it as the integer primary key. wayPoint.track must be set, since its uuid fills the
     * track column.
     */
    public void saveWayPoint(WayPoint wayPoint) {
        ContentValues values = new ContentValues();
        values.put(WayPointEntry.COLUMN_TRACK, wayPoint.track.uuid);
        values.put(WayPointEntry.COLUMN_TIMESTAMP, wayPoint.timeStamp);
        values.put(WayPointEntry.COLUMN_LATITUDE, wayPoint.latitude);
        values.put(WayPointEntry.COLUMN_LONGITUDE, wayPoint.longitude);
        values.put(WayPointEntry.COLUMN_ALTITUDE, wayPoint.altitude);
        values.put(WayPointEntry.COLUMN_ACCURACY, wayPoint.accuracy);
        values.put(WayPointEntry.COLUMN_SPEED, wayPoint.speed);
        values.put(WayPointEntry.COLUMN_UPLOADED, wayPoint.uploaded);
        values.put(WayPointEntry.COLUMN_ADDRESS, wayPoint.address);
        mDb.insert(WayPointEntry.TABLE_NAME, "null", values);
    }

    /**
     * Deletes only the track row by uuid; this method issues no delete for the track's waypoints.
     */
    public void deleteTrack(Track track) {
        mDb.delete(TrackEntry.TABLE_NAME, TrackEntry.COLUMN_UUID
                + " = ?", new String[]{track.uuid});

    }

    /**
     * Returns tracks in exactly the given state, newest start time first.
     */
    public List<Track> findTracksByState(Track.State state, Context context) {
        return findTracksByState(state, false, context);

    }

    /**
     * When excludeState is true, the filter is inverted and returns all tracks whose state differs
     * from the given one. The ordering is start_time descending in both cases.
     */
    public List<Track> findTracksByState(Track.State state, boolean excludeState, Context context) {
        // The state column is qualified with the tracks table because the joined tracktypes table
        // has a state column too.
        String selection = TrackEntry.TABLE_NAME + "." + TrackEntry.COLUMN_STATE + (excludeState ? " != ?" : " = ?");
        // LEFT JOIN keeps tracks whose type is null or has no matching row; their type columns
        // come back null, and cursorToTrack gives them a context-built type. SELECT * puts the
        // nine track columns before the eight type columns, which are the positions cursorToTrack
        // reads.
        String query = "SELECT * FROM " + TrackEntry.TABLE_NAME + " LEFT JOIN " + TrackTypeEntry.TABLE_NAME + " ON "
                + TrackEntry.TABLE_NAME + "." + TrackEntry.COLUMN_TYPE + " = "
                + TrackTypeEntry.TABLE_NAME + "." + TrackTypeEntry.COLUMN_UUID
                + " WHERE " + selection + " ORDER by " + TrackEntry.COLUMN_START_TIME + " DESC";
        Cursor cur = mDb.rawQuery(query, new String[]{state.toString()});

        List<Track> tracks = new ArrayList<>(cur.getCount());

        while (cur.moveToNext()) {
            tracks.add(cursorToTrack(cur, true, context));
        }
        cur.close();
        return tracks;

    }

    /**
     * Loads a track's waypoints, optionally only those with uploaded = 0; each result points back
     * to the passed Track object.
     */
    public List<WayPoint> findWayPoints(Track track, boolean notUploadedOnly) {
        String query = notUploadedOnly ? "SELECT * FROM " + WayPointEntry.TABLE_NAME + " WHERE "
                + WayPointEntry.COLUMN_TRACK + " = ? AND " + WayPointEntry.COLUMN_UPLOADED + " = 0" :
                "SELECT * FROM " + WayPointEntry.TABLE_NAME + " WHERE "
                        + WayPointEntry.COLUMN_TRACK + " = ? ";
        Cursor cur = mDb.rawQuery(query, new String[]{track.uuid});
        List<WayPoint> wayPoints = new ArrayList<>(cur.getCount());

        while (cur.moveToNext()) {
            WayPoint wayPoint = new WayPoint();
            wayPoint.track = track;
            // Columns are read by position from SELECT *: 0 is the id and 1 the track uuid, both
            // skipped, then timestamp through address at 2 to 9, as in SQL_CREATE_TABLE_WAYPOINTS.
            wayPoint.timeStamp = cur.getLong(2);
            wayPoint.latitude = cur.getDouble(3);
            wayPoint.longitude = cur.getDouble(4);
            wayPoint.altitude = cur.getDouble(5);
            wayPoint.accuracy = cur.getFloat(6);
            wayPoint.speed = cur.getFloat(7);
            wayPoint.uploaded = cur.getInt(8) != 0;
            wayPoint.address = cur.getString(9);
            wayPoints.add(wayPoint);
        }
        cur.close();
        return wayPoints;
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty check; a
     * track without waypoints gives 0.
     */
    public int findWayPointCount(Track track) {
        Cursor cursor = mDb.rawQuery("SELECT count(*) FROM "
                + WayPointEntry.TABLE_NAME + " WHERE " + WayPointEntry.COLUMN_TRACK + " = ?", new String[]{track.uuid});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Counts waypoints not yet uploaded across all tracks; the empty argument array matches a
     * query with no placeholders.
     */
    public int findDirtyWayPointCount() {
        Cursor cursor = mDb.rawQuery("SELECT count(*) FROM "
                + WayPointEntry.TABLE_NAME + " WHERE " + WayPointEntry.COLUMN_UPLOADED + " = 0", new String[]{});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * The query has no join, so cursorToTrack is told not to read type columns and the track gets
     * a context-built type. Null when no track has this uuid.
     */
    public Track findTrackById(String uuid, Context context) {
        Cursor cur = mDb.rawQuery("SELECT * FROM " + TrackEntry.TABLE_NAME
                + " WHERE " + TrackEntry.COLUMN_UUID + " = ?", new String[]{uuid});
        Track track = cur.moveToFirst() ? cursorToTrack(cur, false, context) : null;
        cur.close();
        return track;
    }

    /**
     * True when at least one waypoint of the track has uploaded = 1.
     */
    public boolean isAnyWaypointUploaded(Track track) {
        Cursor cursor = mDb.rawQuery("SELECT count(*) FROM "
                + WayPointEntry.TABLE_NAME + " WHERE " + WayPointEntry.COLUMN_TRACK + " = ? AND " + WayPointEntry.COLUMN_UPLOADED + " = 1",
                new String[]{track.uuid});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count >= 1;
    }

    /**
     * Counts tracks in every state except DELETED and RECORDING.
     */
    public int findTrackCount() {
        Cursor cursor = mDb.rawQuery("SELECT count(*) FROM "
                + TrackEntry.TABLE_NAME + " WHERE " + TrackEntry.COLUMN_STATE + " != ? AND " + TrackEntry.COLUMN_STATE + " != ?",
                new String[]{Track.State.DELETED.toString(), Track.State.RECORDING.toString()});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Same state filter as findTrackCount, limited to tracks whose type column holds this type's
     * uuid.
     */
    public int findTrackCount(TrackType type) {
        Cursor cursor = mDb.rawQuery("SELECT count(*) FROM "
                + TrackEntry.TABLE_NAME + " WHERE " + TrackEntry.COLUMN_STATE + " != ? AND " + TrackEntry.COLUMN_STATE + " != ?" +
                " AND " + TrackEntry.COLUMN_TYPE + " = ?",
                new String[]{Track.State.DELETED.toString(), Track.State.RECORDING.toString(), type.uuid});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * SQLite total() returns 0.0 rather than NULL when no row matches, and a floating value
     * otherwise; getInt then truncates it, so stored distances of 1200 and 800 give 2000.
     */
    public int findTotalDistance() {
        Cursor cursor = mDb.rawQuery("SELECT total(" + TrackEntry.COLUMN_DISTANCE + ") FROM "
                        + TrackEntry.TABLE_NAME + " WHERE " + TrackEntry.COLUMN_STATE + " != ? AND " + TrackEntry.COLUMN_STATE + " != ?",
                new String[]{Track.State.DELETED.toString(), Track.State.RECORDING.toString()});
        cursor.moveToFirst();
        int totalDistance = cursor.getInt(0);
        cursor.close();
        return totalDistance;
    }

    /**
     * Distance sum for a single type under the same state filter.
     */
    public int findTotalDistance(TrackType type) {
        Cursor cursor = mDb.rawQuery("SELECT total(" + TrackEntry.COLUMN_DISTANCE + ") FROM "
                        + TrackEntry.TABLE_NAME + " WHERE " + TrackEntry.COLUMN_STATE + " != ? AND " + TrackEntry.COLUMN_STATE + " != ?" +
                        " AND " + TrackEntry.COLUMN_TYPE + " = ?",
                new String[]{Track.State.DELETED.toString(), Track.State.RECORDING.toString(), type.uuid});
        cursor.moveToFirst();
        int totalDistance = cursor.getInt(0);
        cursor.close();
        return totalDistance;
    }

    /**
     * Builds a Track from a row whose first nine columns follow SQL_CREATE_TABLE_TRACKS: uuid 0,
     * start 1, end 2, distance 3, state 4, type 5, route 6, car uuid 7, soc_end 8. With
     * trackTypeSet, columns 9 to 16 are the joined tracktypes columns in their table order.
     */
    private Track cursorToTrack(final Cursor cursor, boolean trackTypeSet, Context context) {
        Track track = new Track();
        int i = 0;
        track.uuid = cursor.getString(i++);
        track.startTime = new Date(cursor.getLong(i++));
        track.endTime = new Date(cursor.getLong(i++));
        track.setDistance(cursor.getInt(i++));
        // Enum valueOf throws IllegalArgumentException if the stored text is not a Track.State
        // name.
        track.state = Track.State.valueOf(cursor.getString(i++));
        // skip the type column, the joined track type columns follow later
        i++;
        String route = cursor.getString(i++);
        track.route = new TrackRoute(route);
        track.carUUID = cursor.getString(i++);
		track.socEnd = cursor.getFloat(i++);
        // A null tracktypes uuid at column 9 means the left join found no type, so a context-built
        // type is used instead; the same fallback applies whenever trackTypeSet is false, as in
        // findTrackById.
        if (trackTypeSet && cursor.getString(i) != null) {
            // Java evaluates the arguments left to right, so the i++ sequence reads uuid, name,
            // multiplier, factor, back_and_forth, state, last_edited and quality from columns 9 to
            // 16.
            track.type = new TrackType(cursor.getString(i++), cursor.getString(i++),
                    FrequencyMultiplier.valueOf(cursor.getString(i++)), cursor.getInt(i++), cursor.getInt(i++) != 0,
                    TrackType.State.fromString(cursor.getString(i++)), new Date(cursor.getLong(i++)), cursor.getFloat(i));
        } else {
            track.type = new TrackType(context);
        }
        return track;
    }

    /**
     * Upserts a non-empty type; empty types are never written. On update, a quality of -1 is
     * dropped from the values so the stored quality stays, while an insert stores -1 as given.
     */
    public void saveTrackType(TrackType trackType) {
        if (!trackType.isEmpty) {
            ContentValues values = new ContentValues();
            values.put(TrackTypeEntry.COLUMN_UUID, trackType.uuid);
            values.put(TrackTypeEntry.COLUMN_NAME, trackType.name);
            values.put(TrackTypeEntry.COLUMN_FREQUENCY_MULTIPLIER, trackType.frequencyMultiplier.name());
            values.put(TrackTypeEntry.COLUMN_FREQUENCY_FACTOR, trackType.frequencyFactor);
            values.put(TrackTypeEntry.COLUMN_BACKENDFORTH, trackType.backAndForth ? 1 : 0);
            values.put(TrackTypeEntry.COLUMN_STATE, trackType.state.toString());
            values.put(TrackTypeEntry.COLUMN_LAST_EDITED, trackType.lastEdited.getTime());
            values.put(TrackTypeEntry.COLUMN_QUALITY, trackType.quality);
            String select = "SELECT " + TrackTypeEntry.COLUMN_UUID
                    + " FROM " + TrackTypeEntry.TABLE_NAME + " WHERE "
                    + TrackTypeEntry.COLUMN_UUID + " = ? ";
            Cursor cursor = mDb.rawQuery(select, new String[] { trackType.uuid });
            if (cursor.getCount() > 0) {
                if (trackType.quality == -1) {
                    values.remove(TrackTypeEntry.COLUMN_QUALITY);
                }
                mDb.update(TrackTypeEntry.TABLE_NAME, values, TrackTypeEntry.COLUMN_UUID + " = ? ", new String[]{trackType.uuid});
            } else {
                mDb.insert(TrackTypeEntry.TABLE_NAME, "null", values);
            }
            cursor.close();
        }
    }

    /**
     * Saves each type in turn with no enclosing transaction, so each upsert commits on its own.
     */
    public void saveTrackTypes(List<TrackType> trackTypes) {
        for (TrackType trackType : trackTypes) {
            saveTrackType(trackType);
        }
    }

    /**
     * Reads columns 0 to 7 in SQL_CREATE_TABLE_TRACK_TYPES order; left-to-right argument
     * evaluation keeps the i++ positions in that order.
     */
    private TrackType cursorToTrackType(Cursor cursor) {
        int i = 0;
        return new TrackType(cursor.getString(i++), cursor.getString(i++),
                FrequencyMultiplier.valueOf(cursor.getString(i++)), cursor.getInt(i++), cursor.getInt(i++) != 0,
                TrackType.State.fromString(cursor.getString(i++)), new Date(cursor.getLong(i++)), cursor.getFloat(i));
    }

    /**
     * With excludeDeleted, rows in state DELETED are filtered out; otherwise every row is
     * returned. No order is requested in either query.
     */
    public List<TrackType> findTrackTypes(boolean excludeDeleted) {
        Cursor cursor = null;
        if (excludeDeleted) {
            cursor = mDb.rawQuery("SELECT * FROM " +
                    TrackTypeEntry.TABLE_NAME + " WHERE " + TrackTypeEntry.COLUMN_STATE + " != ?", new String[]{TrackType.State.DELETED.toString()});
        } else {
            cursor = mDb.rawQuery("SELECT * FROM " +
                    TrackTypeEntry.TABLE_NAME, null);
        }
        List<TrackType> trackTypes = new ArrayList<>();
        while (cursor.moveToNext()) {
            trackTypes.add(cursorToTrackType(cursor));
        }
        cursor.close();
        return trackTypes;
    }

    /**
     * The name column is not unique in the schema, so when several types share a name, the first
     * row SQLite returns is used; returns null when none matches.
     */
    public TrackType findTrackType(String name) {
        Cursor cursor = mDb.rawQuery("SELECT * FROM "
                + TrackTypeEntry.TABLE_NAME + " WHERE " + TrackTypeEntry.COLUMN_NAME + " = ?", new String[]{name});
        TrackType type = null;
        if (cursor.moveToFirst()) {
            type = cursorToTrackType(cursor);
        }
        cursor.close();
        return type;
    }

    /**
     * Counts tracks in any state, DELETED and RECORDING included, that reference this type.
     */
    public boolean findTrackTypeUsed(TrackType trackType) {
        Cursor cursor = mDb.rawQuery("SELECT count(*) FROM "
                + TrackEntry.TABLE_NAME + " WHERE " + TrackEntry.COLUMN_TYPE + " = ?", new String[]{trackType.uuid});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;

    }

    /**
     * Soft-deletes an unused type by setting DELETED and a fresh lastEdited on the passed object
     * and saving it; if any track uses the type, it returns false and changes nothing.
     */
    public boolean markTrackTypeAsDeleted(TrackType trackType) {
        if (!findTrackTypeUsed(trackType)) {
            trackType.state = TrackType.State.DELETED;
            trackType.lastEdited = new Date();
            saveTrackType(trackType);
            return true;
        }
        return false;
    }

    /**
     * Removes every type row in state DELETED, such as those marked by markTrackTypeAsDeleted.
     */
    public void deleteDeletedTrackTypes() {
        mDb.delete(TrackTypeEntry.TABLE_NAME, TrackTypeEntry.COLUMN_STATE + " =? ",
                new String[]{TrackType.State.DELETED.toString()});
    }

    /**
     * Deletes the type row outright when no track references it, without the DELETED marking;
     * returns whether it deleted.
     */
    public boolean deleteTrackTypeIfEmpty(TrackType trackType) {
        if (!findTrackTypeUsed(trackType)) {
            mDb.delete(TrackTypeEntry.TABLE_NAME, TrackTypeEntry.COLUMN_UUID + " =? ",
                    new String[]{trackType.uuid});
            return true;
        }
        return false;
    }

    /**
     * Groups non-recording tracks by type. Collections.sort is stable, so within a type the
     * start-time-descending order from the query is kept. A new group begins whenever a track's
     * type does not equal the previous one, so types A, A, B give two groups.
     */
    public List<TrackGroup> findAndGroupTracksByType(Context context) {
        List<TrackGroup> groups = new ArrayList<>();
        List<Track> tracks = findTracksByState(Track.State.RECORDING, true, context);

        Collections.sort(tracks, new Comparator<Track>() {

            @Override
            public int compare(Track lhs, Track rhs) {
                return lhs.type.compareTo(rhs.type);
            }
        });
        TrackType oldType = null;
        for (Track track : tracks) {
            if (track.type.equals(oldType)) {
                groups.get(groups.size() - 1).add(track);
            } else {
                oldType = track.type;
                TrackGroup group = new TrackGroup(track.type);
                group.add(track);
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Groups non-recording tracks by the local calendar day of their end time, newest first.
     * Tracks ending at 18:00 and 08:00 on one day both map to that day's midnight and share a
     * group; a track from the day before starts a new one.
     */
    public List<TrackGroup> findAndGroupTracksByDate(Context context) {
        List<TrackGroup> groups = new ArrayList<>();
        List<Track> tracks = findTracksByState(Track.State.RECORDING, true, context);
        Collections.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track lhs, Track rhs) {
                return rhs.endTime.compareTo(lhs.endTime);
            }
        });
        Date date = null;
        for (Track track : tracks) {
            if (getDateWithoutTime(track.endTime).equals(date)) {
                groups.get(groups.size() - 1).add(track);
            } else {
                date = getDateWithoutTime(track.endTime);
                TrackGroup group = new TrackGroup(date);
                group.add(track);
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Returns the uuids of tracks that have no waypoint rows. Inside the correlated subquery, the
     * unqualified uuid resolves to the outer tracks row, since waypoints has no uuid column.
     */
    public List<String> findTracksWithoutWaypoints() {
        ArrayList<String> res = new ArrayList<String>();
        String query = "SELECT " + TrackEntry.COLUMN_UUID + " FROM " + TrackEntry.TABLE_NAME
                + " WHERE (select count(" + WayPointEntry.COLUMN_TRACK + ") from " + WayPointEntry.TABLE_NAME
                + " where " + WayPointEntry.COLUMN_TRACK + "=" + TrackEntry.COLUMN_UUID + ") = 0";
        Cursor cur = mDb.rawQuery(query, null);

        while (cur.moveToNext()) {
            res.add(cur.getString(0));
        }
        cur.close();
        return res;
    }

    /**
     * Inserts every waypoint of every given track in one transaction with one compiled statement.
     * The track column is bound from the enclosing track, not wayPoint.track, and no existing rows
     * are checked, so calling it twice for a track stores its waypoints twice.
     */
    public void insertWayPoints(List<Track> tracks) {

        mDb.beginTransaction();
        SQLiteStatement stmt = mDb.compileStatement("insert into " + WayPointEntry.TABLE_NAME
                + " (" + WayPointEntry.COLUMN_TRACK + ", " + WayPointEntry.COLUMN_TIMESTAMP + ", " + WayPointEntry.COLUMN_LATITUDE + ", " +
                WayPointEntry.COLUMN_LONGITUDE + ", " + WayPointEntry.COLUMN_ALTITUDE + ", " + WayPointEntry.COLUMN_ACCURACY + ", " +
                WayPointEntry.COLUMN_SPEED + ", " + WayPointEntry.COLUMN_UPLOADED + ", " + WayPointEntry.COLUMN_ADDRESS +
                ") values (?,?,?,?,?,?,?,?,?)");
        for (Track track : tracks) {
            for (WayPoint wayPoint : track.wayPoints) {
                // Clearing the bindings keeps values from the previous waypoint out of this row.
                stmt.clearBindings();
                stmt.bindString(1, track.uuid);
                stmt.bindLong(2, wayPoint.timeStamp);
                stmt.bindDouble(3, wayPoint.latitude);
                stmt.bindDouble(4, wayPoint.longitude);
                stmt.bindDouble(5, wayPoint.altitude);
                stmt.bindDouble(6, wayPoint.accuracy);
                stmt.bindDouble(7, wayPoint.speed);
                stmt.bindLong(8, wayPoint.uploaded ? 1 : 0);
                // bindString does not accept null, so a missing address is bound as SQL NULL.
                if (wayPoint.address == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, wayPoint.address);
                }
                stmt.execute();
            }
        }
        stmt.close();

        mDb.setTransactionSuccessful();
        mDb.endTransaction();

    }
    
    /**
     * Writes soc_end for each track by uuid in one transaction; a track with no stored row changes
     * nothing.
     */
    public void updateEndSOCs(List<Track> tracks) {

            mDb.beginTransaction();
            SQLiteStatement stmt = mDb.compileStatement("update " + TrackEntry.TABLE_NAME
            		+ " set " + TrackEntry.COLUMN_SOC_END + "=? where " + TrackEntry.COLUMN_UUID + "=?");
            for (Track track : tracks) {
    			
                stmt.clearBindings();
                stmt.bindDouble(1, track.socEnd);
                stmt.bindString(2, track.uuid);
                stmt.execute();
            }
            stmt.close();

            mDb.setTransactionSuccessful();
            mDb.endTransaction();

        }
    
    /**
     * Sets every track back to -1, the value the schema uses as the soc_end default.
     */
    public void resetAllEndSoc() {
    	mDb.execSQL("UPDATE " + TrackEntry.TABLE_NAME + " SET " + TrackEntry.COLUMN_SOC_END + " = -1");
    }

    /**
     * Clears waypoints, then tracks, then types, so child rows go before the rows their foreign
     * keys reference.
     */
    public void deleteAll() {
        mDb.delete(WayPointEntry.TABLE_NAME, null, null);
        mDb.delete(TrackEntry.TABLE_NAME, null, null);
        mDb.delete(TrackTypeEntry.TABLE_NAME, null, null);

    }

    /**
     * Waypoints are deleted first because their subquery selects the RECORDING tracks that the
     * second statement removes. LIKE without wildcards matches the same text as the equality
     * below, except that SQLite compares ASCII letters case-insensitively.
     */
    public void deleteAllUnFinishedTracks() {
        System.out.println("Delete all recording Tracks.");
        mDb.execSQL("DELETE FROM " + WayPointEntry.TABLE_NAME + " WHERE " +
                WayPointEntry.COLUMN_TRACK + " IN (SELECT " + TrackEntry.COLUMN_UUID + " FROM " + TrackEntry.TABLE_NAME + " WHERE state LIKE 'RECORDING')");
        mDb.execSQL("DELETE FROM " + TrackEntry.TABLE_NAME + " WHERE " + TrackEntry.COLUMN_STATE + " == 'RECORDING'");
    }


    /**
     * Truncates to local midnight in the default time zone; 14:35:20.500 on some day becomes
     * 00:00:00.000 of that day, so equals compares days only.
     */
    private Date getDateWithoutTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * This column order sets the positions cursorToTrack reads through SELECT *; adding or
     * reordering a column before soc_end would shift every index there and in the joined type
     * columns. soc_end defaults to -1, matching resetAllEndSoc.
     */
    public static final String SQL_CREATE_TABLE_TRACKS =
            "CREATE TABLE " + TrackEntry.TABLE_NAME + " (" +
                    TrackEntry.COLUMN_UUID + " TEXT PRIMARY KEY," +
                    TrackEntry.COLUMN_START_TIME + " INTEGER," +
                    TrackEntry.COLUMN_END_TIME + " INTEGER," +
                    TrackEntry.COLUMN_DISTANCE + " INTEGER," +
                    TrackEntry.COLUMN_STATE + " TEXT," +
                    TrackEntry.COLUMN_TYPE + " TEXT," +
                    TrackEntry.COLUMN_ROUTE + " TEXT DEFAULT 'GPS'," +
                    TrackEntry.COLUMN_CAR_UUID + " TEXT DEFAULT NULL," +
					TrackEntry.COLUMN_SOC_END + " REAL DEFAULT -1," +
                    "FOREIGN KEY (" + TrackEntry.COLUMN_TYPE + ") REFERENCES " +
                    TrackTypeEntry.TABLE_NAME + "(" + TrackTypeEntry.COLUMN_UUID + ") )";

    /**
     * findWayPoints reads positions 2 to 9 of this column order; the id, as INTEGER PRIMARY KEY,
     * is assigned by SQLite on insert.
     */
    public static final String SQL_CREATE_TABLE_WAYPOINTS =
            "CREATE TABLE " + WayPointEntry.TABLE_NAME + " (" +
                    WayPointEntry.COLUMN_ID + " INTEGER PRIMARY KEY," +
                    WayPointEntry.COLUMN_TRACK + " TEXT," +
                    WayPointEntry.COLUMN_TIMESTAMP + " INTEGER," +
                    WayPointEntry.COLUMN_LATITUDE + " REAL," +
                    WayPointEntry.COLUMN_LONGITUDE + " REAL," +
                    WayPointEntry.COLUMN_ALTITUDE + " REAL," +
                    WayPointEntry.COLUMN_ACCURACY + " REAL," +
                    WayPointEntry.COLUMN_SPEED + " REAL," +
                    WayPointEntry.COLUMN_UPLOADED + " INTEGER," +
                    WayPointEntry.COLUMN_ADDRESS + " TEXT," +
                    "FOREIGN KEY (" + WayPointEntry.COLUMN_TRACK + ") REFERENCES " +
                    TrackEntry.TABLE_NAME + "(" + TrackEntry.COLUMN_UUID + ") ON DELETE CASCADE )";

    /**
     * IF EXISTS lets these drop statements run even when the table is absent.
     */
    public static final String SQL_DELETE_TRACKS =
            "DROP TABLE IF EXISTS " + TrackEntry.TABLE_NAME;

    public static final String SQL_DELETE_WAYPOINTS =
            "DROP TABLE IF EXISTS " + WayPointEntry.TABLE_NAME;

    /**
     * Column order matches cursorToTrackType and the joined positions 9 to 16 in cursorToTrack.
     */
    public static final String SQL_CREATE_TABLE_TRACK_TYPES =
            "CREATE TABLE " + TrackTypeEntry.TABLE_NAME + " (" +
                    TrackTypeEntry.COLUMN_UUID + " TEXT PRIMARY KEY," +
                    TrackTypeEntry.COLUMN_NAME + " TEXT," +
                    TrackTypeEntry.COLUMN_FREQUENCY_MULTIPLIER + " TEXT," +
                    TrackTypeEntry.COLUMN_FREQUENCY_FACTOR + " INTEGER," +
                    TrackTypeEntry.COLUMN_BACKENDFORTH + " INTEGER," +
                    TrackTypeEntry.COLUMN_STATE + " TEXT," +
                    TrackTypeEntry.COLUMN_LAST_EDITED + " INTEGER," +
                    TrackTypeEntry.COLUMN_QUALITY + " REAL )";


    public static final String SQL_DELETE_TRACK_TYPES =
            "DROP TABLE IF EXISTS " + TrackTypeEntry.TABLE_NAME;


}
