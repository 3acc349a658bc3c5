/*
 * Maps CyPhyDragLog objects to the CY_PHY_DRAG_LOG table through greenDAO's AbstractDao, which
 * calls these overrides to bind, read and key entities. An insert flows through bindValues and
 * then updateKeyAfterInsert, which puts the generated id on the object. A load flows through
 * readEntity, building an entity from cursor columns starting at a given offset. The Properties
 * ordinals, the CREATE TABLE column order and the read offsets share positions 0 to 9; statement
 * bind indexes are those plus one.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CY_PHY_DRAG_LOG.
 */
public class CyPhyDragLogDao extends AbstractDao<CyPhyDragLog, Long> {

    /**
     * Must stay equal to the table name quoted in the SQL below.
     */
    public static final String TABLENAME = "CY_PHY_DRAG_LOG";

    /** Properties of entity CyPhyDragLog, for QueryBuilder. */
    public static class Properties {
        /**
         * The primary key property; true here is what greenDAO relies on to load, update and
         * delete by id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property YyyyMMdd = new Property(2, String.class, "yyyyMMdd", false, "YYYY_MMDD");
        public final static Property HHmmZ = new Property(3, String.class, "HHmmZ", false, "HHMM_Z");
        public final static Property Hash = new Property(4, String.class, "hash", false, "HASH");
        /**
         * Ordinal 5 means mediaDeviceId is read at cursor offset + 5 and bound at statement index
         * 6.
         */
        public final static Property MediaDeviceId = new Property(5, String.class, "mediaDeviceId", false, "MEDIA_DEVICE_ID");
        public final static Property EventId = new Property(6, String.class, "eventId", false, "EVENT_ID");
        public final static Property UserId = new Property(7, String.class, "userId", false, "USER_ID");
        public final static Property Desc = new Property(8, String.class, "desc", false, "DESC");
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
    }

    public CyPhyDragLogDao(DaoConfig config) {
        super(config);
    }

    public CyPhyDragLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true yields CREATE TABLE IF NOT EXISTS, a no-op on an existing table; false makes a
        // repeat call fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but _id is nullable TEXT. Quoting the names is what lets the keyword DESC
        // work as a column. AUTOINCREMENT means a NULL _id on insert gets an id above any used
        // before in this table.
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_DRAG_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"PACKAGE_NAME\" TEXT,"+ // 1: packageName
                "\"YYYY_MMDD\" TEXT,"+ // 2: yyyyMMdd
                "\"HHMM_Z\" TEXT,"+ // 3: HHmmZ
                "\"HASH\" TEXT,"+ // 4: hash
                "\"MEDIA_DEVICE_ID\" TEXT,"+ // 5: mediaDeviceId
                "\"EVENT_ID\" TEXT,"+ // 6: eventId
                "\"USER_ID\" TEXT,"+ // 7: userId
                "\"DESC\" TEXT,"+ // 8: desc
                "\"TYPE\" TEXT);"); // 9: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_DRAG_LOG\"";
        db.execSQL(sql);
    }

    /**
     * Bindings persist on a reused statement, so they are cleared first. Any field skipped below
     * as null is then NULL in the row, not a leftover from the previous entity. A null id leaves
     * index 1 NULL so SQLite assigns the key; e.g. type, ordinal 9, is bound at index 10.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyDragLog entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }

        String yyyyMMdd = entity.getYyyyMMdd();
        if (yyyyMMdd != null) {
            stmt.bindString(3, yyyyMMdd);
        }

        String HHmmZ = entity.getHHmmZ();
        if (HHmmZ != null) {
            stmt.bindString(4, HHmmZ);
        }

        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(5, hash);
        }

        String mediaDeviceId = entity.getMediaDeviceId();
        if (mediaDeviceId != null) {
            stmt.bindString(6, mediaDeviceId);
        }

        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(7, eventId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }

        String desc = entity.getDesc();
        if (desc != null) {
            stmt.bindString(9, desc);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }
    }

    /**
     * A NULL key column yields null rather than a number.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Reads column offset + i into the constructor's i-th argument, so with offset 0 desc comes
     * from column 8 and type from column 9.
     */
    @Override
    public CyPhyDragLog readEntity(Cursor cursor, int offset) {
        CyPhyDragLog entity = new CyPhyDragLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // yyyyMMdd
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // HHmmZ
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // hash
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // mediaDeviceId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // eventId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // desc
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // type
        );
        return entity;
    }

    /**
     * Fills an existing object in place, for example on refresh; columns that are NULL set their
     * fields to null.
     */
    @Override
    public void readEntity(Cursor cursor, CyPhyDragLog entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setYyyyMMdd(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHHmmZ(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHash(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMediaDeviceId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEventId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDesc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    /**
     * The row id SQLite assigned becomes the entity's id and is also returned as its key.
     */
    @Override
    protected Long updateKeyAfterInsert(CyPhyDragLog entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Null for a null entity or an entity whose id is still unset because it was never inserted.
     */
    @Override
    public Long getKey(CyPhyDragLog entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True allows greenDAO to change existing instances, such as setting the id after insert.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
