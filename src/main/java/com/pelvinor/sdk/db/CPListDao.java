/*
 * Maps CPList to and from the CPLIST table on greenDAO's AbstractDao with a Long key. createTable
 * and dropTable manage the schema. bindValues fills an insert or update statement, and readKey and
 * the two readEntity methods read a row from a cursor. All of them depend on the same six column
 * positions, ordinal n being bind index n+1 and cursor column offset+n.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CPLIST.
 */
public class CPListDao extends AbstractDao<CPList, Long> {

    public static final String TABLENAME = "CPLIST";

    /** Properties of entity CPList, for QueryBuilder. */
    public static class Properties {
        /**
         * Only Id is flagged as primary key; every other property is a String on a TEXT column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Device = new Property(1, String.class, "device", false, "DEVICE");
        public final static Property ProjectId = new Property(2, String.class, "projectId", false, "PROJECT_ID");
        public final static Property LastUpdateTime = new Property(3, String.class, "lastUpdateTime", false, "LAST_UPDATE_TIME");
        public final static Property PlaylistId = new Property(4, String.class, "playlistId", false, "PLAYLIST_ID");
        public final static Property Data = new Property(5, String.class, "data", false, "DATA");
    }

    public CPListDao(DaoConfig config) {
        super(config);
    }

    public CPListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The flag adds only IF NOT EXISTS, so the table can be created again without error when
        // it already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CPLIST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"DEVICE\" TEXT,"+ // 1: device
                "\"PROJECT_ID\" TEXT,"+ // 2: projectId
                "\"LAST_UPDATE_TIME\" TEXT,"+ // 3: lastUpdateTime
                "\"PLAYLIST_ID\" TEXT,"+ // 4: playlistId
                "\"DATA\" TEXT);"); // 5: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists adds IF EXISTS, letting the drop run when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CPLIST\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CPList entity) {
        // Null fields are skipped below, so clearing first leaves them unbound and stored as SQL
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so the AUTOINCREMENT _id column gets a new value on insert.
            stmt.bindLong(1, id);
        }

        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(2, device);
        }

        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(3, projectId);
        }

        String lastUpdateTime = entity.getLastUpdateTime();
        if (lastUpdateTime != null) {
            // lastUpdateTime is bound as text at index 4, one above its ordinal 3.
            stmt.bindString(4, lastUpdateTime);
        }

        String playlistId = entity.getPlaylistId();
        if (playlistId != null) {
            stmt.bindString(5, playlistId);
        }

        String data = entity.getData();
        if (data != null) {
            // data is the last parameter, index 6 for ordinal 5.
            stmt.bindString(6, data);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column at offset, or null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CPList readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset to offset+5. With offset 0, playlistId is column
        // 4 and data is column 5.
        CPList entity = new CPList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // device
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // projectId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lastUpdateTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // playlistId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // data
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CPList entity, int offset) {
        // Overwrites every field, setting null where the column is NULL, so no old value is kept.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDevice(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setProjectId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastUpdateTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPlaylistId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(CPList entity, long rowId) {
        // The entity takes the new row id, so its key matches the stored row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CPList entity) {
        // Returns null for a null entity and the id otherwise.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Existing CPList instances may be refilled by the base DAO.
        return true;
    }

}
