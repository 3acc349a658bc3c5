/*
 * Maps CPMedia to and from the four-column CPMEDIA table on greenDAO's AbstractDao with a Long
 * key. The static methods manage the table. bindValues and the read methods convert between an
 * entity and a statement or a cursor row, using the same positions: ordinal n, bind index n+1,
 * cursor column offset+n.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CPMEDIA.
 */
public class CPMediaDao extends AbstractDao<CPMedia, Long> {

    public static final String TABLENAME = "CPMEDIA";

    /** Properties of entity CPMedia, for QueryBuilder. */
    public static class Properties {
        /**
         * Only Id is the key, on _id; DatId, Data and LastUpdateTime are TEXT columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DatId = new Property(1, String.class, "datId", false, "DAT_ID");
        public final static Property Data = new Property(2, String.class, "data", false, "DATA");
        public final static Property LastUpdateTime = new Property(3, String.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
    }

    public CPMediaDao(DaoConfig config) {
        super(config);
    }

    public CPMediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The flag inserts IF NOT EXISTS so that creating an existing table is not an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CPMEDIA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"DAT_ID\" TEXT,"+ // 1: datId
                "\"DATA\" TEXT,"+ // 2: data
                "\"LAST_UPDATE_TIME\" TEXT);"); // 3: lastUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPMEDIA\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CPMedia entity) {
        // Clearing makes every skipped null field an unbound parameter, which SQLite stores as
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id unbound, so the AUTOINCREMENT column numbers the row.
            stmt.bindLong(1, id);
        }

        String datId = entity.getDatId();
        if (datId != null) {
            stmt.bindString(2, datId);
        }

        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }

        String lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            // lastUpdateTime is the last parameter, index 4 for ordinal 3.
            stmt.bindString(4, lastUpdateTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CPMedia readEntity(Cursor cursor, int offset) {
        // With offset 0 the columns are id 0, datId 1, data 2, lastUpdateTime 3, and each NULL
        // column becomes null.
        CPMedia entity = new CPMedia( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // datId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // data
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // lastUpdateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CPMedia entity, int offset) {
        // Overwrites all four fields of the given entity, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDatId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setData(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastUpdateTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(CPMedia entity, long rowId) {
        // Stores the inserted row's id in the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CPMedia entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // The base DAO may write into existing CPMedia instances.
        return true;
    }

}
