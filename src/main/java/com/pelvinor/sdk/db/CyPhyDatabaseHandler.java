/*
 * Keeps one SQLite store, built with greenDAO, for the SDK: push, popup, scan, project, user and
 * log records. It offers reads, upserts and deletes over that store, plus one upload of the
 * collected logs. All connection state is static: initDbConnection opens the database and builds
 * one DAO per table on the first of any nested calls, and close releases it when the matching last
 * call returns, so most methods bracket their work between the two and may call other methods that
 * do the same. Upserts first look up an existing row id through the Exist lookups, which return -1
 * when nothing is found, and then update or insert. Many methods take an appId and throw an
 * exception unless it equals one fixed literal. sendLog reads the device, user, drag, push and
 * data logs, posts them as JSON, and deletes the sent drag, push and data rows once the server
 * answers with code "0".
 */
package com.pelvinor.sdk.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.annotation.RequiresPermission;
import android.util.Log;

import com.pelvinor.sdk.controller.CyPhy;
import com.pelvinor.sdk.controller.CyPhyConfig;
import com.pelvinor.sdk.model.CyPhyDat;
import com.pelvinor.sdk.model.DraggedMedia;
import com.pelvinor.sdk.model.ImageDetailObject;
import com.pelvinor.sdk.model.NewBeaconData;
import com.pelvinor.sdk.utility.Constants;
import com.pelvinor.sdk.utility.CustomHttpURLConnection;
import com.pelvinor.sdk.utility.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances carry no state of their own: every field is static, so all handlers from getInstance
 * or the constructor share one connection and one set of DAOs.
 */
public class CyPhyDatabaseHandler  {
    /**
     * The database, helper, session and DAO handles are all set together by initDbConnection when
     * the open counter goes from 0 to 1. close leaves them in place, so they are non-null once any
     * open has run but can refer to a closed database between uses. Methods must call
     * initDbConnection before touching them.
     */
    private static SQLiteDatabase db;
    private static DaoMaster.DevOpenHelper dbOpen;
    private static DaoMaster dbMaster;
    private static DaoSession dbSession;
    private static MediaPushRecordDao dbMediaPushRecord;
    private static BeaconPushRecordDao dbBeaconPushRecord;
    private static BeaconPopupRecordDao dbBeaconPopupRecord;
    private static EventPushRecordDao dbEventPushRecord;
    private static CyPhyOutMediaDao dbOutMediaRecord;
    private static OutPushRecordDao dbOutPushRecord;
    private static CPListDao dbCpListRecord;
    private static CPMediaDao dbCpMediaRecord;
    private static RangingDao dbRangingRecord;
    private static ProjectBeaconDao dbProjectBeacon;
    private static ScanBeaconDao dbScanBeaconRecord;
    private static UserRecordDao dbUserRecord;
    private static CyPhyDeviceLogDao dbDeviceLogRecord;
    private static CyPhyUserLogDao dbUserLogRecord;
    private static CyPhyDragLogDao dbDragLogRecord;
    private static CyPhyPushLogDao dbPushLogRecord;
    private static CyPhyDataLogDao dbDataLogRecord;

    //Database Name
    private static String dbName;

    /**
     * Save the handler of current database
     */
    private static CyPhyDatabaseHandler mCurrentHandler = null;


    /**
     * Support multi thread access of database
     * The AtomicInteger class Integer counter which can update atomically.
     * When the value reaches ZERO, all
     * components need to be closed
     */
    private static AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Base URLs for the log upload. sendLog picks an entry by the index from
     * CyPhy.getCurrentDomain(), which must be 0, 1 or 2 or the array access throws. Only entry 0
     * can be replaced at run time, through setDomainDynamic.
     */
    private static String domainName[] = {
            "https://api.beacon-platform.example/",
            "https://preprod-api.beacon-platform.example/",
            "https://cp-api.partner-platform.example/"};
    /**
     * Overrides entry 0 of domainName for every handler, since the array is static. An appId that
     * is null or differs from the fixed literal leaves it unchanged and raises no error. The new
     * value is used as a prefix for "mi/log", so it needs its own trailing slash.
     */
    public static void setDomainDynamic(String appId, String domain) {
        if (appId!=null&&appId.equals("a@12345678")) {
            domainName[0] = domain;
        }
    }

    /**
     * Constructor for DatabaseHandler
     */
    public CyPhyDatabaseHandler(){
        // Each construction replaces the handler that getInstance returns. The object holds no
        // state, so replacing it does not affect an open connection.
        mCurrentHandler = this;
    }
    /**
     * Close database when all data have been accessed
     */
    public static synchronized void close() {
        // Counts down one open, and only the call that brings the counter to zero closes the
        // database and the helper. While dbOpen is still null, before any open, the counter is
        // left untouched. Example: init, nested init, close, close; the first close leaves 1 and
        // keeps the connection, and the second reaches 0 and closes it.
        if(dbOpen!=null&&mOpenCounter.decrementAndGet() == 0) {
            // Closing database and connection when all code have been processed.
            if(db != null) {
                // releaseMemory asks SQLite to free memory it does not need, process-wide, before
                // this database is closed.
                SQLiteDatabase.releaseMemory();
                db.close();
            }
                // The helper is closed as well, so the next initDbConnection builds a new helper,
                // database, session and DAOs; it does so because the counter starts again at 1.
                dbOpen.close();
        }
    }
    /**
     * Get instance of current database handler
     * @return instance of database handler
     */
    public static synchronized CyPhyDatabaseHandler getInstance(){
        // Returns the last handler built, or creates one on first use, which registers itself
        // through the constructor. Being static synchronized, two first calls cannot run at the
        // same time.
        if(mCurrentHandler!=null)
            return mCurrentHandler;
        else
            return new CyPhyDatabaseHandler();
    }


    /**
     * Init the database object and related tables on the first open request
     * @param context Context of current application
     */
    public static synchronized void initDbConnection(Context context) {
        // Only the first open request creates the connection
        if  (mOpenCounter.incrementAndGet() == 1) {
        // Every call raises the counter, but only the 0 to 1 step builds the connection, so each
        // call must be paired with exactly one close. The file is named after the host package, so
        // package com.app.demo gives cyphy.com.app.demo.db and apps sharing the SDK keep separate
        // databases.
        dbName = "cyphy."+context.getPackageName()+".db";
        String folderPath;

        // Below API 21 getNoBackupFilesDir does not exist, so the regular files directory is used.
        // From API 21 on, the no-backup directory keeps the database out of automatic backups.
        // Both branches put it in a com.pelvinor.sdk subfolder, created when absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            folderPath = context.getFilesDir().getAbsolutePath();
            File f = new File(folderPath, "com.pelvinor.sdk");
            if (!f.exists()) {
                f.mkdirs();
            }
            folderPath = f.getAbsolutePath();
        }else{
            folderPath = context.getNoBackupFilesDir().getAbsolutePath();
            File f = new File(folderPath, "com.pelvinor.sdk");
            if (!f.exists()) {
                f.mkdirs();
            }
            folderPath = f.getAbsolutePath();
        }

		// The helper gets an absolute path instead of a bare name, so the database lives in the
		// folder chosen above rather than in the default databases directory.
		dbOpen = new DaoMaster.DevOpenHelper(context, folderPath + "/" + dbName, null);
        // The session and every DAO below are built from this one writable database, so they all
        // share a single connection.
        db = dbOpen.getWritableDatabase();
        dbMaster = new DaoMaster(db);
        dbSession = dbMaster.newSession();
        dbMediaPushRecord = dbSession.getMediaPushRecordDao();
        dbEventPushRecord = dbSession.getEventPushRecordDao();
        dbBeaconPushRecord = dbSession.getBeaconPushRecordDao();
        dbBeaconPopupRecord = dbSession.getBeaconPopupRecordDao();
        dbUserRecord = dbSession.getUserRecordDao();
        dbOutPushRecord = dbSession.getOutPushRecordDao();
        dbOutMediaRecord = dbSession.getCyPhyOutMediaDao();
        dbRangingRecord = dbSession.getRangingDao();
        dbDeviceLogRecord = dbSession.getCyPhyDeviceLogDao();
        dbUserLogRecord = dbSession.getCyPhyUserLogDao();
        dbDragLogRecord = dbSession.getCyPhyDragLogDao();
        dbPushLogRecord = dbSession.getCyPhyPushLogDao();
        dbDataLogRecord = dbSession.getCyPhyDataLogDao();
        dbCpListRecord = dbSession.getCPListDao();
        dbCpMediaRecord = dbSession.getCPMediaDao();
        dbProjectBeacon = dbSession.getProjectBeaconDao();
        dbScanBeaconRecord = dbSession.getScanBeaconDao();
        }
    }

    /**
     * Generate new id of out push record which is distinct with existing record
     * @param context Context of current application
     * @return Id
     */
    private Integer generateNotifId(Context context,String appid) throws IOException{
        // Loads the out-push rows of every package, not only this one, because the new id must
        // differ from each stored notify id. getAllOutPushRecord opens and closes its own nested
        // connection.
        List<OutPushRecord> list = getAllOutPushRecord(appid,context);

        int notifId = new Random().nextInt();
        boolean pass = false;
        // Draws random ints until one is non-zero and matches no stored notify id; the value drawn
        // before the loop is always replaced. Example: with stored ids {5, 9}, a draw of 9 sets
        // pass and retries, a draw of 0 retries, and a draw of 7 is returned.
        do
        {
            pass = false;
            notifId = new Random().nextInt();
            for (OutPushRecord record : list) {
                if(record!=null&&record.getNotifyId()==notifId) {
                    pass = true;
                    break;
                }
            }
        }while(pass||notifId==0);
        return notifId;
    }

    /**
     * Wipes every table for every package. It does not call initDbConnection, so the DAO fields
     * must already be set by an earlier open. The session cache is cleared first so no cached
     * entity outlives the deletes. Any appId other than the fixed literal throws before anything
     * is touched.
     */
    public synchronized void clearAll(String appid,Context context) throws Exception{
        if(appid.equals("a@12345678")) {
            dbSession.clear();
            dbMediaPushRecord.deleteAll();
            dbEventPushRecord.deleteAll();
            dbBeaconPushRecord.deleteAll();
            dbBeaconPopupRecord.deleteAll();
            dbUserRecord.deleteAll();
            dbOutPushRecord.deleteAll();
            dbDeviceLogRecord.deleteAll();
            dbOutMediaRecord.deleteAll();
            dbRangingRecord.deleteAll();
            dbUserLogRecord.deleteAll();
            dbDragLogRecord.deleteAll();
            dbPushLogRecord.deleteAll();
            dbDataLogRecord.deleteAll();
            dbCpListRecord.deleteAll();
            dbCpMediaRecord.deleteAll();
            dbProjectBeacon.deleteAll();
            dbScanBeaconRecord.deleteAll();
        }else{
            throw new Exception("You have no permission to access this");
        }
    }
    /**
     * Returns every scanned beacon, newest LastUpdateTime first, with no package filter.
     */
    public synchronized List<ScanBeacon> getScanBeaconId(Context context){
        initDbConnection(context);
        List<ScanBeacon> list = dbScanBeaconRecord.queryBuilder().orderDesc(ScanBeaconDao.Properties.LastUpdateTime).list();
        close();
        return list;
    }
    public synchronized void removeScanBeaconInBatteryLevel(Context context,int batteryLevel){
        // Levels outside 1 to 4 do nothing and do not open the database. Each level deletes the
        // scanned beacons whose battery value falls in its band.
        if(batteryLevel>=1&&batteryLevel<=4) {
            initDbConnection(context);
            // 1 = 75% - 100%
            // 2 = 50% - 74%
            // 3 = 25% - 49%
            // 4 = 0% - 24%
            List<ScanBeacon> list = null;
            if (batteryLevel==1) {
                // between is inclusive at both ends, so readings of 75 and 100 both match level 1.
                list = dbScanBeaconRecord.queryBuilder().where(ScanBeaconDao.Properties.Battery.between("75", "100")).listLazy();
            }else if(batteryLevel==2){
                list = dbScanBeaconRecord.queryBuilder().where(ScanBeaconDao.Properties.Battery.between("50", "74")).listLazy();
            }else if(batteryLevel==3){
                list = dbScanBeaconRecord.queryBuilder().where(ScanBeaconDao.Properties.Battery.between("25", "49")).listLazy();
            }else if(batteryLevel==4){
                // Level 4 also matches values at or below 0 and at or above 100, so one call
                // removes the low band together with readings out of range. A reading of exactly
                // 100 matches both level 1 and level 4.
                list = dbScanBeaconRecord.queryBuilder().whereOr(ScanBeaconDao.Properties.Battery.between("0", "24"),ScanBeaconDao.Properties.Battery.le("0"),ScanBeaconDao.Properties.Battery.ge("100")).listLazy();
            }
            if(list!=null){
                // The rows are deleted in one transaction. list stays null only when no branch
                // ran, which the range check above already rules out.
                dbScanBeaconRecord.deleteInTx(list);
            }
            close();
        }
    }
    /**
     * Finds the stored rows whose beacon id equals any id in the given list, in no stated order.
     * An empty list returns an empty list without running a query.
     */
    public synchronized List<ScanBeacon> checkBatchBeaconId(Context context,List<ScanBeacon>list) {
        initDbConnection(context);
        List<ScanBeacon> scanBeacons = new ArrayList<ScanBeacon>();
        QueryBuilder<ScanBeacon> qBuilder = dbScanBeaconRecord.queryBuilder();
        if(list.size()<=0) {
            close();
            return scanBeacons;
        }else if (list.size() == 1){
            qBuilder.where(ScanBeaconDao.Properties.BeaconId.eq(list.get(0).getBeaconId()));
        }else if(list.size() == 2){
            qBuilder.whereOr(ScanBeaconDao.Properties.BeaconId.eq(list.get(0).getBeaconId()),ScanBeaconDao.Properties.BeaconId.eq(list.get(1).getBeaconId()));
        }else if(list.size() > 2){
            // greenDAO's whereOr takes two conditions plus a varargs array, so the first two ids
            // go in as fixed arguments and the rest fill the array. Example: five beacons make an
            // array of 3 holding the ids at positions 2, 3 and 4.
            WhereCondition[] conditions = new WhereCondition[list.size()-2];
            for (int i = 2; i < list.size(); i++) {
                conditions[i-2]= ScanBeaconDao.Properties.BeaconId.eq(list.get(i).getBeaconId());
            }
            qBuilder.whereOr(ScanBeaconDao.Properties.BeaconId.eq(list.get(0).getBeaconId()),ScanBeaconDao.Properties.BeaconId.eq(list.get(1).getBeaconId()),conditions);
        }
        scanBeacons = qBuilder.list();
        close();
        return scanBeacons;
    }
    /**
     * Splits the incoming beacons into new rows and known rows. It matches them to stored rows
     * through ScanBeacon.equals, by way of contains and indexOf. Null or empty input does nothing.
     * checkBatchBeaconId opens its own nested connection inside this one.
     */
    public synchronized void insertBatchBeaconId(Context context,List<ScanBeacon>list,long interval) {
        if (list!=null&&list.size()>0) {
            initDbConnection(context);
            List<ScanBeacon> dbList = checkBatchBeaconId(context,list);
            List<ScanBeacon> updatedBeacon = new ArrayList<ScanBeacon>();
            List<ScanBeacon> newBeacon = new ArrayList<ScanBeacon>();
            for (ScanBeacon beacon : list) {
                if (dbList.contains(beacon)) {
                    ScanBeacon dbScanBeacon = dbList.get(dbList.indexOf(beacon));
                    // The fresh battery value is copied onto every known row, but it reaches the
                    // database only when that row is also queued for update below.
                    dbScanBeacon.setBattery(beacon.getBattery());
                    // A known row is written back only once interval milliseconds have passed
                    // since its LastUpdateTime. Example: with LastUpdateTime 10,000 and interval
                    // 5,000, the row is skipped at 14,000 and updated at 15,000.
                    if (System.currentTimeMillis() >= dbScanBeacon.getLastUpdateTime() + interval) {
                        //To update the existing record
                        updatedBeacon.add(dbScanBeacon);
                    }
                } else {
                    //new record
                    newBeacon.add(beacon);
                }
            }
            // Inserts and updates run as two separate transactions, inserts first.
            if(newBeacon.size()>0) {
                dbScanBeaconRecord.insertInTx(newBeacon);
            }
            if(updatedBeacon.size()>0){
                dbScanBeaconRecord.updateInTx(updatedBeacon);
            }
            close();
        }
    }
    /**
     * Deletes the current package's media push rows one key at a time, so each deletion is its own
     * statement; the newest-first ordering does not change what is removed.
     */
    public synchronized void deleteAllBeaconPushRecord(Context context) throws IOException{
        initDbConnection(context);
        List<MediaPushRecord> list = dbMediaPushRecord.queryBuilder()
                .orderDesc(MediaPushRecordDao.Properties.LastPushTime).where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                .build().forCurrentThread().listLazy();
        for(MediaPushRecord r:list){
            dbMediaPushRecord.deleteByKey(r.getId());
        }
        close();
    }
    /**
     * Reads the beacon list of the first out-push row for this package and splits it on commas; no
     * row, a null list or an empty string gives an empty set. Example: "b1,b2,b1" gives {b1, b2}.
     * Spaces are kept, so "b1, b2" yields "b1" and " b2".
     */
    public Set<String> getProjectBeacon(Context context){
        Set<String> set = new HashSet<String>();
        initDbConnection(context);
        if (dbOutPushRecord != null) {
            List<OutPushRecord> list = dbOutPushRecord.queryBuilder()
                    .where(OutPushRecordDao.Properties.PackageName.eq(context.getPackageName())).listLazy();
            if (list != null && list.size() > 0) {
                if(list.get(0).getBeaconList()!=null&&list.get(0).getBeaconList().length()>0) {
                    OutPushRecord r = list.get(0);
                    set.addAll(Arrays.asList(r.getBeaconList().split(",")));
                }
            }
        }
        close();
        return set;
    }
    /**
     * Returns the project beacons of the current package, newest LastUpdateTime first. When the
     * DAO is unset, the initial empty list is returned instead.
     */
    public List<ProjectBeacon> getAllProjectBeaconDetail(Context context){
        List<ProjectBeacon> set = new ArrayList<ProjectBeacon>();
        initDbConnection(context);
        if (dbProjectBeacon != null) {
            List<ProjectBeacon> list = dbProjectBeacon.queryBuilder()
                    .orderDesc(ProjectBeaconDao.Properties.LastUpdateTime).where(ProjectBeaconDao.Properties.PackageName.eq(context.getPackageName())).listLazy();
            set = list;
        }
        close();
        return set;
    }
    /**
     * Loads all project beacons of the current package and keeps those whose beacon id is in
     * beaconSet, keyed by that id. When two rows share an id, the later one in query order
     * replaces the earlier in the map. Matching is exact, so letter case must agree.
     */
    public HashMap<String, ProjectBeacon> getSpecificProjectBeaconDetail(Context context,Set<String> beaconSet){
        HashMap<String,ProjectBeacon> set = new HashMap<String,ProjectBeacon>();
        initDbConnection(context);
        if (dbProjectBeacon != null) {
            List<ProjectBeacon> list = dbProjectBeacon.queryBuilder()
                    .where(ProjectBeaconDao.Properties.PackageName.eq(context.getPackageName())).listLazy();
            for(ProjectBeacon p:list){
                if(beaconSet.contains(p.getBeaconId())){
                    set.put(p.getBeaconId(),p);
                }
            }
        }
        close();
        return set;
    }
    /**
     * Deletes project beacons by primary key in one transaction; a key with no row deletes
     * nothing. Any appId other than the fixed literal throws an IOException before the database is
     * opened.
     */
    public void removeSpecificProjectBeaconDetail(String appid,Context context,Set<Long> id) throws IOException{
        if(appid.equals("a@12345678")) {
            initDbConnection(context);
            if (dbProjectBeacon != null) {
                dbProjectBeacon.deleteByKeyInTx(id);
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Rows without an id are inserted and rows with one are updated, each group in its own
     * transaction. The groups are HashSets, so two entries that are equal under
     * ProjectBeacon.equals are written once.
     */
    public void saveSpecificProjectBeaconDetail(String appid,Context context,Collection<ProjectBeacon>beacons) throws IOException{
        if(appid.equals("a@12345678")) {
            initDbConnection(context);
            if (dbProjectBeacon != null) {
                Set<ProjectBeacon> updateBeaconList = new HashSet<ProjectBeacon>();
                Set<ProjectBeacon> insertBeaconList = new HashSet<ProjectBeacon>();
                for (ProjectBeacon pBeacon : beacons) {
                    if (pBeacon.getId() == null){
                        insertBeaconList.add(pBeacon);
                    }else{
                        updateBeaconList.add(pBeacon);
                    }
                }
                if (insertBeaconList.size()>0){
                    dbProjectBeacon.insertInTx(insertBeaconList);
                }
                if (updateBeaconList.size()>0){
                    dbProjectBeacon.updateInTx(updateBeaconList);
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    //Delete one CyPhy Push Log record with the same data, only call when the api return OK
    private synchronized void deleteCyPhyPushLogRecord(Context context,Long pushLogKey) throws IOException{
        // Each log delete opens a nested connection. sendLog calls these while its own connection
        // is still open, so the counter does not reach zero between deletes.
        initDbConnection(context);
        dbPushLogRecord.deleteByKey(pushLogKey);
        close();
    }

    //Delete one CyPhy Drag Log record with the same data, only call when the api return OK
    private synchronized void deleteCyPhyDragLogRecord(Context context,Long dragLogKey) throws IOException {
        initDbConnection(context);
        dbDragLogRecord.deleteByKey(dragLogKey);
        close();
    }
    /**
     * Removes one data-log row by key; sendLog uses it for each detail entry it has just sent.
     */
    private synchronized void deleteCyPhyDataLogRecord(Context context,Long dataLogKey) throws IOException {
        initDbConnection(context);
        dbDataLogRecord.deleteByKey(dataLogKey);
        close();
    }
    /**
     *
     * Delete one row of specific Beacon Push Record
     * @param context Context of current application
     * @param key Key of one record
     */
    public synchronized void deleteBeaconPushRecord(Context context,Long key) throws IOException{
        // Deletes from the media push table. A null key closes the connection before throwing, so
        // the open count stays balanced.
        initDbConnection(context);
        if(key!=null) {
            if (dbMediaPushRecord != null) {
                dbMediaPushRecord.deleteByKey(key);
            }
        }else{
            close();
            throw new NullPointerException("Data passed is Null");
        }
        close();
    }
    /**
     *
     * Delete one row of specific Beacon Popup Record
     * @param context Context of current application
     * @param key Key of one record
     */
    public synchronized void deleteBeaconPopupRecord(Context context,Long key) throws IOException{
        // A null key releases the connection before throwing, so the open count stays balanced. A
        // key with no row deletes nothing.
        initDbConnection(context);
        if(key!=null) {
            if (dbBeaconPopupRecord != null) {
                dbBeaconPopupRecord.deleteByKey(key);
            }
        }else{
            close();
            throw new NullPointerException("Data passed is Null");
        }
        close();
    }
    /**
     * Delete Out Media Push records
     * @param context Context of current application
     * @param outMediaRecord Out Media Push records
     * @throws IOException
     */
    private synchronized void deleteAllOutMediaPushRecord(Context context,CyPhyOutMedia... outMediaRecord) throws IOException{
        // Deletes the given out-media rows in one transaction; getAllOutMediaPushRecord uses it to
        // remove every row it has just read.
        initDbConnection(context);
        dbOutMediaRecord.deleteInTx(outMediaRecord);
        close();
    }
    /**
     * Delete one row of specific Beacon Push Record with specific event id
     * @param context Context of current application
     * @param eventIdKey Target event id
     * @throws IOException
     */
    public synchronized void deleteBeaconPushRecordByEventId(Context context,String eventIdKey) throws IOException{
        // Collects the current package's media push rows for the event through a nested query,
        // then deletes them one key at a time. A null event id closes the connection and throws a
        // NullPointerException, even though the method declares IOException.
        initDbConnection(context);
        if(eventIdKey!=null) {

            List<MediaPushRecord> records = getAllBeaconPushRecordWithEventId(context,eventIdKey);
            for (MediaPushRecord r : records) {
                if (dbMediaPushRecord != null) {
                    dbMediaPushRecord.deleteByKey(r.getId());
                }
            }
        }else{
            close();
            throw new NullPointerException("Data passed is Null");
        }
        close();
    }

    /**
     * Finds the user row whose PackageName equals projectName and returns the project id of the
     * first match. A null projectName, an unset DAO or no match all give null, and the connection
     * is closed on each of these paths. Callers pass the host package name, so this maps the app
     * to its stored project.
     */
    public synchronized String getProjectIdByName(String appid,Context context,String projectName) throws IOException {
        if(appid.equals("a@12345678")) {
            initDbConnection(context);
            if(projectName==null) {
                close();
                return null;
            }
            if (dbUserRecord != null) {
                List<UserRecord> records = dbUserRecord.queryBuilder()
                        .where(UserRecordDao.Properties.PackageName.eq(projectName)).listLazy();
                close();
                if (records != null && records.size() > 0) {
                    return records.get(0).getProjectId();
                } else {
                    return null;
                }
            }else{
                close();
                return null;
            }
        }else{
                throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Get all records in Beacon Push Record
     * @param context Context of current application
     * @return All records in table
     */
    public synchronized List<MediaPushRecord> getAllBeaconPushRecord(Context context) throws IOException{
        // Returns the current package's media push rows newest first. The query already orders by
        // LastPushTime and the in-memory sort repeats that order; Collections.sort is stable, so
        // rows with equal times keep their query order.
        initDbConnection(context);
        if (dbMediaPushRecord != null) {
            List<MediaPushRecord>  records = dbMediaPushRecord.queryBuilder().orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                    .where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName())).build().list();

            Collections.sort(records, new Comparator<MediaPushRecord>() {
                @Override
                public int compare(MediaPushRecord lhs, MediaPushRecord rhs) {

                    // A larger LastPushTime sorts first, which gives descending order.
                    if(lhs.getLastPushTime()>rhs.getLastPushTime()){
                        return -1;
                    }else if(lhs.getLastPushTime()<rhs.getLastPushTime()){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });
            close();
            return records;
        }else{
            close();
            return null;
        }
    }
    /**
     * Get all records in Beacon Push Record with specific event id
     * @param context Context of current application
     * @param eventId Target event id
     * @return All records in table with specific event id
     * @throws IOException
     */
    public synchronized List<MediaPushRecord> getAllBeaconPushRecordWithEventId(Context context,String eventId) throws IOException{
        // Works like getAllBeaconPushRecord but narrowed to one event id;
        // deleteBeaconPushRecordByEventId relies on it to find the rows to remove.
        initDbConnection(context);
        if (dbMediaPushRecord != null) {
            List<MediaPushRecord>  records = dbMediaPushRecord.queryBuilder().orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                    .where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName())
                            ,MediaPushRecordDao.Properties.EventId.eq(eventId)).build().list();
            Collections.sort(records, new Comparator<MediaPushRecord>() {
                @Override
                public int compare(MediaPushRecord lhs, MediaPushRecord rhs) {

                    if(lhs.getLastPushTime()>rhs.getLastPushTime()){
                        return -1;
                    }else if(lhs.getLastPushTime()<rhs.getLastPushTime()){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });
            close();
            return records;
        }else{
            close();
            return null;
        }
    }
    /**
     * Filters the current package's media push rows in two stages: a coarse SQL LIKE on the stored
     * JSON text, then an exact check on each parsed field. Null or empty filters are ignored, and
     * a null afterTimestamp means no time limit.
     */
    public synchronized List<MediaPushRecord> getSpecificBeaconPushRecord(Context context,String keyword,String tag,String from,Long afterTimestamp) throws IOException{
        initDbConnection(context);
        if (dbOutPushRecord != null) {
            // The LIKE pattern joins the filters in the order from, keyword, tag, each followed by
            // %. Example: from "hk", keyword "sale" and no tag give "%hk%sale%", so a row passes
            // only if "hk" appears somewhere before "sale" in the JSON text.
            String keyStr = "%";
            if (from!=null&&from.length()>0){
                keyStr+=from+"%";
            }
            if (keyword!=null&&keyword.length()>0){
                keyStr+=keyword+"%";
            }
            if (tag!=null&&tag.length()>0){
                keyStr+=tag+"%";
            }

            // Rows pushed at or after afterTimestamp pass; the fallback of 0 lets every time
            // through.
            List<MediaPushRecord> matches = dbMediaPushRecord.queryBuilder().orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                    .where(MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName())
                            ,MediaPushRecordDao.Properties.DatDetail.like(keyStr),MediaPushRecordDao.Properties.LastPushTime.ge(afterTimestamp==null?0L:afterTimestamp.longValue())).listLazy();
            ArrayList<MediaPushRecord>  records = new ArrayList<>();
            for(MediaPushRecord m:matches){
                try {
                    // Each row's JSON is parsed into CyPhyDat. A row that fails to parse, or whose
                    // mediaContent is null, throws inside the try and is dropped without notice.
                    CyPhyDat dat = new Gson().fromJson(m.getDatDetail(), CyPhyDat.class);
                    // Keep only records matching every given filter
                    if (
                            ((keyword!=null&&keyword.length()>0)&&(dat.mediaContent.mediaDesc==null||dat.mediaContent.mediaDesc.length()<=0||
                                    !dat.mediaContent.mediaDesc.toLowerCase().contains(keyword.toLowerCase())))
                            ||
                            ((tag!=null&&tag.length()>0)&&(dat.mediaContent.mediaTag==null||dat.mediaContent.mediaTag.length()<=0||
                                    !dat.mediaContent.mediaTag.toLowerCase().contains(tag.toLowerCase())))
                            ||
                            ((from!=null&&from.length()>0)&&(dat.mediaContent.mDestination==null||dat.mediaContent.mDestination.length()<=0||
                                    !dat.mediaContent.mDestination.toLowerCase().contains(from.toLowerCase())))
                    ){
                        // Checks each set filter without regard to case: keyword must be in
                        // mediaDesc, tag in mediaTag and from in mDestination. An empty or missing
                        // field fails any filter that is set. Example: keyword "Sale" matches
                        // mediaDesc "Big SALE today".
                        continue;
                    }
                    records.add(m);
                }catch(Exception ignored){}
            }
            // The connection is closed before sorting, since the filtered rows are already held in
            // the new ArrayList.
            close();
            // The in-memory sort gives the result newest first, as in the other media push reads.
            Collections.sort(records, new Comparator<MediaPushRecord>() {
                @Override
                public int compare(MediaPushRecord lhs, MediaPushRecord rhs) {

                    if(lhs.getLastPushTime()>rhs.getLastPushTime()){
                        return -1;
                    }else if(lhs.getLastPushTime()<rhs.getLastPushTime()){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });
            return records;
        }else{
            close();
            return null;
        }
    }
    /**
     * Get all records in Beacon Push Record
     * @param context Context of current application
     * @return All records in table
     */
    public synchronized List<BeaconPushRecord> getAllBeaconRecord(String appId,Context context) throws IOException{
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            // Loads every beacon push row, across all packages, in no stated order. The guard
            // tests the out-push DAO, which initDbConnection sets in the same step as the beacon
            // push DAO.
            if (dbOutPushRecord != null) {
                List<BeaconPushRecord>  records = dbBeaconPushRecord.loadAll();
                close();
                return records;
            } else {
                close();
                return null;
            }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Get all records in Beacon Popup Record
     * @param context Context of current application
     * @return All records in table
     */
    public synchronized List<BeaconPopupRecord> getAllBeaconPopupRecord(String appId, Context context) throws IOException{
        // Loads every popup row across all packages; any appId other than the fixed literal throws
        // before the database is opened.
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (dbBeaconPopupRecord != null) {
                List<BeaconPopupRecord> records = dbBeaconPopupRecord.loadAll();
                close();
                return records;
            } else {
                close();
                return null;
            }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Get all records in Event Push Record
     * @param context Context of current application
     * @return All records in table
     */
    public synchronized List<EventPushRecord> getAllEventRecord(String appId,Context context) throws IOException{
        // Loads every event push row across all packages, in no stated order.
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (dbOutPushRecord != null) {
                List<EventPushRecord> records = dbEventPushRecord.loadAll();
                close();
                return records;
            } else {
                close();
                return null;
            }
        }else{
                throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Get all records in Out Push Record
     * @param context Context of current application
     * @return All records in table
     */
    public synchronized List<OutPushRecord> getAllOutPushRecord(String appId,Context context) throws IOException{
        // Loads every out-push row across all packages; generateNotifId needs this full set to
        // keep notify ids distinct.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        if (dbOutPushRecord != null) {
            List<OutPushRecord> records = dbOutPushRecord.loadAll();
            close();
            return records;
        } else {
            close();
            return null;
        }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Returns the first out-push row whose package name equals packagee, or null. The argument is
     * compared exactly and is not taken from the context.
     */
    public synchronized OutPushRecord getSpecificOutPushRecord(String appId,Context context,String packagee) throws  IOException {
        if(appId.equals("a@12345678")) {
        initDbConnection(context);
        if (dbOutPushRecord != null) {
            List<OutPushRecord> records = dbOutPushRecord.queryBuilder().where(OutPushRecordDao.Properties.PackageName.eq(packagee)).build().listLazy();
            close();
            return (records!=null&&records.size()>0)?records.get(0):null;
        } else {
            close();
            return null;
        }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Reads the current package's out-media rows, oldest day first, since the eight-digit YyyyMMdd
     * text sorts in date order. It deletes them before returning, so each row is handed out by one
     * call only, and a caller that drops the returned list loses those rows.
     */
    public synchronized List<CyPhyOutMedia> getAllOutMediaPushRecord(Context context) throws IOException{
        initDbConnection(context);
        if (dbOutPushRecord != null) {
            List<CyPhyOutMedia> records = dbOutMediaRecord.queryBuilder().orderAsc(CyPhyOutMediaDao.Properties.YyyyMMdd).
                    where(CyPhyOutMediaDao.Properties.PackageName.eq(context.getPackageName())).build().listLazy();
            deleteAllOutMediaPushRecord(context, records.toArray(new CyPhyOutMedia[records.size()]));
            close();
            return records;
        } else {
            close();
            return null;
        }
    }
    public synchronized List<CPList> getAllCPListRecord(Context context) throws IOException{
        initDbConnection(context);
        if (dbOutPushRecord != null) {
            // The lists of the project stored for this package; none without a stored project.
            String projectId = getProjectIdByName("a@12345678", context, context.getPackageName());
            // Rows come oldest LastUpdateTime first. getProjectIdByName opens and closes its own
            // nested connection.
            List<CPList> records = projectId == null ? new ArrayList<CPList>() : dbCpListRecord.queryBuilder().orderAsc(CPListDao.Properties.LastUpdateTime).
                    where(CPListDao.Properties.ProjectId.eq(projectId)).build().listLazy();

            close();
            return records;
        } else {
            close();
            return null;
        }
    }
    /**
     * Get all records in User Record
     * @param context Context of current application
     * @return All records in table
     */
    public synchronized List<UserRecord> getAllUserRecord(String appId,Context context) throws IOException{
        // Loads every user row regardless of package; the log-insert methods take the first of
        // these as the signed-in user.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        if (dbOutPushRecord != null) {
            List<UserRecord> records = dbUserRecord.loadAll();
            close();
            return records;
        } else {
            close();
            return null;
        }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Returns the newest CP list row for the device within the project stored for the current
     * package. It gives null when there is no project or no match. The project id is matched with
     * LIKE, which in SQLite ignores ASCII case and treats % and _ as wildcards; the device is
     * matched exactly.
     */
    public synchronized CPList getSpecificCPListRecord(String appId, Context context, String device) throws IOException{
            if(appId.equals("a@12345678")) {
                initDbConnection(context);
                if (dbCpListRecord != null) {

                    String projectId = getProjectIdByName(appId,context,context.getPackageName());
                    if(projectId==null){
                        return null;
                    }
                    List<CPList> records = dbCpListRecord.queryBuilder().orderDesc(CPListDao.Properties.LastUpdateTime)
                            .where(CPListDao.Properties.Device.eq(device),CPListDao.Properties.ProjectId.like(projectId)).listLazy();

                    close();
                    return (records!=null&&records.size()>0?records.get(0):null);
                } else {
                    close();
                    return null;
                }
            }else{
                throw new IOException("You have no permission to access this");
            }
    }
    /**
     * Does the same lookup with a project id supplied by the caller, instead of one read from the
     * user row.
     */
    public synchronized CPList getSpecificCPListRecord(String appId, Context context,String projectId, String device) throws IOException{
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (dbCpListRecord != null) {
                List<CPList> records = dbCpListRecord.queryBuilder().orderDesc(CPListDao.Properties.LastUpdateTime)
                        .where(CPListDao.Properties.Device.eq(device),CPListDao.Properties.ProjectId.like(projectId)).listLazy();

                close();
                return (records!=null&&records.size()>0?records.get(0):null);
            } else {
                close();
                return null;
            }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Returns the newest CP media row for the data id across all packages, or null.
     */
    public synchronized CPMedia getSpecificCPMediaRecord(String appId, Context context,String datid) throws IOException{
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (dbCpMediaRecord != null) {
                List<CPMedia> records = dbCpMediaRecord.queryBuilder().orderDesc(CPMediaDao.Properties.LastUpdateTime)
                        .where(CPMediaDao.Properties.DatId.eq(datid)).listLazy();
                close();
                return (records!=null&&records.size()>0?records.get(0):null);
            } else {
                close();
                return null;
            }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Loads one media push row by primary key. A null key returns null, and a key with no row
     * makes load return null.
     */
    public synchronized MediaPushRecord getBeaconPushRecordByKey(Context context,Long key) throws IOException{
        initDbConnection(context);
        if (key==null) {
            close();
            return null;
        }
        if(dbMediaPushRecord!=null) {
            MediaPushRecord record = dbMediaPushRecord.load(key);
            close();
            return record;
        }else {
            close();
            return null;
        }
    }

    /**
     * Loads one out-push row by primary key; a null key returns null after closing the connection.
     */
    public synchronized OutPushRecord getOutPushRecordById(String appId,Context context,Long key) throws IOException {
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (key == null) {
                close();
                return null;
            }
            if (dbOutPushRecord != null) {
                OutPushRecord record = dbOutPushRecord.load(key);
                close();
                return record;
            } else {
                close();
                return null;
            }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Loads one user row by primary key; a null key returns null after closing the connection.
     */
    public synchronized UserRecord getUserRecordById(String appId,Context context,Long key) throws IOException {
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (key==null) {
                close();
                return null;
            }
            if(dbUserRecord!=null) {
                UserRecord record = dbUserRecord.load(key);
                close();
                return record;
            }else {
                close();
                return null;
            }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * This overload finds the user by package name instead of by key and returns the first match.
     */
    public synchronized UserRecord getUserRecordById(String appId,Context context,String applicationId) throws IOException {
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (applicationId==null) {
                close();
                return null;
            }
            if(dbUserRecord!=null) {
                List<UserRecord> record = dbUserRecord.queryBuilder().where(UserRecordDao.Properties.PackageName.eq(applicationId))
                        .build().forCurrentThread().listLazy();
                close();
                if (record!=null&&record.size()>0) {
                    return record.get(0);
                }else {
                    return null;
                }
            }else {
                close();
                return null;
            }
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Insert one row and check if new beacon
     * @param context Context of current application
     * @param media Object
     */
    public synchronized void insertBeaconPopupRecord(Context context, CyPhyDat media) throws IOException {
        // Records one popup for the beacon of the given content under the current package. The
        // beacon id is lower-cased here and in isBeaconPopupRecordValid, so both look up the same
        // row.
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        if (dbBeaconPopupRecord != null) {

            List<BeaconPopupRecord> br = dbBeaconPopupRecord.queryBuilder().orderDesc(BeaconPopupRecordDao.Properties.LastPushTime)
                    .where(BeaconPopupRecordDao.Properties.BeaconId.eq(media.physicalContent.bid.toLowerCase())
                            , BeaconPopupRecordDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();

            // An existing row gets its count raised by one, with a null count taken as 0, and its
            // time set to now. A first popup inserts a row with count 0. Example: three popups of
            // one beacon leave count 2.
            if (br!=null&&br.size()>0) {
                BeaconPopupRecord record = br.get(0);
                record.setCount((record.getCount() == null ? 0 : record.getCount()) + 1);
                record.setLastPushTime(new Date().getTime());
                dbBeaconPopupRecord.update(record);
            } else {
                BeaconPopupRecord record = new BeaconPopupRecord();
                record.setBeaconId(media.physicalContent.bid.toLowerCase());
                record.setCount(0);
                record.setLastPushTime(new Date().getTime());
                record.setPackageName(context.getPackageName());
                dbBeaconPopupRecord.insert(record);
            }

        }
        close();
    }

    /**
     * Insert one row and check if new beacon
     * @param context Context of current application
     * @param media Object
     */
    public synchronized void insertBeaconPushRecord(Context context, MediaPushRecord media) throws IOException {
        // Saves one media push and keeps the per-event and per-beacon summaries in step with it;
        // isBeaconPushRecordValid reads those summaries to decide the next push. All three writes
        // use the media record's LastPushTime, not the clock.
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        if (dbMediaPushRecord != null) {
            // A row is identified by image id, event id and package together. A match reuses the
            // stored id, so update overwrites that row.
            Long id = isBeaconPushRecordExist(context,media);

            //To update or insert
            if (id != null &&id != -1) {
                media.setId(id);
                dbMediaPushRecord.update(media);
            } else {
                dbMediaPushRecord.insert(media);
            }

            // One event row per event and package keeps only the latest push time; the
            // breakInterval check in isBeaconPushRecordValid measures from it.
            List<EventPushRecord> er = dbEventPushRecord.queryBuilder().orderDesc(EventPushRecordDao.Properties.LastPushTime)
                    .where(EventPushRecordDao.Properties.EventId.eq(media.getEventId())
                            ,EventPushRecordDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();


            if (er!=null&&er.size()>0) {
                EventPushRecord record = er.get(0);
                record.setLastPushTime(media.getLastPushTime());
                dbEventPushRecord.update(record);
            } else {
                EventPushRecord record = new EventPushRecord();
                record.setEventId(media.getEventId());
                record.setLastPushTime(media.getLastPushTime());
                record.setPackageName(context.getPackageName());
                dbEventPushRecord.insert(record);
            }

            // The beacon row counts pushes: a new row starts at 0 and each later push adds one.
            // isBeaconPushRecordValid resets it to 0 when it sees the last push on another
            // calendar day and a limitPerDay is given.
            List<BeaconPushRecord> br = dbBeaconPushRecord.queryBuilder().orderDesc(BeaconPushRecordDao.Properties.LastPushTime)
                    .where(BeaconPushRecordDao.Properties.BeaconId.eq(media.getBeaconId())
                            , BeaconPushRecordDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();

            if (br!=null&&br.size()>0) {
                BeaconPushRecord record = br.get(0);
                record.setCount((record.getCount() == null ? 0 : record.getCount()) + 1);
                record.setLastPushTime(media.getLastPushTime());
                dbBeaconPushRecord.update(record);
            } else {
                BeaconPushRecord record = new BeaconPushRecord();
                record.setBeaconId(media.getBeaconId());
                record.setCount(0);
                record.setLastPushTime(media.getLastPushTime());
                record.setProjectId(media.getProjectId());
                record.setPackageName(context.getPackageName());
                dbBeaconPushRecord.insert(record);
            }

        }
        close();
    }

    /**
     * Insert one row
     * @param context Context of current application
     * @param outPushRecord Record for out push
     */
    public synchronized void insertOutPushRecord(String appId, Context context, OutPushRecord outPushRecord) throws IOException {
        // Keeps one out-push row per package. An existing row keeps its id and is overwritten with
        // the given record, including whatever notify id that record carries; only a new row gets
        // a fresh notify id from generateNotifId. A null record throws NullPointerException after
        // the connection is closed.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        if(outPushRecord==null){
            close();
            throw new NullPointerException("Data passed is Null");
        }
        if (dbOutPushRecord != null) {
            Long id = isOutPushRecordExist(appId,context);
            //To update or insert
            if (id != null &&id != -1) {
                outPushRecord.setId(id);
                dbOutPushRecord.update(outPushRecord);
            } else {
                outPushRecord.setNotifyId(generateNotifId(context,appId));
                dbOutPushRecord.insert(outPushRecord);
            }
        }
        close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Insert one row
     * @param context Context of current application
     * @param outPushRecord Record for out push
     */
    public synchronized void insertOutMediaPushRecord(String appId, Context context, CyPhyOutMedia outPushRecord) throws IOException {
        // Always inserts and never checks for an existing row, so repeated calls add separate rows
        // until getAllOutMediaPushRecord reads and removes them.
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            if (outPushRecord == null) {
                close();
                throw new NullPointerException("Data passed is Null");
            }
            if (dbOutMediaRecord != null) {
                dbOutMediaRecord.insert(outPushRecord);
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Update the scanning mode of the stored user record
     * @param context Context of current application
     * @param config Current configuration
     */
    public synchronized void updateConfig(String appId, Context context, CyPhyConfig config) throws IOException, PackageManager.NameNotFoundException {
        // Acts only when a user row exists for the current package. It then sets the scanning mode
        // on the first row returned by getAllUserRecord and saves it. config.mBeaconScanningConfig
        // must be set, since its mode is read without a check.
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            if (dbUserRecord != null) {
                Long id = isUserExist(appId,context);
                //To update
                if (id != null && id != -1) {
                    List<UserRecord> temp = getAllUserRecord(appId,context);
                    if(temp!=null&&temp.size()>0) {
                        UserRecord record = temp.get(0);
                        record.setScanningMode(config.mBeaconScanningConfig.getScanningMode().getMode());
                        dbUserRecord.update(record);
                    }
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Insert one row
     * @param context Context of current application
     * @param userRecord Record for user third party
     */
    public synchronized void insertUserRecord(String appId, Context context, UserRecord userRecord) throws IOException, PackageManager.NameNotFoundException {
        // Saves the user row for the current package, updating it when one exists and inserting it
        // otherwise. It then refreshes the single user-log and device-log rows of this package
        // that sendLog uploads.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        if(userRecord==null){
            close();
            throw new IOException("Data passed is Null");
        }
        if (dbUserRecord != null) {
            Long id = isUserExist(appId,context);
            //To update or insert
            if (id != null &&id != -1) {
                userRecord.setId(id);
                dbUserRecord.update(userRecord);
            } else {
                dbUserRecord.insert(userRecord);
            }
        }
        if(dbUserLogRecord!=null){
            CyPhyUserLog userLog = new CyPhyUserLog();

            // The day and the time are both formatted in GMT+8, so the stored day can differ from
            // the device's local day. Example: 09:30 in GMT+8 is stored as HH:mmZ "09:30+0800",
            // and the day as eight digits for year, month and day.
            Date dt = new Date(System.currentTimeMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            SimpleDateFormat hhmmZ = new SimpleDateFormat("HH:mmZ");
            hhmmZ.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            userLog.setYyyyMMdd(sdf.format(dt));
            userLog.setHHmmZ(hhmmZ.format(dt));
            userLog.setUserId(userRecord.getUserId());
            userLog.setPackageName(context.getPackageName());
            insertUserLogRecord(appId,context,userLog);
        }
        if(dbDeviceLogRecord!=null) {

            CyPhyDeviceLog deviceLog = new CyPhyDeviceLog();
            PackageManager pm = context.getPackageManager();
            // getPackageInfo can throw NameNotFoundException, which propagates to the caller; by
            // then the user row and the user log are already saved.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            deviceLog.setDeviceType(Tools.getDeviceType(context));
            deviceLog.setDeviceOS(android.os.Build.VERSION.RELEASE);
            // The app version field joins the package name and the versionName with one space.
            deviceLog.setAppVer(context.getPackageName() + " " + pi.versionName);
            deviceLog.setMacAddr(Tools.getMacAddress(context));
            deviceLog.setPackageName(context.getPackageName());
            // The token field is always stored as an empty string.
            deviceLog.setGcmToken("");
            insertDeviceLogRecord(appId,context,deviceLog);
        }
        close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Keeps one user-log row per package and overwrites it on each call, so sendLog only ever
     * sends the latest one.
     */
    private synchronized void insertUserLogRecord(String appId, Context context, CyPhyUserLog userRecord) throws IOException {
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            if (userRecord == null) {
                close();
                throw new IOException("Data passed is Null");
            }
            if (dbUserLogRecord != null) {
                Long id = isUserLogExist(appId, context);
                //To update or insert
                if (id != null && id != -1) {
                    userRecord.setId(id);
                    dbUserLogRecord.update(userRecord);
                } else {
                    dbUserLogRecord.insert(userRecord);
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Insert one row
     * @param context Context of current application
     * @param media Record for media
     */
    public synchronized void insertDragLogRecord(Context context, CyPhyDat media) throws IOException {
        // Appends one drag entry stamped with the GMT+8 day and time. Unlike the user and device
        // logs, these rows pile up until sendLog deletes them after a successful upload.
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        CyPhyDragLog dragLog = new CyPhyDragLog();

        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        SimpleDateFormat hhmmZ = new SimpleDateFormat("HH:mmZ");
        hhmmZ.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        dragLog.setPackageName(context.getPackageName());
        dragLog.setYyyyMMdd(sdf.format(dt));
        dragLog.setHHmmZ(hhmmZ.format(dt));
        dragLog.setHash(media.mediaContent.mediaHash);
        dragLog.setMediaDeviceId(media.mediaContent.mDevice);
        dragLog.setEventId(media.mediaContent.mediaEventId);

        // The user id comes from the first user row of any package. With no user row nothing is
        // saved, and the call closes the connection and fails with an IOException asking for
        // authentication.
        List<UserRecord> users = getAllUserRecord("a@12345678",context);

        if(users!=null&&users.size()>0) {
            dragLog.setUserId(users.get(0).getUserId());
            dragLog.setDesc(media.mediaContent.mediaDesc);
            dragLog.setType("drag");
            dbDragLogRecord.insert(dragLog);
        }else{
            close();
            throw new IOException("Please authenticate inside the app first");
        }
        close();
    }
    /**
     * Insert one row
     * @param context Context of current application
     * @param media Record for media
     */
    public synchronized void insertDragLogRecord(Context context, DraggedMedia media) throws IOException {
        // Works like the CyPhyDat overload, but reads the hash, device, event id and description
        // directly from the dragged media.
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        CyPhyDragLog dragLog = new CyPhyDragLog();

        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        SimpleDateFormat hhmmZ = new SimpleDateFormat("HH:mmZ");
        hhmmZ.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        dragLog.setPackageName(context.getPackageName());
        dragLog.setYyyyMMdd(sdf.format(dt));
        dragLog.setHHmmZ(hhmmZ.format(dt));
        dragLog.setHash(media.mediaHash);
        dragLog.setMediaDeviceId(media.mDevice);
        dragLog.setEventId(media.mediaEventId);

        List<UserRecord> users = getAllUserRecord("a@12345678",context);

        if(users!=null&&users.size()>0) {
            dragLog.setUserId(users.get(0).getUserId());
            dragLog.setDesc(media.mediaDesc);
            dragLog.setType("drag");
            dbDragLogRecord.insert(dragLog);
        }else{
            close();
            throw new IOException("Please authenticate inside the app first");
        }
        close();
    }
    /**
     * Insert one row
     * @param context Context of current application
     * @param media Record for media
     */
    public synchronized void insertPushLogRecord(Context context, CyPhyDat media) throws IOException {
        // Appends one entry of type "push"; sendLog sends these in its push array. Without any
        // user row nothing is saved and an IOException is thrown.
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        CyPhyPushLog pushLog = new CyPhyPushLog();

        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        SimpleDateFormat hhmmZ = new SimpleDateFormat("HH:mmZ");
        hhmmZ.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        pushLog.setPackageName(context.getPackageName());
        pushLog.setYyyyMMdd(sdf.format(dt));
        pushLog.setHHmmZ(hhmmZ.format(dt));
        pushLog.setHash(media.mediaContent.mediaHash);
        pushLog.setMediaDeviceId(media.mediaContent.mDevice);
        pushLog.setEventId(media.mediaContent.mediaEventId);

        List<UserRecord> users = getAllUserRecord("a@12345678",context);

        if(users!=null&&users.size()>0) {
            pushLog.setUserId(users.get(0).getUserId());
            pushLog.setDesc(media.mediaContent.mediaDesc);
            pushLog.setType("push");
            dbPushLogRecord.insert(pushLog);
        }else{
            close();
            throw new IOException("Please authenticate inside the app first");
        }
        close();
    }
    /**
     * Appends one detail entry with a type chosen by the caller, which sendLog sends unchanged in
     * its detail array.
     */
    public synchronized void insertDataLogRecord(Context context, CyPhyDat media, String type) throws IOException {
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        CyPhyDataLog pushLog = new CyPhyDataLog();

        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        SimpleDateFormat hhmmZ = new SimpleDateFormat("HH:mmZ");
        hhmmZ.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        pushLog.setPackageName(context.getPackageName());
        pushLog.setYyyyMMdd(sdf.format(dt));
        pushLog.setHHmmZ(hhmmZ.format(dt));
        pushLog.setHash(media.mediaContent.mediaHash);
        pushLog.setDeviceId(media.mediaContent.mDevice);
        pushLog.setEventId(media.mediaContent.mediaEventId);

        List<UserRecord> users = getAllUserRecord("a@12345678",context);

        if(users!=null&&users.size()>0) {
            pushLog.setUserId(users.get(0).getUserId());
            pushLog.setDesc(media.mediaContent.mediaDesc);
            pushLog.setType(type);
            dbDataLogRecord.insert(pushLog);
        }else{
            close();
            throw new IOException("Please authenticate inside the app first");
        }
        close();
    }
    /**
     * Insert one row
     * @param context Context of current application
     * @param media Record for media
     */
    public synchronized void insertDataLogRecord(Context context, DraggedMedia media,String type) throws IOException {
        // Works like the CyPhyDat overload, but reads the fields directly from the dragged media.
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        CyPhyDataLog pushLog = new CyPhyDataLog();

        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        SimpleDateFormat hhmmZ = new SimpleDateFormat("HH:mmZ");
        hhmmZ.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        pushLog.setPackageName(context.getPackageName());
        pushLog.setYyyyMMdd(sdf.format(dt));
        pushLog.setHHmmZ(hhmmZ.format(dt));
        pushLog.setHash(media.mediaHash);
        pushLog.setDeviceId(media.mDevice);
        pushLog.setEventId(media.mediaEventId);

        List<UserRecord> users = getAllUserRecord("a@12345678",context);

        if(users!=null&&users.size()>0) {
            pushLog.setUserId(users.get(0).getUserId());
            pushLog.setDesc(media.mediaDesc);
            pushLog.setType(type);
            dbDataLogRecord.insert(pushLog);
        }else{
            close();
            throw new IOException("Please authenticate inside the app first");
        }
        close();
    }
    /**
     * Insert one row
     * @param context Context of current application
     * @param media Record for media
     */
    public synchronized void insertDataLogRecord(Context context, ImageDetailObject media, String type) throws IOException {
        // Works like the other data-log overloads, but reads the hash, device id, event id and
        // description through the image object's getters.
        initDbConnection(context);
        if(media==null){
            close();
            throw new IOException("Data passed is Null");
        }
        CyPhyDataLog pushLog = new CyPhyDataLog();

        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        SimpleDateFormat hhmmZ = new SimpleDateFormat("HH:mmZ");
        hhmmZ.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        pushLog.setPackageName(context.getPackageName());
        pushLog.setYyyyMMdd(sdf.format(dt));
        pushLog.setHHmmZ(hhmmZ.format(dt));
        pushLog.setHash(media.getHash());
        pushLog.setDeviceId(media.getDeviceId());
        pushLog.setEventId(media.getEventId());

        List<UserRecord> users = getAllUserRecord("a@12345678",context);

        if(users!=null&&users.size()>0) {
            pushLog.setUserId(users.get(0).getUserId());
            pushLog.setDesc(media.getDesc());
            pushLog.setType(type);
            dbDataLogRecord.insert(pushLog);
        }else{
            close();
            throw new IOException("Please authenticate inside the app first");
        }
        close();
    }
    /**
     * Keeps one device-log row per package. sendLog needs this row to exist, or it fails before
     * sending anything.
     */
    private synchronized void insertDeviceLogRecord(String appId, Context context, CyPhyDeviceLog deviceRecord) throws IOException {
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            if (deviceRecord == null) {
                close();
                throw new IOException("Data passed is Null");
            }
            if (dbDeviceLogRecord != null) {
                Long id = isDeviceLogExist(appId, context);
                //To update or insert
                if (id != null && id != -1) {
                    deviceRecord.setId(id);
                    dbDeviceLogRecord.update(deviceRecord);
                } else {
                    dbDeviceLogRecord.insert(deviceRecord);
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    public synchronized void insertCPListRecord(String appId, Context context, CPList cList) throws IOException {
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (cList == null) {
                close();
                throw new IOException("Data passed is Null");
            }
            if (dbCpListRecord != null) {
                // Looks for an existing row by the list's device id within the project of the
                // current package.
                Long id = isCPListExist(appId, context,cList.getDevice());
                //To update or insert; -1 (none) and -2 (no project) insert
                if (id != null && id >= 0) {
                    cList.setId(id);
                    dbCpListRecord.update(cList);
                } else {
                    dbCpListRecord.insert(cList);
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Deletes the row for the device given as beaconId within the current package's project. Null
     * or empty input closes the connection and throws.
     */
    public synchronized void deleteCPListRecord(String appId, Context context,String beaconId) throws IOException{
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (beaconId == null||beaconId.length()<=0) {
                close();
                throw new IOException("Data passed is Null");
            }
            if (dbCpListRecord != null) {
                Long id = isCPListExist(appId, context,beaconId);
                //To Delete
                if (id != null && id != -1) {
                    dbCpListRecord.deleteByKey(id);
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Finds the row ids of all the given devices in one query and deletes them in one transaction;
     * a device with no row is skipped.
     */
    public synchronized void deleteCPListRecordInTx(String appId, Context context,String... beaconArray) throws IOException{
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            if (beaconArray == null||beaconArray.length<=0) {
                close();
                throw new IOException("Data passed is Null");
            }
            if (dbCpListRecord != null) {
                List<Long> idArray = isCPListExistInTx(appId, context,beaconArray);
                //To Delete
                if (idArray != null && idArray.size() > 0) {
                    dbCpListRecord.deleteByKeyInTx(idArray.toArray(new Long[idArray.size()]));
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Upserts by data id alone, so there is one row per data id whatever the package.
     */
    public synchronized void insertCPMediaRecord(String appId, Context context, CPMedia cMedia) throws IOException {
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            if (cMedia == null) {
                close();
                throw new IOException("Data passed is Null");
            }
            if (dbCpMediaRecord != null) {
                Long id = isCPMediaExist(appId, context,cMedia.getDatId());
                //To update or insert
                if (id != null && id != -1) {
                    cMedia.setId(id);
                    dbCpMediaRecord.update(cMedia);
                } else {
                    dbCpMediaRecord.insert(cMedia);
                }
            }
            close();
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Find the stored push record with the same image id, event id and package
     * @param context Context of current application
     * @param cyPhyDat Object for push
     * @return Id of the stored record, or -1 if none
     */
    public synchronized Long isBeaconPushRecordExist(Context context, MediaPushRecord cyPhyDat) throws IOException {
        // Only the first row's id is taken, the newest by LastPushTime; any further matches are
        // ignored. A null record returns -1.
        initDbConnection(context);
        Long resultId = -1L;
        if (cyPhyDat == null) {
            close();
            return resultId;
        }
        List<MediaPushRecord> mediaRecords = dbMediaPushRecord.queryBuilder().orderDesc(MediaPushRecordDao.Properties.LastPushTime)
                .where(MediaPushRecordDao.Properties.ImgId.eq(cyPhyDat.getImgId())
                        ,MediaPushRecordDao.Properties.EventId.eq(cyPhyDat.getEventId())
                        ,MediaPushRecordDao.Properties.PackageName.eq(context.getPackageName()))
                .build().forCurrentThread().listLazy();

        close();
        for (MediaPushRecord t:mediaRecords) {
            resultId = t.getId();
            break;
        }
        return resultId;
    }



    /**
     * To check if the beacon popup record is valid according to the repush interval since the last popup
     * @param context Context of current application
     * @param cyPhyDat Object for push
     * @return True - valid, False - Invalid
     */
    public synchronized Boolean isBeaconPopupRecordValid(Context context, CyPhyDat cyPhyDat,String repushInterval) {
        // Content without popups is always valid, and with popups a null interval also gives true.
        // Otherwise the popup is valid once repushInterval seconds have passed since this beacon's
        // last recorded popup, or when no popup is recorded.
        initDbConnection(context);
        if (cyPhyDat==null||cyPhyDat.mediaContent==null||cyPhyDat.mediaContent.mediaPopupArray==null||cyPhyDat.mediaContent.mediaPopupArray.size()<=0){
            close();
            return true;
        }
        boolean result = true;
        if (repushInterval!=null) {
            List<BeaconPopupRecord> beaconRecords = dbBeaconPopupRecord.queryBuilder().orderDesc(BeaconPopupRecordDao.Properties.LastPushTime)
                    .where(BeaconPopupRecordDao.Properties.BeaconId.eq(cyPhyDat.physicalContent.bid.toLowerCase())
                            , BeaconPopupRecordDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();

            if (beaconRecords != null && beaconRecords.size() > 0 && beaconRecords.get(0).getLastPushTime() != null && beaconRecords.get(0).getLastPushTime() != -1) {
                Long currTime = new Date().getTime();
                if(repushInterval!=null) {
                    // repushInterval is in seconds and is turned into milliseconds. Example: a
                    // last popup at 1,000,000 ms with "60" gives 1,060,000, so the result is false
                    // at 1,050,000 and true at 1,060,000. A string that is not a number throws
                    // NumberFormatException.
                    result &= beaconRecords.get(0).getLastPushTime() + Long.parseLong(repushInterval) * 1000 <= currTime;
                }
                Date lastDate = new Date(beaconRecords.get(0).getLastPushTime());
                Date currDate = new Date(currTime);

                // The calendar fields come from the deprecated Date getters, in the device's
                // default time zone. When the last popup fell on another day, the stored count is
                // reset to 0 and saved; this does not change the result.
                if (lastDate.getDate() == currDate.getDate() && lastDate.getYear() == currDate.getYear() && lastDate.getMonth() == currDate.getMonth()) {
                    //Same Date
                    result &= true;
                }else{
                    BeaconPopupRecord b = beaconRecords.get(0);
                    b.setCount(0);
                    dbBeaconPopupRecord.update(b);
                    result &= true;
                }
            }
        }
        close();
        return result;
    }

    /**
     * To check if the beacon push record valid according to whether the event amount exceed the limit per day
     * @param context Context of current application
     * @param cyPhyDat Object for push
     * @throws IOException
     * @return True - valid, False - Invalid
     */
    public synchronized Boolean isBeaconPushRecordValid(Context context, MediaPushRecord cyPhyDat, Long repushInterval, Integer limitPerDay, Long breakInterval) throws IOException {
        // Combines up to three separate checks, each skipped when its parameter is null: time
        // since the event's last push, time since the beacon's last push, and the beacon's count
        // for the day. All times are compared with the candidate's LastPushTime, not the clock. An
        // event or beacon with no stored time passes.
        initDbConnection(context);
        if (cyPhyDat==null){
            close();
            return true;
        }
        boolean result = true;
        if (breakInterval!=null) {
            List<EventPushRecord> eventRecords = dbEventPushRecord.queryBuilder().orderDesc(EventPushRecordDao.Properties.LastPushTime)
                    .where(EventPushRecordDao.Properties.EventId.eq(cyPhyDat.getEventId())
                            , EventPushRecordDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();

            if (eventRecords != null && eventRecords.size() > 0 && eventRecords.get(0).getLastPushTime() != null && eventRecords.get(0).getLastPushTime() != -1) {
                // Example: an event last pushed at 500,000 with breakInterval 60,000 and a
                // candidate at 540,000 gives 560,000 <= 540,000, which is false, so the push is
                // refused.
                result &= eventRecords.get(0).getLastPushTime() + breakInterval <= cyPhyDat.getLastPushTime();
            }
        }
        if (repushInterval!=null||limitPerDay!=null) {
            List<BeaconPushRecord> beaconRecords = dbBeaconPushRecord.queryBuilder().orderDesc(BeaconPushRecordDao.Properties.LastPushTime)
                    .where(BeaconPushRecordDao.Properties.BeaconId.eq(cyPhyDat.getBeaconId())
                            , BeaconPushRecordDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();

            if (beaconRecords != null && beaconRecords.size() > 0 && beaconRecords.get(0).getLastPushTime() != null && beaconRecords.get(0).getLastPushTime() != -1) {
                if(repushInterval!=null) {
                    // Here repushInterval is already in milliseconds, unlike the seconds string of
                    // the popup check.
                    result &= beaconRecords.get(0).getLastPushTime() + repushInterval <= cyPhyDat.getLastPushTime();
                }
                if(limitPerDay!=null) {
                    Date lastDate = new Date(beaconRecords.get(0).getLastPushTime());
                    Date currDate = new Date(cyPhyDat.getLastPushTime());
                    // On the same calendar day in the default time zone, the push passes while the
                    // stored count plus one is at most limitPerDay. Example: count 2 with limit 3
                    // passes, and count 3 fails. On a new day the count is reset to 0 and saved,
                    // and this check passes.
                    if (lastDate.getDate() == currDate.getDate() && lastDate.getYear() == currDate.getYear() && lastDate.getMonth() == currDate.getMonth()) {
                        //Same Date
                        result &= ((beaconRecords.get(0).getCount() == null ? 0 : beaconRecords.get(0).getCount()) + 1 <= limitPerDay);
                    }else{
                        BeaconPushRecord b = beaconRecords.get(0);
                        b.setCount(0);
                        dbBeaconPushRecord.update(b);
                        result &= true;
                    }
                }
            }
        }

        close();
        return result;
    }


    /**
     * Find the out push record of the current application in the db
     * @param appId AppId
     * @param context Context of current application
     * @return Id of the record, or -1 if none
     */
    public synchronized Long isOutPushRecordExist(String appId,Context context) throws IOException {
        // Returns the id of the newest out-push row for the current package, or -1;
        // insertOutPushRecord uses it to keep one row per package.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        Long resultId = -1L;
        if(context.getPackageName()==null) {
            close();
            return resultId;
        }
        List<OutPushRecord> outPushRecords = dbOutPushRecord.queryBuilder().orderDesc(OutPushRecordDao.Properties.LastPushTime)
                .where(OutPushRecordDao.Properties.PackageName.eq(context.getPackageName())
                ).build().forCurrentThread().listLazy();

        close();
        for (OutPushRecord t:outPushRecords) {
            resultId = t.getId();
            break;
        }
        return resultId;
        }else{
            throw new IOException("You have no permission to access this");
        }

    }

    /**
     * Find the out push record of the given package in the db
     * @param appId AppId
     * @param context Context of current application
     * @return Id of the record, or -1 if none
     */
    public synchronized Long isOutPushRecordExist(String appId, Context context,String packageName) throws IOException {
        // Does the same lookup for any package. The packageName argument is matched exactly, while
        // the early -1 return depends on the context's own package name.
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            Long resultId = -1L;
            if(context.getPackageName()==null) {
                close();
                return resultId;
            }
            List<OutPushRecord> outPushRecords = dbOutPushRecord.queryBuilder().orderDesc(OutPushRecordDao.Properties.LastPushTime)
                    .where(OutPushRecordDao.Properties.PackageName.eq(packageName)
                    ).build().forCurrentThread().listLazy();

            close();
            for (OutPushRecord t:outPushRecords) {
                resultId = t.getId();
                break;
            }
            return resultId;
        }else{
            throw new IOException("You have no permission to access this");
        }

    }

    /**
     * Check whether the user record exists in local db
     * @param appId AppId
     * @param context Context of current application
     * @return Id of the record, or -1 if none
     */
    public synchronized Long isUserExist(String appId, Context context) throws IOException {
        // Returns the id of the first user row for the current package, or -1; insertUserRecord
        // and updateConfig use it to choose between update and insert.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        Long resultId = -1L;
        if(context.getPackageName()==null) {
            close();
            return resultId;
        }
        List<UserRecord> users = dbUserRecord.queryBuilder()
                .where(UserRecordDao.Properties.PackageName.eq(context.getPackageName())
                ).build().forCurrentThread().listLazy();

        close();
        for (UserRecord t:users) {
            resultId = t.getId();
            break;
        }
        return resultId;
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Check whether the user log of the current application exists in local db
     * @param appId AppId
     * @param context Context of current application
     * @return Id of the record, or -1 if none
     */
    private synchronized Long isUserLogExist(String appId, Context context) throws IOException {
        // Returns the id of this package's user-log row, or -1; insertUserLogRecord uses it to
        // keep a single row.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        Long resultId = -1L;
        if(context.getPackageName()==null) {
            close();
            return resultId;
        }
        List<CyPhyUserLog> users = dbUserLogRecord.queryBuilder()
                .where(CyPhyUserLogDao.Properties.PackageName.eq(context.getPackageName())
                ).build().forCurrentThread().listLazy();

        close();
        for (CyPhyUserLog t:users) {
            resultId = t.getId();
            break;
        }
        return resultId;
        }else{
            throw new IOException("You have no permission to access this");
        }
    }


    /**
     * Check whether the device info log in local db
     * @param appId AppId
     * @param context Context of current application
     * @return Id of the record, or -1 if none
     */
    private synchronized Long isDeviceLogExist(String appId, Context context) throws IOException {
        // Returns the id of this package's device-log row, or -1; insertDeviceLogRecord uses it to
        // keep a single row.
        if(appId.equals("a@12345678")) {

        initDbConnection(context);
        Long resultId = -1L;
        if(context.getPackageName()==null) {
            close();
            return resultId;
        }
        List<CyPhyDeviceLog> deviceLogs = dbDeviceLogRecord.queryBuilder()
                .where(CyPhyDeviceLogDao.Properties.PackageName.eq(context.getPackageName())
                ).build().forCurrentThread().listLazy();

        close();
        for (CyPhyDeviceLog t:deviceLogs) {
            resultId = t.getId();
            break;
        }
        return resultId;
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Returns the id of the first CP list row for the device within the current package's project.
     * It gives -1 when there is none, or -2 when the package has no stored project. The device id
     * is lower-cased with Locale.US, so the result does not depend on the device's locale rules.
     */
    public synchronized Long isCPListExist(String appId, Context context,String beaconId) throws IOException {
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            Long resultId = -1L;
            if(context.getPackageName()==null) {
                close();
                return resultId;
            }
            String projectId = getProjectIdByName(appId,context,context.getPackageName());
            if(projectId==null){
                return -2L;
            }
            List<CPList> cpLists = dbCpListRecord.queryBuilder()
                    .where(CPListDao.Properties.ProjectId.eq(projectId)
                            ,CPListDao.Properties.Device.eq(beaconId.toLowerCase(Locale.US))
                    ).build().forCurrentThread().listLazy();

            close();
            for (CPList t:cpLists) {
                resultId = t.getId();
                break;
            }
            return resultId;
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    /**
     * Returns the ids of all CP list rows in the current package's project whose device matches
     * any given id. No project, or no ids, gives an empty list.
     */
    public synchronized List<Long> isCPListExistInTx(String appId, Context context,String... beaconId) throws IOException {
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            if(context.getPackageName()==null) {
                close();
                return new ArrayList<>();
            }
            String projectId = getProjectIdByName(appId,context,context.getPackageName());
            if(projectId==null||beaconId.length<=0){
                return new ArrayList<>();
            }
            // Devices are stored in lower case, as isCPListExist looks them up; any of the ids matches.
            Object[] devices = new Object[beaconId.length];
            for(int i=0;i<beaconId.length;i++){
                devices[i] = beaconId[i].toLowerCase(Locale.US);
            }
            // One IN query stands in for a lookup per device; for example, three ids need one
            // statement instead of three.
            List<CPList> cpLists = dbCpListRecord.queryBuilder()
                    .where(CPListDao.Properties.ProjectId.eq(projectId)
                            ,CPListDao.Properties.Device.in(devices)
                    ).build().forCurrentThread().listLazy();

            close();
            List<Long> idSet = new ArrayList<Long>();
            for (CPList t:cpLists) {
                idSet.add(t.getId());
            }
            return idSet;
        }else{
            throw new IOException("You have no permission to access this");
        }
    }


    /**
     * A CP list row is valid only when its stored JSON parses to data whose area1 has a non-empty
     * slideshow. The row is looked up by id alone; the project id only has to exist. The first row
     * with non-empty data decides, and no such row gives false.
     */
    public synchronized boolean isCPListValid(String appId, Context context,Long cpListId) throws IOException {
        if(appId.equals("a@12345678")) {

            initDbConnection(context);
            if(context.getPackageName()==null) {
                close();
                return false;
            }
            String projectId = getProjectIdByName(appId,context,context.getPackageName());
            if(projectId==null){
                return false;
            }

            List<CPList> cpLists = dbCpListRecord.queryBuilder()
                    .where(CPListDao.Properties.Id.eq(cpListId)
                    ).build().forCurrentThread().listLazy();

            close();
            for (CPList t:cpLists) {
                if(t.getData()!=null&&t.getData().length()>0) {
                    if(t.getData().contains("\"area1\":\\{\\}")){
                        return false;
                    }
                    // A JSON syntax error from Gson propagates as an unchecked exception, not as
                    // the declared IOException.
                    NewBeaconData cpData = new Gson().fromJson(t.getData(), NewBeaconData.class);
                    return cpData.area1 != null && cpData.area1.slideshow != null && cpData.area1.slideshow.size() > 0;
                }
            }
            return false;
        }else{
            throw new IOException("You have no permission to access this");
        }
    }

    /**
     * Returns the id of the first CP media row for the data id, or -1; rows are not filtered by
     * package.
     */
    public synchronized Long isCPMediaExist(String appId, Context context,String datId) throws IOException {
        if(appId.equals("a@12345678")) {
            initDbConnection(context);
            Long resultId = -1L;
            if(context.getPackageName()==null) {
                close();
                return resultId;
            }
            List<CPMedia> cpLists = dbCpMediaRecord.queryBuilder()
                    .where(CPMediaDao.Properties.DatId.eq(datId)
                    ).build().forCurrentThread().listLazy();

            close();
            for (CPMedia t:cpLists) {
                resultId = t.getId();
                break;
            }
            return resultId;
        }else{
            throw new IOException("You have no permission to access this");
        }
    }
    private class MILog{
        public class Stat{
            @SerializedName("device")
            public List<String> device = new ArrayList<>();
            @SerializedName("user")
            public List<List<String>> user = new ArrayList<>();
            @SerializedName("drag")
            public List<List<String>> drag = new ArrayList<>();
            @SerializedName("push")
            public List<List<String>> push = new ArrayList<>();
            @SerializedName("detail")
            public List<List<String>> detail = new ArrayList<>();
        }
        @SerializedName("stat")
        public List<Stat> stat = new ArrayList<>();
    }
    /**
     * Uploads the logs of the current package and, on success, deletes the sent drag, push and
     * data rows while keeping the device and user logs. The device log, and then the user log,
     * must exist; otherwise an IOException asks for authentication. Returns true only when the
     * upload is accepted, and every other outcome throws.
     */
    @RequiresPermission("android.permission.INTERNET")
    public synchronized boolean sendLog(Context context) throws IOException {
        initDbConnection(context);
        if(context.getPackageName()==null) {
            close();
            throw new IOException("Fail to identify your application");
        }
        MILog milog = new MILog();
        milog.stat = new ArrayList<>();
        MILog.Stat log = milog.new Stat();
        log.device = new ArrayList<>();
        log.user = new ArrayList<>();
        log.drag = new ArrayList<>();
        log.push = new ArrayList<>();
        log.detail = new ArrayList<>();

        List<CyPhyDeviceLog> deviceRecord = dbDeviceLogRecord.queryBuilder().where(CyPhyDeviceLogDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();
        //Create Device Array
        if (deviceRecord!=null&&deviceRecord.size()>0){
            // The device array holds type, OS release, app version and MAC address, then an empty
            // string in the fifth slot.
            log.device.add(deviceRecord.get(0).getDeviceType());
            log.device.add(deviceRecord.get(0).getDeviceOS());
            log.device.add(deviceRecord.get(0).getAppVer());
            log.device.add(deviceRecord.get(0).getMacAddr());
            log.device.add("");
            List<CyPhyUserLog> userRecord = dbUserLogRecord.queryBuilder().where(CyPhyUserLogDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();
            if (userRecord!=null&&userRecord.size()>0){
                List<String> userEntry = new ArrayList<>();
                // Only the first user-log row is sent; insertUserLogRecord keeps one per package.
                userEntry.add(userRecord.get(0).getYyyyMMdd());
                userEntry.add(userRecord.get(0).getHHmmZ());
                userEntry.add(userRecord.get(0).getUserId());

                log.user.add(userEntry);

                List<CyPhyDragLog> dragRecord = dbDragLogRecord.queryBuilder().where(CyPhyDragLogDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();
                if (dragRecord!=null&&dragRecord.size()>0){
                    for(CyPhyDragLog d:dragRecord){
                        List<String> dragEntry = new ArrayList<>();
                        // Entry order is day, time, hash, media device id, event id, user id,
                        // description and type; push and detail entries use the same order.
                        dragEntry.add(d.getYyyyMMdd());
                        dragEntry.add(d.getHHmmZ());
                        dragEntry.add(d.getHash());
                        dragEntry.add(d.getMediaDeviceId());
                        dragEntry.add(d.getEventId());
                        dragEntry.add(d.getUserId());
                        dragEntry.add(d.getDesc());
                        dragEntry.add(d.getType());

                        log.drag.add(dragEntry);
                    }
                }
                List<CyPhyPushLog> pushRecord = dbPushLogRecord.queryBuilder().where(CyPhyPushLogDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();
                if (pushRecord!=null&&pushRecord.size()>0){
                    for(CyPhyPushLog p:pushRecord){
                        List<String> pushEntry = new ArrayList<>();
                        pushEntry.add(p.getYyyyMMdd());
                        pushEntry.add(p.getHHmmZ());
                        pushEntry.add(p.getHash());
                        pushEntry.add(p.getMediaDeviceId());
                        pushEntry.add(p.getEventId());
                        pushEntry.add(p.getUserId());
                        pushEntry.add(p.getDesc());
                        pushEntry.add(p.getType());

                        log.push.add(pushEntry);
                    }
                }
                List<CyPhyDataLog> dataRecord = dbDataLogRecord.queryBuilder().where(CyPhyDataLogDao.Properties.PackageName.eq(context.getPackageName())).build().forCurrentThread().listLazy();
                if (dataRecord!=null&&dataRecord.size()>0){
                    for(CyPhyDataLog p:dataRecord){
                        List<String> dataEntry = new ArrayList<>();
                        dataEntry.add(p.getYyyyMMdd());
                        dataEntry.add(p.getHHmmZ());
                        dataEntry.add(p.getHash());
                        dataEntry.add(p.getDeviceId());
                        dataEntry.add(p.getEventId());
                        dataEntry.add(p.getUserId());
                        dataEntry.add(p.getDesc());
                        dataEntry.add(p.getType());

                        log.detail.add(dataEntry);
                    }
                }
                milog.stat.add(log);

                // The JSON is built before any network call, from the same row lists whose ids are
                // deleted on success, so only rows that were sent are removed.
                String jsonStr = new Gson().toJson(milog);

                if(Constants.DEBUG) {
                    Log.d(Constants.CYPHY_TAG, "Start send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                }
                CustomHttpURLConnection conn = null;
                try {
                    // The URL is the selected base followed directly by "mi/log".
                    conn = new CustomHttpURLConnection(domainName[CyPhy.getCurrentDomain()] + "mi/log", "POST");
                    
                    conn.addRequestProperty("Content-Type", "application/json");

                    OutputStream os = null;
                    // A failure while writing the body is ignored and the stream is still closed;
                    // the request then goes ahead and its response decides the outcome.
                    try {
                        os = conn.getOutputStream();


                        os.write(jsonStr.getBytes());
                    } catch (IOException ignored) {
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    conn.establish();

                    //Get the response
                    int code = conn.getResponseCode();
                    // A 200 reply must carry a JSON object with "code" and "errMsg"; code "0"
                    // means the upload was accepted.
                    if (code == 200) {
                        //Unwrap response
                        String res = conn.getResponse();
                        JsonObject jObj = new JsonParser().parse(res).getAsJsonObject();
                        String retCode = jObj.get("code").getAsString();
                        String message = jObj.get("errMsg").getAsString();
                        if (retCode.equals("0")) {
                            //Remove all log only when the server response is OK
                            if(Constants.DEBUG) {
                                Log.d(Constants.CYPHY_TAG, "Complete send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                            }
                            if(conn!=null)
                                conn.release();

                            // Rows are deleted one by one by the ids read above, each through a
                            // nested delete helper.
                            if (dragRecord!=null&&dragRecord.size()>0){
                                for(CyPhyDragLog d:dragRecord){
                                    deleteCyPhyDragLogRecord(context,d.getId());
                                }
                            }
                            if (pushRecord!=null&&pushRecord.size()>0){
                                for(CyPhyPushLog p:pushRecord){
                                    deleteCyPhyPushLogRecord(context,p.getId());
                                }
                            }
                            if (dataRecord!=null&&dataRecord.size()>0){
                                for(CyPhyDataLog data:dataRecord){
                                    deleteCyPhyDataLogRecord(context,data.getId());
                                }
                            }
                            // Balances the initDbConnection at the start of this method.
                            close();
                            return true;
                        } else {

                            if(Constants.DEBUG) {
                                Log.d(Constants.CYPHY_TAG, "Complete send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                            }
                            if(conn!=null)
                                conn.release();
                            // Any code other than "0" fails with the server's errMsg and keeps all
                            // logs; the catch below closes the database.
                            throw new IOException(message);
                        }
                    } else if (code == 502 || code == 404) {
                        // 404 and 502 share one message, while any other status reports its code;
                        // both are thrown to the catch below.
                        throw new IOException("404/502 Error");
                    } else {
                        throw new IOException("Server Error Code = " + code);

                    }
                } catch (IOException ex) {

                    // Every IOException in this block, including those thrown just above, releases
                    // the connection, closes the database and is rethrown to the caller.
                    if(conn!=null)
                        conn.release();
                    conn = null;
                    close();
                    if(Constants.DEBUG) {
                        Log.d(Constants.CYPHY_TAG, "Complete send MILog process - " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                    }
                    throw ex;
                }
            }

            // Reached only when no user-log row exists for this package.
            throw new IOException("User Record for your application not found, please ensure you have completed authentication with your app before");
        }
        // Reached only when no device-log row exists for this package.
        throw new IOException("Device Record for your application not found, please ensure you have completed authentication with your app before");
    }


    /**
     * The action codes are held as strings, so they must be compared with equals rather than ==.
     */
    public class Action{
        public static final String ACTION_TELEPHONE = "1";
        public static final String ACTION_LINK = "2";
        public static final String ACTION_MAP = "3";
        public static final String ACTION_INFO = "4";
        public static final String ACTION_OPEN = "5";
    }

}
