/*
 * Ties the seventeen entity DAOs of one SQLite schema together. createAllTables and dropAllTables
 * run every DAO's DDL, and OpenHelper creates the tables when Android first opens the database
 * file. DevOpenHelper rebuilds them when the stored version differs from SCHEMA_VERSION. The
 * constructor registers every DAO class so that newSession can hand their configurations to a
 * DaoSession. An entity added to the schema has to be listed in all three places here and in
 * DaoSession.
 */
package com.pelvinor.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the SDK schema: creates every table and opens sessions on one database.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version. Raising it makes Android call onUpgrade
     * on existing files, which with DevOpenHelper deletes every row.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates every table of the schema. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        UserRecordDao.createTable(db, ifNotExists);
        CPListDao.createTable(db, ifNotExists);
        CPMediaDao.createTable(db, ifNotExists);
        MediaPushRecordDao.createTable(db, ifNotExists);
        ScanBeaconDao.createTable(db, ifNotExists);
        ProjectBeaconDao.createTable(db, ifNotExists);
        BeaconPushRecordDao.createTable(db, ifNotExists);
        BeaconPopupRecordDao.createTable(db, ifNotExists);
        EventPushRecordDao.createTable(db, ifNotExists);
        CyPhyDragLogDao.createTable(db, ifNotExists);
        CyPhyPushLogDao.createTable(db, ifNotExists);
        CyPhyDataLogDao.createTable(db, ifNotExists);
        CyPhyUserLogDao.createTable(db, ifNotExists);
        CyPhyDeviceLogDao.createTable(db, ifNotExists);
        CyPhyOutMediaDao.createTable(db, ifNotExists);
        RangingDao.createTable(db, ifNotExists);
        OutPushRecordDao.createTable(db, ifNotExists);
    }

    /** Drops every table of the schema. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        UserRecordDao.dropTable(db, ifExists);
        CPListDao.dropTable(db, ifExists);
        CPMediaDao.dropTable(db, ifExists);
        MediaPushRecordDao.dropTable(db, ifExists);
        ScanBeaconDao.dropTable(db, ifExists);
        ProjectBeaconDao.dropTable(db, ifExists);
        BeaconPushRecordDao.dropTable(db, ifExists);
        BeaconPopupRecordDao.dropTable(db, ifExists);
        EventPushRecordDao.dropTable(db, ifExists);
        CyPhyDragLogDao.dropTable(db, ifExists);
        CyPhyPushLogDao.dropTable(db, ifExists);
        CyPhyDataLogDao.dropTable(db, ifExists);
        CyPhyUserLogDao.dropTable(db, ifExists);
        CyPhyDeviceLogDao.dropTable(db, ifExists);
        CyPhyOutMediaDao.dropTable(db, ifExists);
        RangingDao.dropTable(db, ifExists);
        OutPushRecordDao.dropTable(db, ifExists);
    }

    /**
     * Left abstract because it does not implement onUpgrade, which SQLiteOpenHelper requires, so
     * each subclass decides how an older database file is brought up to SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database is being created, so CREATE TABLE without IF NOT EXISTS
            // meets no existing table here.
            createAllTables(db, false);
        }
    }

    /** Drops and recreates every table when the schema version changes. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // IF EXISTS keeps this from failing when a table is absent from the old file. Every
            // stored row is gone before onCreate makes the tables again, empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Each registerDaoClass call adds a DaoConfig for that DAO to daoConfigMap. A DAO left out
        // here makes DaoSession's map lookup return null and its constructor fail.
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserRecordDao.class);
        registerDaoClass(CPListDao.class);
        registerDaoClass(CPMediaDao.class);
        registerDaoClass(MediaPushRecordDao.class);
        registerDaoClass(ScanBeaconDao.class);
        registerDaoClass(ProjectBeaconDao.class);
        registerDaoClass(BeaconPushRecordDao.class);
        registerDaoClass(BeaconPopupRecordDao.class);
        registerDaoClass(EventPushRecordDao.class);
        registerDaoClass(CyPhyDragLogDao.class);
        registerDaoClass(CyPhyPushLogDao.class);
        registerDaoClass(CyPhyDataLogDao.class);
        registerDaoClass(CyPhyUserLogDao.class);
        registerDaoClass(CyPhyDeviceLogDao.class);
        registerDaoClass(CyPhyOutMediaDao.class);
        registerDaoClass(RangingDao.class);
        registerDaoClass(OutPushRecordDao.class);
    }

    public DaoSession newSession() {
        // Session scope makes the session keep one object per loaded key, so two loads of the same
        // row within it return the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
