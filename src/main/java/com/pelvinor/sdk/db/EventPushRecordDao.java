/*
 * Maps EventPushRecord objects to and from the EVENT_PUSH_RECORD table for greenDAO. createTable
 * and dropTable manage the table, and bindValues writes an entity into a prepared statement.
 * readKey and the readEntity methods read a cursor row back, and updateKeyAfterInsert stores the
 * row id in the entity. Properties, the CREATE statement, the bind indices and the cursor offsets
 * all share the column order id, EVENT_ID, LAST_PUSH_TIME, PACKAGE_NAME.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table EVENT_PUSH_RECORD.
 */
public class EventPushRecordDao extends AbstractDao<EventPushRecord, Long> {

    public static final String TABLENAME = "EVENT_PUSH_RECORD";

    /** Properties of entity EventPushRecord, for QueryBuilder. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EventId = new Property(1, String.class, "eventId", false, "EVENT_ID");
        /**
         * A Long property kept in an INTEGER column, so it binds with bindLong and reads with
         * getLong.
         */
        public final static Property LastPushTime = new Property(2, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
        public final static Property PackageName = new Property(3, String.class, "packageName", false, "PACKAGE_NAME");
    }

    public EventPushRecordDao(DaoConfig config) {
        super(config);
    }

    public EventPushRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column carries a UNIQUE constraint, so several rows may hold the same EVENT_ID.
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT_PUSH_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"EVENT_ID\" TEXT,"+ // 1: eventId
                "\"LAST_PUSH_TIME\" INTEGER,"+ // 2: lastPushTime
                "\"PACKAGE_NAME\" TEXT);"); // 3: packageName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT_PUSH_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, EventPushRecord entity) {
        // Clears the previous entity's values from the reused statement, so a null field is
        // written as NULL instead of keeping them.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindString(2, eventId);
        }

        Long lastPushTime = entity.getLastPushTime();
        // A null time stays unbound and is stored as NULL, whereas 0 is stored as 0. The two read
        // back differently through isNull.
        if (lastPushTime != null) {
            stmt.bindLong(3, lastPushTime);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(4, packageName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset; a NULL there returns null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public EventPushRecord readEntity(Cursor cursor, int offset) {
        // Builds a new object from columns offset through offset + 3. For example, with offset 2
        // the eventId comes from column 3 and packageName from column 5.
        EventPushRecord entity = new EventPushRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // eventId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // lastPushTime
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // packageName
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EventPushRecord entity, int offset) {
        // Overwrites every field of an existing object, including id, so no value from an earlier
        // row remains.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastPushTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setPackageName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(EventPushRecord entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(EventPushRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets update calls rewrite an existing row through its key.
        return true;
    }

}
