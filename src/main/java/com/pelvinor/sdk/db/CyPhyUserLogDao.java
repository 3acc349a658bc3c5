/*
 * Maps CyPhyUserLog objects to and from the CY_PHY_USER_LOG table for greenDAO. createTable and
 * dropTable manage the table itself. bindValues copies an entity into a prepared statement,
 * readKey and both readEntity methods copy a cursor row back, and updateKeyAfterInsert writes the
 * new row id into the entity. All of these rely on one column order: id, YYYY_MMDD, HHMM_Z,
 * USER_ID, PACKAGE_NAME. Properties, the CREATE statement, the bind indices and the cursor offsets
 * must stay in step with it.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CY_PHY_USER_LOG.
 */
public class CyPhyUserLogDao extends AbstractDao<CyPhyUserLog, Long> {

    public static final String TABLENAME = "CY_PHY_USER_LOG";

    /** Properties of entity CyPhyUserLog, for QueryBuilder. */
    public static class Properties {
        /**
         * Ordinals here are 0-based column positions and match the cursor offsets below. The bind
         * indices in bindValues are the same positions plus one, so Id at 0 binds at 1 and
         * PackageName at 4 binds at 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property YyyyMMdd = new Property(1, String.class, "yyyyMMdd", false, "YYYY_MMDD");
        public final static Property HHmmZ = new Property(2, String.class, "HHmmZ", false, "HHMM_Z");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
        public final static Property PackageName = new Property(4, String.class, "packageName", false, "PACKAGE_NAME");
    }

    public CyPhyUserLogDao(DaoConfig config) {
        super(config);
    }

    public CyPhyUserLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement succeeds on a database that already has the table;
        // with false it fails there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_USER_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"YYYY_MMDD\" TEXT,"+ // 1: yyyyMMdd
                "\"HHMM_Z\" TEXT,"+ // 2: HHmmZ
                "\"USER_ID\" TEXT,"+ // 3: userId
                "\"PACKAGE_NAME\" TEXT);"); // 4: packageName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_USER_LOG\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyUserLog entity) {
        // A binding stays on a reused statement until it is cleared. Without this step a null
        // field would keep the previous entity's value; after it, every skipped field is written
        // as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so SQLite assigns a new key from the AUTOINCREMENT
        // column, which updateKeyAfterInsert then copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String yyyyMMdd = entity.getYyyyMMdd();
        if (yyyyMMdd != null) {
            stmt.bindString(2, yyyyMMdd);
        }

        String HHmmZ = entity.getHHmmZ();
        if (HHmmZ != null) {
            stmt.bindString(3, HHmmZ);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(5, packageName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CyPhyUserLog readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset + 4. For example, with offset 5 the id comes from
        // column 5 and packageName from column 9. A SQL NULL becomes a Java null, never an empty
        // string or 0.
        CyPhyUserLog entity = new CyPhyUserLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // yyyyMMdd
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // HHmmZ
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // userId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // packageName
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CyPhyUserLog entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setYyyyMMdd(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHHmmZ(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPackageName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(CyPhyUserLog entity, long rowId) {
        // Receives the rowid SQLite returned, so the same object now carries its key and a later
        // update or delete of it targets that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CyPhyUserLog entity) {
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
