/*
 * Maps ScanBeacon objects to and from the SCAN_BEACON SQLite table for greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. The base class calls bindValues for insert and
 * update, readKey and readEntity for cursor rows, and updateKeyAfterInsert to store the generated
 * id. The column order 0 to 3 is shared by the Properties ordinals, the CREATE TABLE list, the
 * bind indexes (ordinal plus one) and the cursor offsets. BATTERY is the one column whose declared
 * SQL type differs from the Java type it is bound and read as.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SCAN_BEACON.
 */
public class ScanBeaconDao extends AbstractDao<ScanBeacon, Long> {

    public static final String TABLENAME = "SCAN_BEACON";

    /** Properties of entity ScanBeacon, for QueryBuilder. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        /**
         * Declared as String for queries even though the column has INTEGER affinity, so query
         * arguments for it are passed as text.
         */
        public final static Property Battery = new Property(2, String.class, "battery", false, "BATTERY");
        public final static Property LastUpdateTime = new Property(3, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }

    public ScanBeaconDao(DaoConfig config) {
        super(config);
    }

    public ScanBeaconDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ifNotExists true adds IF NOT EXISTS, so a repeated call leaves an existing table alone
        // instead of failing.
        db.execSQL("CREATE TABLE " + constraint + "\"SCAN_BEACON\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"BEACON_ID\" TEXT,"+ // 1: beaconId
                // INTEGER affinity stores a numeric battery as a number, so the battery level
                // queries (between "75" and "100" etc.) compare numerically, not as text.
                "\"BATTERY\" INTEGER,"+ // 2: battery
                "\"LAST_UPDATE_TIME\" INTEGER);"); // 3: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCAN_BEACON\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ScanBeacon entity) {
        // The base class reuses this statement. Clearing it makes every field skipped below as
        // null bind NULL, not the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id NULL so SQLite assigns the AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }

        String battery = entity.getBattery();
        if (battery != null) {
            // Bound as text. Under INTEGER affinity, SQLite stores text that reads as an integer,
            // such as "80", as the number 80, while text such as "80%" stays text.
            stmt.bindString(3, battery);
        }

        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(4, lastUpdateTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ScanBeacon readEntity(Cursor cursor, int offset) {
        // getString returns a battery stored as the integer 80 as the text "80", so the entity's
        // String field round-trips numeric values. Column i is read at offset + i after an isNull
        // check.
        ScanBeacon entity = new ScanBeacon( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // battery
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // lastUpdateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ScanBeacon entity, int offset) {
        // Overwrites all four fields of the given instance, including setting null for NULL
        // columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBattery(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastUpdateTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(ScanBeacon entity, long rowId) {
        // The insert's row id equals _id for this INTEGER PRIMARY KEY table and becomes the
        // entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ScanBeacon entity) {
        // A null entity, or one never inserted, yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets the base class refresh an existing ScanBeacon through the in-place readEntity
        // overload.
        return true;
    }

}
