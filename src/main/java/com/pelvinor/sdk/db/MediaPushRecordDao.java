/*
 * Maps MediaPushRecord objects to and from the MEDIA_PUSH_RECORD SQLite table for the greenDAO
 * AbstractDao base class. The static createTable and dropTable build and remove the schema. The
 * base class calls bindValues to fill its insert and update statements, readEntity or readKey to
 * turn cursor rows into objects and keys, and updateKeyAfterInsert to copy the generated row id
 * back. One column order, 0 to 7, is shared by the Properties ordinals, the CREATE TABLE column
 * list, the bind indexes (ordinal plus one) and the cursor offsets. A column must therefore be
 * changed in all four places together.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MEDIA_PUSH_RECORD.
 */
public class MediaPushRecordDao extends AbstractDao<MediaPushRecord, Long> {

    /**
     * Must match the quoted table name written into createTable and dropTable, since those build
     * their SQL without this constant.
     */
    public static final String TABLENAME = "MEDIA_PUSH_RECORD";

    /** Properties of entity MediaPushRecord, for QueryBuilder. */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name. The
         * ordinal is the column position readEntity reads at offset plus ordinal, and ordinal plus
         * one is the bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        public final static Property EventId = new Property(2, String.class, "eventId", false, "EVENT_ID");
        public final static Property ImgId = new Property(3, String.class, "imgId", false, "IMG_ID");
        public final static Property LastPushTime = new Property(4, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
        public final static Property DatDetail = new Property(5, String.class, "datDetail", false, "DAT_DETAIL");
        public final static Property PackageName = new Property(6, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property ProjectId = new Property(7, String.class, "projectId", false, "PROJECT_ID");
    }

    public MediaPushRecordDao(DaoConfig config) {
        super(config);
    }

    public MediaPushRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"MEDIA_PUSH_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"BEACON_ID\" TEXT,"+ // 1: beaconId
                "\"EVENT_ID\" TEXT,"+ // 2: eventId
                "\"IMG_ID\" TEXT,"+ // 3: imgId
                "\"LAST_PUSH_TIME\" INTEGER,"+ // 4: lastPushTime
                "\"DAT_DETAIL\" TEXT,"+ // 5: datDetail
                "\"PACKAGE_NAME\" TEXT,"+ // 6: packageName
                "\"PROJECT_ID\" TEXT);"); // 7: projectId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, SQLite rejects the statement when the table is absent, and execSQL
        // throws. Passing false only suits callers that know the table exists.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEDIA_PUSH_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MediaPushRecord entity) {
        // The base class reuses its compiled statements, and null fields below are skipped rather
        // than bound. Clearing first makes every skipped parameter NULL instead of the value left
        // over from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays bound as NULL. On insert, SQLite then assigns the next key for the
        // INTEGER PRIMARY KEY AUTOINCREMENT column.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }

        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(3, eventId);
        }

        String imgId = entity.getImgId();
        if (imgId != null) {
            stmt.bindString(4, imgId);
        }

        Long lastPushTime = entity.getLastPushTime();
        if (lastPushTime != null) {
            stmt.bindLong(5, lastPushTime);
        }

        String datDetail = entity.getDatDetail();
        if (datDetail != null) {
            stmt.bindString(6, datDetail);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(7, packageName);
        }

        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(8, projectId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column. It is non-zero when the row is
        // read together with other tables' columns, and the key sits at offset plus 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MediaPushRecord readEntity(Cursor cursor, int offset) {
        // Column i is read at cursor position offset + i and is checked with isNull first, because
        // getLong and getString cannot yield a boxed null. For offset 2, beaconId comes from
        // column 3 and projectId from column 9.
        MediaPushRecord entity = new MediaPushRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // eventId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imgId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // lastPushTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // datDetail
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // packageName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // projectId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MediaPushRecord entity, int offset) {
        // Refills an existing instance with the same column mapping as the constructor form. Every
        // field is overwritten, including those whose column is NULL, which become null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEventId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImgId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastPushTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDatDetail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPackageName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setProjectId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(MediaPushRecord entity, long rowId) {
        // Receives the SQLite row id after an insert. For an INTEGER PRIMARY KEY column this
        // equals the _id value, so the entity afterwards carries its stored key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MediaPushRecord entity) {
        // A null entity yields a null key instead of throwing. An entity that was never inserted
        // also returns null here.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class the entity has setters, so it may use the in-place
        // readEntity overload to refresh an existing object.
        return true;
    }

}
