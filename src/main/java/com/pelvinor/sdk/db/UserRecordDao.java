/*
 * Maps UserRecord objects to and from the USER_RECORD SQLite table for greenDAO's AbstractDao. It
 * uses twelve columns in the fixed order 0 to 11, shared by the Properties ordinals, the CREATE
 * TABLE list, the bind indexes (ordinal plus one), the cursor offsets and the argument order of
 * the twelve-argument UserRecord constructor. createTable and dropTable manage the schema. The
 * base class calls bindValues to fill insert and update statements, readKey and both readEntity
 * overloads to read rows, and updateKeyAfterInsert to store the generated id. Boolean and Integer
 * fields are carried in INTEGER columns and converted on the way in and out.
 */
package com.pelvinor.sdk.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER_RECORD.
 */
public class UserRecordDao extends AbstractDao<UserRecord, Long> {

    public static final String TABLENAME = "USER_RECORD";

    /** Properties of entity UserRecord, for QueryBuilder. */
    public static class Properties {
        /**
         * Each ordinal is both the cursor offset readEntity uses and, plus one, the bind index.
         * For example, Expiry is read at offset + 9 and bound at index 10.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
        public final static Property Token = new Property(3, String.class, "token", false, "TOKEN");
        public final static Property ProjectId = new Property(4, String.class, "projectId", false, "PROJECT_ID");
        /**
         * Declared as Boolean here but stored in an INTEGER column as 1 or 0, so queries on it
         * compare against those numbers.
         */
        public final static Property AutoNotify = new Property(5, Boolean.class, "autoNotify", false, "AUTO_NOTIFY");
        public final static Property ScanningMode = new Property(6, Integer.class, "scanningMode", false, "SCANNING_MODE");
        public final static Property ServiceRestIx = new Property(7, Long.class, "serviceRestIx", false, "SERVICE_REST_IX");
        public final static Property ServiceScanIx = new Property(8, Long.class, "serviceScanIx", false, "SERVICE_SCAN_IX");
        public final static Property Expiry = new Property(9, Long.class, "expiry", false, "EXPIRY");
        public final static Property AuthDate = new Property(10, Long.class, "authDate", false, "AUTH_DATE");
        public final static Property DefaultBeacon = new Property(11, String.class, "defaultBeacon", false, "DEFAULT_BEACON");
    }

    public UserRecordDao(DaoConfig config) {
        super(config);
    }

    public UserRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ifNotExists true adds IF NOT EXISTS so a repeated call does not fail on an existing
        // table.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"+ // 0: id
                "\"PACKAGE_NAME\" TEXT,"+ // 1: packageName
                "\"USER_ID\" TEXT,"+ // 2: userId
                "\"TOKEN\" TEXT,"+ // 3: token
                "\"PROJECT_ID\" TEXT,"+ // 4: projectId
                "\"AUTO_NOTIFY\" INTEGER,"+ // 5: autoNotify
                "\"SCANNING_MODE\" INTEGER,"+ // 6: scanningMode
                "\"SERVICE_REST_IX\" INTEGER,"+ // 7: serviceRestIx
                "\"SERVICE_SCAN_IX\" INTEGER,"+ // 8: serviceScanIx
                "\"EXPIRY\" INTEGER,"+ // 9: expiry
                "\"AUTH_DATE\" INTEGER,"+ // 10: authDate
                "\"DEFAULT_BEACON\" TEXT);"); // 11: defaultBeacon
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserRecord entity) {
        // The statement is reused, and null fields are skipped below. Clearing first ensures those
        // parameters are NULL rather than values left from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id binds nothing, leaving _id NULL so SQLite assigns the AUTOINCREMENT key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(2, packageName);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(4, token);
        }

        String projectId = entity.getProjectId();
        if (projectId != null) {
            stmt.bindString(5, projectId);
        }

        Boolean autoNotify = entity.getAutoNotify();
        if (autoNotify != null) {
            // SQLite has no boolean type, so true is bound as 1 and false as 0. A null autoNotify
            // stays NULL, giving three stored states.
            stmt.bindLong(6, autoNotify ? 1L: 0L);
        }

        Integer scanningMode = entity.getScanningMode();
        if (scanningMode != null) {
            // The Integer is widened to long for bindLong, and readEntity narrows it back with
            // getInt.
            stmt.bindLong(7, scanningMode);
        }

        Long serviceRestIx = entity.getServiceRestIx();
        if (serviceRestIx != null) {
            stmt.bindLong(8, serviceRestIx);
        }

        Long serviceScanIx = entity.getServiceScanIx();
        if (serviceScanIx != null) {
            stmt.bindLong(9, serviceScanIx);
        }

        Long expiry = entity.getExpiry();
        if (expiry != null) {
            stmt.bindLong(10, expiry);
        }

        Long authDate = entity.getAuthDate();
        if (authDate != null) {
            stmt.bindLong(11, authDate);
        }

        String defaultBeacon = entity.getDefaultBeacon();
        if (defaultBeacon != null) {
            stmt.bindString(12, defaultBeacon);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key at offset + 0, giving null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserRecord readEntity(Cursor cursor, int offset) {
        // Column i is read at offset + i after an isNull check, and the values are passed in the
        // UserRecord constructor's argument order. autoNotify becomes true for any non-zero stored
        // value: 1 reads as true, 0 as false and NULL as null.
        UserRecord entity = new UserRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // packageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // token
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // projectId
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // autoNotify
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // scanningMode
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // serviceRestIx
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // serviceScanIx
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // expiry
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // authDate
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // defaultBeacon
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setToken(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setProjectId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // Same conversion as the constructor form: a non-zero short gives true, 0 gives false and
        // NULL gives null.
        entity.setAutoNotify(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        // getInt narrows the stored value. Values written through bindValues came from an Integer,
        // so they fit.
        entity.setScanningMode(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setServiceRestIx(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setServiceScanIx(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setExpiry(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setAuthDate(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        // The last field, at offset + 11. Every setter above runs, so fields whose columns are
        // NULL are reset to null.
        entity.setDefaultBeacon(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected Long updateKeyAfterInsert(UserRecord entity, long rowId) {
        // SQLite's row id after insert equals _id for this INTEGER PRIMARY KEY table and is stored
        // as the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserRecord entity) {
        // Returns null for a null entity and for an entity that has not been inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // True lets the base class refill an existing UserRecord through the in-place readEntity
        // overload.
        return true;
    }

}
