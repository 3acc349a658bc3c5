/*
 * Maps Ranging objects, which carry only an id, to and from the RANGING SQLite table for
 * greenDAO's AbstractDao. createTable and dropTable manage a table whose single column is the
 * AUTOINCREMENT key. The base class calls bindValues, readKey, readEntity and updateKeyAfterInsert
 * just as for the other tables, with the single column at ordinal 0, bind index 1 and cursor
 * offset plus 0.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RANGING.
 */
public class RangingDao extends AbstractDao<Ranging, Long> {

    public static final String TABLENAME = "RANGING";

    /** Properties of entity Ranging, for QueryBuilder. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    }

    public RangingDao(DaoConfig config) {
        super(config);
    }

    public RangingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The key is the only column. Inserting a Ranging with a null id binds NULL, so SQLite
        // assigns the next key and the row holds nothing else.
        db.execSQL("CREATE TABLE " + constraint + "\"RANGING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT );"); // 0: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists false makes execSQL throw when the table does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RANGING\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Ranging entity) {
        // Clearing the reused statement keeps a null id from inheriting the previous entity's
        // bound id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Ranging readEntity(Cursor cursor, int offset) {
        // The key column at offset + 0 is the whole entity. NULL there yields a Ranging with a
        // null id.
        Ranging entity = new Ranging(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Ranging entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
    }

    @Override
    protected Long updateKeyAfterInsert(Ranging entity, long rowId) {
        // Copies the SQLite row id, which equals _id here, into the entity after insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Ranging entity) {
        // Returns null for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
