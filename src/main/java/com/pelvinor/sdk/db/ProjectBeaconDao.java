/*
 * Maps ProjectBeacon objects to and from the PROJECT_BEACON SQLite table for greenDAO's
 * AbstractDao. createTable and dropTable manage the schema. The base class drives the rest:
 * bindValues fills insert and update statements, readKey and the two readEntity overloads turn
 * cursor rows into keys and objects, and updateKeyAfterInsert writes the generated row id back.
 * Property ordinals, CREATE TABLE column order, bind indexes (ordinal plus one) and cursor offsets
 * all follow the same order 0 to 4 and must change together.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table PROJECT_BEACON.
 */
public class ProjectBeaconDao extends AbstractDao<ProjectBeacon, Long> {

    public static final String TABLENAME = "PROJECT_BEACON";

    /** Properties of entity ProjectBeacon, for QueryBuilder. */
    public static class Properties {
        /**
         * The ordinal is the cursor column offset readEntity uses, and ordinal plus one is the
         * statement parameter bindValues uses. For example, Detail is read at offset + 2 and bound
         * at index 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        public final static Property Detail = new Property(2, String.class, "detail", false, "DETAIL");
        public final static Property PackageName = new Property(3, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property LastUpdateTime = new Property(4, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }

    public ProjectBeaconDao(DaoConfig config) {
        super(config);
    }

    public ProjectBeaconDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists true adds IF NOT EXISTS, making a repeated call a no-op rather than a
        // failing statement.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PROJECT_BEACON\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"BEACON_ID\" TEXT,"+ // 1: beaconId
                "\"DETAIL\" TEXT,"+ // 2: detail
                "\"PACKAGE_NAME\" TEXT,"+ // 3: packageName
                "\"LAST_UPDATE_TIME\" INTEGER);"); // 4: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes SQLite reject the statement and
        // execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PROJECT_BEACON\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ProjectBeacon entity) {
        // Statements are reused by the base class, and null fields are left unbound below.
        // Clearing first turns those skipped parameters into NULL instead of values from the
        // previously bound entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // When id is null, the _id parameter stays NULL and SQLite assigns the AUTOINCREMENT key
        // on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }

        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(3, detail);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(4, packageName);
        }

        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(5, lastUpdateTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset plus 0. A NULL there gives a
        // null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ProjectBeacon readEntity(Cursor cursor, int offset) {
        // Reads column i at offset + i, testing isNull first so SQL NULL becomes a Java null. With
        // offset 0, detail comes from column 2 and lastUpdateTime from column 4.
        ProjectBeacon entity = new ProjectBeacon( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // detail
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // packageName
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // lastUpdateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ProjectBeacon entity, int offset) {
        // Overwrites every field of the given instance in the same column order, so fields whose
        // column is NULL are reset to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDetail(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPackageName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastUpdateTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(ProjectBeacon entity, long rowId) {
        // The row id SQLite returns after insert is the _id value for this INTEGER PRIMARY KEY
        // table, so it becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ProjectBeacon entity) {
        // A null entity gives a null key, as does an entity that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True tells the base class the in-place readEntity overload may be used to refresh an
        // existing object.
        return true;
    }

}
