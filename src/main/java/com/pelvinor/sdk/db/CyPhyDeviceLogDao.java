/*
 * Stores CyPhyDeviceLog objects in the CY_PHY_DEVICE_LOG table for greenDAO's AbstractDao.
 * bindValues writes fields into the statement greenDAO prepares for inserts and updates. readKey
 * and readEntity read them back from a cursor, and updateKeyAfterInsert copies the generated id
 * onto the entity. Property ordinals, createTable's column order and the read offsets all use
 * positions 0 to 6, while bind indexes run 1 to 7.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CY_PHY_DEVICE_LOG.
 */
public class CyPhyDeviceLogDao extends AbstractDao<CyPhyDeviceLog, Long> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "CY_PHY_DEVICE_LOG";

    /** Properties of entity CyPhyDeviceLog, for QueryBuilder. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DeviceType = new Property(1, String.class, "deviceType", false, "DEVICE_TYPE");
        public final static Property DeviceOS = new Property(2, String.class, "deviceOS", false, "DEVICE_OS");
        public final static Property AppVer = new Property(3, String.class, "appVer", false, "APP_VER");
        public final static Property MacAddr = new Property(4, String.class, "macAddr", false, "MAC_ADDR");
        public final static Property PackageName = new Property(5, String.class, "packageName", false, "PACKAGE_NAME");
        /**
         * Ordinal 6 is the last, so one entity read through readEntity spans cursor columns offset
         * to offset + 6.
         */
        public final static Property GcmToken = new Property(6, String.class, "gcmToken", false, "GCM_TOKEN");
    }

    public CyPhyDeviceLogDao(DaoConfig config) {
        super(config);
    }

    public CyPhyDeviceLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes the call harmless when the table is already there; without it,
        // SQLite rejects a second CREATE TABLE.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column besides _id has NOT NULL or a default, so any field may be stored as NULL.
        // AUTOINCREMENT keeps ids of deleted rows from being handed out again.
        db.execSQL("CREATE TABLE " + constraint + "\"CY_PHY_DEVICE_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"DEVICE_TYPE\" TEXT,"+ // 1: deviceType
                "\"DEVICE_OS\" TEXT,"+ // 2: deviceOS
                "\"APP_VER\" TEXT,"+ // 3: appVer
                "\"MAC_ADDR\" TEXT,"+ // 4: macAddr
                "\"PACKAGE_NAME\" TEXT,"+ // 5: packageName
                "\"GCM_TOKEN\" TEXT);"); // 6: gcmToken
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping an absent table is an error from execSQL.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CY_PHY_DEVICE_LOG\"";
        db.execSQL(sql);
    }

    /**
     * Clearing first means a field left null stays unbound, which SQLite stores as NULL, instead
     * of carrying over a value bound for an earlier entity. For example, gcmToken at ordinal 6 is
     * bound at index 7.
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, CyPhyDeviceLog entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String deviceType = entity.getDeviceType();
        if (deviceType != null) {
            stmt.bindString(2, deviceType);
        }

        String deviceOS = entity.getDeviceOS();
        if (deviceOS != null) {
            stmt.bindString(3, deviceOS);
        }

        String appVer = entity.getAppVer();
        if (appVer != null) {
            stmt.bindString(4, appVer);
        }

        String macAddr = entity.getMacAddr();
        if (macAddr != null) {
            stmt.bindString(5, macAddr);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(6, packageName);
        }

        String gcmToken = entity.getGcmToken();
        if (gcmToken != null) {
            stmt.bindString(7, gcmToken);
        }
    }

    /**
     * Returns null when the key column is NULL instead of reading a number from it.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Cursor column offset + i feeds the constructor's i-th argument, so with offset 0 macAddr
     * comes from column 4.
     */
    @Override
    public CyPhyDeviceLog readEntity(Cursor cursor, int offset) {
        CyPhyDeviceLog entity = new CyPhyDeviceLog( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // deviceType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceOS
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // appVer
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // macAddr
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // packageName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // gcmToken
        );
        return entity;
    }

    /**
     * Overwrites all seven fields of the given instance, nulling those whose columns are NULL.
     */
    @Override
    public void readEntity(Cursor cursor, CyPhyDeviceLog entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDeviceType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceOS(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAppVer(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMacAddr(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPackageName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setGcmToken(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    /**
     * Stores SQLite's new row id on the entity, so a later update or delete of the same object
     * targets that row.
     */
    @Override
    protected Long updateKeyAfterInsert(CyPhyDeviceLog entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Null for a null entity and for one whose id has not been set yet.
     */
    @Override
    public Long getKey(CyPhyDeviceLog entity) {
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
