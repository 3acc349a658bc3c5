/*
 * Maps CyPhyOutMedia objects to the three-column CY_PHY_OUT_MEDIA table for greenDAO's
 * AbstractDao. bindValues writes an entity into a prepared statement, and readKey and readEntity
 * read one back from a cursor. updateKeyAfterInsert records the generated id. Positions 0 to 2 are
 * shared by the Properties ordinals, the column order in createTable and the read offsets, with
 * bind indexes one higher.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CY_PHY_OUT_MEDIA.
 */
public class CyPhyOutMediaDao extends AbstractDao<CyPhyOutMedia, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "CY_PHY_OUT_MEDIA";

    /** Properties of entity CyPhyOutMedia, for QueryBuilder. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property YyyyMMdd = new Property(2, String.class, "yyyyMMdd", false, "YYYY_MMDD");
    }

    public CyPhyOutMediaDao(DaoConfig config) {
        super(config);
    }

    public CyPhyOutMediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS keeps a repeat call from failing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Both data columns are nullable TEXT, and AUTOINCREMENT stops ids of deleted rows from
        // being reused.
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_OUT_MEDIA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"PACKAGE_NAME\" TEXT,"+ // 1: packageName
                "\"YYYY_MMDD\" TEXT);"); // 2: yyyyMMdd
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL throws if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_OUT_MEDIA\"";
        db.execSQL(sql);
    }

    /**
     * Cleared first so a null field, left unbound, is stored as NULL instead of a value bound for
     * an earlier entity; yyyyMMdd at ordinal 2 goes to index 3.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyOutMedia entity) {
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
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * With offset 0, packageName comes from column 1 and yyyyMMdd from column 2.
     */
    @Override
    public CyPhyOutMedia readEntity(Cursor cursor, int offset) {
        CyPhyOutMedia entity = new CyPhyOutMedia( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // yyyyMMdd
        );
        return entity;
    }

    /**
     * Overwrites all three fields of the given object, nulling those whose columns are NULL.
     */
    @Override
    public void readEntity(Cursor cursor, CyPhyOutMedia entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setYyyyMMdd(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /**
     * Puts the new row id on the entity so later updates and deletes reach its row.
     */
    @Override
    protected Long updateKeyAfterInsert(CyPhyOutMedia entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CyPhyOutMedia entity) {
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
