/*
 * Maps OutPushRecord entities to rows of the OUT_PUSH_RECORD SQLite table through greenDAO's
 * AbstractDao, keyed by the Long id stored in the _id column. createTable and dropTable manage the
 * schema. bindValues writes an entity's fields into an insert or update statement, and readKey and
 * both readEntity forms read them back from a cursor. Properties, the column list in createTable,
 * the bind indexes and the cursor offsets all use one column order: id, packageName, beaconList,
 * notifyId, interval, limit, count, lastPushTime, lastUpdateTime. A new column must go at the same
 * position in each of them.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table OUT_PUSH_RECORD.
 */
public class OutPushRecordDao extends AbstractDao<OutPushRecord, Long> {

    /**
     * The SQL in createTable and dropTable spells this name out instead of using the constant, so
     * a rename has to change all three places.
     */
    public static final String TABLENAME = "OUT_PUSH_RECORD";

    /**
     * Properties of entity OutPushRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives its ordinal, Java type, entity field name, primary-key flag and
         * column name; the ordinal is the column's offset from the start of the entity's columns,
         * as read in readEntity, and only Id is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property BeaconList = new Property(2, String.class, "beaconList", false, "BEACON_LIST");
        public final static Property NotifyId = new Property(3, Integer.class, "notifyId", false, "NOTIFY_ID");
        public final static Property Interval = new Property(4, Long.class, "interval", false, "INTERVAL");
        /**
         * LIMIT is an SQL keyword; it works as a column name here because createTable
         * double-quotes every column name.
         */
        public final static Property Limit = new Property(5, Long.class, "limit", false, "LIMIT");
        public final static Property Count = new Property(6, Long.class, "count", false, "COUNT");
        public final static Property LastPushTime = new Property(7, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
        public final static Property LastUpdateTime = new Property(8, Long.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }


    public OutPushRecordDao(DaoConfig config) {
        super(config);
    }
    
    public OutPushRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "OUT_PUSH_RECORD"
        // (...), so calling it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes _id the SQLite rowid, and AUTOINCREMENT keeps new ids above
        // any id used before, even after rows are deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"OUT_PUSH_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"PACKAGE_NAME\" TEXT," + // 1: packageName
                "\"BEACON_LIST\" TEXT," + // 2: beaconList
                "\"NOTIFY_ID\" INTEGER," + // 3: notifyId
                "\"INTERVAL\" INTEGER," + // 4: interval
                "\"LIMIT\" INTEGER," + // 5: limit
                "\"COUNT\" INTEGER," + // 6: count
                "\"LAST_PUSH_TIME\" INTEGER," + // 7: lastPushTime
                "\"LAST_UPDATE_TIME\" INTEGER);"); // 8: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OUT_PUSH_RECORD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OutPushRecord entity) {
        // clearBindings resets every parameter to NULL, so a field that is null on this entity is
        // written as NULL rather than keeping a value bound earlier on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters are 1-based, so the field at Property ordinal n goes to index n +
            // 1; a null id stays NULL, which lets SQLite assign the next _id on insert.
            stmt.bindLong(1, id);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }
 
        String beaconList = entity.getBeaconList();
        if (beaconList != null) {
            stmt.bindString(3, beaconList);
        }
 
        Integer notifyId = entity.getNotifyId();
        if (notifyId != null) {
            // The Integer is widened to long, since bindLong is the only integer binder and SQLite
            // INTEGER columns hold up to 64-bit values.
            stmt.bindLong(4, notifyId);
        }
 
        Long interval = entity.getInterval();
        if (interval != null) {
            stmt.bindLong(5, interval);
        }
 
        Long limit = entity.getLimit();
        if (limit != null) {
            stmt.bindLong(6, limit);
        }
 
        Long count = entity.getCount();
        if (count != null) {
            stmt.bindLong(7, count);
        }
 
        Long lastPushTime = entity.getLastPushTime();
        if (lastPushTime != null) {
            stmt.bindLong(8, lastPushTime);
        }
 
        Long lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            stmt.bindLong(9, lastUpdateTime);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, 0 for a plain query on
        // this table; the key is the first of those columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OutPushRecord readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull before reading, so a NULL column becomes a null field
        // rather than whatever number the cursor would report for it.
        OutPushRecord entity = new OutPushRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // beaconList
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // notifyId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // interval
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // limit
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // count
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // lastPushTime
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // lastUpdateTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OutPushRecord entity, int offset) {
        // Same column order as the constructor form above, but fills an existing entity in place
        // instead of creating one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBeaconList(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNotifyId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setInterval(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setLimit(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setCount(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setLastPushTime(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setLastUpdateTime(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OutPushRecord entity, long rowId) {
        // rowId is the SQLite rowid of the inserted row, which equals the new _id because _id is
        // an INTEGER PRIMARY KEY; copying it into the entity lets later updates and deletes find
        // the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OutPushRecord entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells greenDAO that existing OutPushRecord instances may be changed in
        // place, as the second readEntity does through the setters.
        return true;
    }
    
}
