/*
 * Maps BeaconPopupRecord to and from the BEACON_POPUP_RECORD SQLite table on greenDAO's
 * AbstractDao, keyed by a Long. createTable and dropTable build the schema. bindValues fills a
 * statement from an entity, and readKey and the two readEntity methods rebuild it from a cursor
 * row. One column position is shared by the Properties ordinal, the CREATE TABLE order, the bind
 * index (ordinal plus one) and the cursor offset, so a new column has to go in at the same place
 * in all four.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table BEACON_POPUP_RECORD.
 */
public class BeaconPopupRecordDao extends AbstractDao<BeaconPopupRecord, Long> {

    public static final String TABLENAME = "BEACON_POPUP_RECORD";

    /** Properties of entity BeaconPopupRecord, for QueryBuilder. */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. Only Id is the key, and it is kept in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BeaconId = new Property(1, String.class, "beaconId", false, "BEACON_ID");
        public final static Property Count = new Property(2, Integer.class, "count", false, "COUNT");
        public final static Property LastPushTime = new Property(3, Long.class, "lastPushTime", false, "LAST_PUSH_TIME");
        public final static Property PackageName = new Property(4, String.class, "packageName", false, "PACKAGE_NAME");
    }

    public BeaconPopupRecordDao(DaoConfig config) {
        super(config);
    }

    public BeaconPopupRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it can run on
        // a database that already holds the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BEACON_POPUP_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"BEACON_ID\" TEXT,"+ // 1: beaconId
                "\"COUNT\" INTEGER,"+ // 2: count
                "\"LAST_PUSH_TIME\" INTEGER,"+ // 3: lastPushTime
                "\"PACKAGE_NAME\" TEXT);"); // 4: packageName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BEACON_POPUP_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BeaconPopupRecord entity) {
        // Bindings are cleared first so that a null field, which is skipped below, stays unbound
        // and is stored as SQL NULL instead of keeping a value bound for an earlier entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1, one above the Property ordinal: id (ordinal 0) goes to 1
            // and count (ordinal 2) goes to 3. A null id leaves _id unbound, so SQLite picks it.
            stmt.bindLong(1, id);
        }

        String beaconId = entity.getBeaconId();
        if (beaconId != null) {
            stmt.bindString(2, beaconId);
        }

        Integer count = entity.getCount();
        if (count != null) {
            // The Integer count is widened to long for binding and read back with getInt.
            stmt.bindLong(3, count);
        }

        Long lastPushTime = entity.getLastPushTime();
        if (lastPushTime != null) {
            stmt.bindLong(4, lastPushTime);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(5, packageName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin. With offset 0 the key is
        // column 0 and packageName is column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BeaconPopupRecord readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so SQL NULL comes back as a null field and not
        // as 0.
        BeaconPopupRecord entity = new BeaconPopupRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // beaconId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // count
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // lastPushTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // packageName
        );
        return entity;
    }

    /**
     * Refills an existing instance from the same columns instead of creating a new one.
     */
    @Override
    public void readEntity(Cursor cursor, BeaconPopupRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBeaconId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCount(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setLastPushTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setPackageName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(BeaconPopupRecord entity, long rowId) {
        // Copies the row id chosen on insert into the entity, so later updates and deletes find
        // the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BeaconPopupRecord entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Every column has a setter, so the base DAO is told it may write into existing instances.
        return true;
    }

}
