/*
 * Holds one DAO per entity for a single greenDAO session over the database that DaoMaster opened.
 * For each entity, the constructor copies the DAO's configuration from the master's map and gives
 * the copy an identity scope of the requested type. It then builds the DAO on that copy and
 * registers the DAO under its entity class, so generic session calls can route an entity to its
 * DAO. The copied configurations are kept in fields only so that clear can reach their identity
 * scopes later. The getters return the DAOs built here, which live as long as this session.
 */
package com.pelvinor.sdk.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * One session over the SDK schema: a DAO per entity, sharing one identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One private copy per DAO, each holding the identity scope made for this session rather than
     * one kept in the master's map.
     */
    private final DaoConfig userRecordDaoConfig;
    private final DaoConfig cPListDaoConfig;
    private final DaoConfig cPMediaDaoConfig;
    private final DaoConfig mediaPushRecordDaoConfig;
    private final DaoConfig scanBeaconDaoConfig;
    private final DaoConfig projectBeaconDaoConfig;
    private final DaoConfig beaconPushRecordDaoConfig;
    private final DaoConfig beaconPopupRecordDaoConfig;
    private final DaoConfig eventPushRecordDaoConfig;
    private final DaoConfig cyPhyDragLogDaoConfig;
    private final DaoConfig cyPhyPushLogDaoConfig;
    private final DaoConfig cyPhyDataLogDaoConfig;
    private final DaoConfig cyPhyUserLogDaoConfig;
    private final DaoConfig cyPhyDeviceLogDaoConfig;
    private final DaoConfig cyPhyOutMediaDaoConfig;
    private final DaoConfig rangingDaoConfig;
    private final DaoConfig outPushRecordDaoConfig;

    /**
     * Built once in the constructor and never replaced, so repeated getter calls hand out the same
     * DAO and the same cache.
     */
    private final UserRecordDao userRecordDao;
    private final CPListDao cPListDao;
    private final CPMediaDao cPMediaDao;
    private final MediaPushRecordDao mediaPushRecordDao;
    private final ScanBeaconDao scanBeaconDao;
    private final ProjectBeaconDao projectBeaconDao;
    private final BeaconPushRecordDao beaconPushRecordDao;
    private final BeaconPopupRecordDao beaconPopupRecordDao;
    private final EventPushRecordDao eventPushRecordDao;
    private final CyPhyDragLogDao cyPhyDragLogDao;
    private final CyPhyPushLogDao cyPhyPushLogDao;
    private final CyPhyDataLogDao cyPhyDataLogDao;
    private final CyPhyUserLogDao cyPhyUserLogDao;
    private final CyPhyDeviceLogDao cyPhyDeviceLogDao;
    private final CyPhyOutMediaDao cyPhyOutMediaDao;
    private final RangingDao rangingDao;
    private final OutPushRecordDao outPushRecordDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The superclass keeps db and the class-to-DAO registry that the registerDao calls below
        // fill.
        super(db);

        // The clone matters: without it, initIdentityScope on the next line would change the
        // master's shared configuration, and every session would then share one cache. A DAO class
        // missing from daoConfigMap makes get return null and this line throw
        // NullPointerException.
        userRecordDaoConfig = daoConfigMap.get(UserRecordDao.class).clone();
        // The type passed to newSession decides here whether this DAO keeps loaded entities by key
        // for the life of the session.
        userRecordDaoConfig.initIdentityScope(type);
        userRecordDao = new UserRecordDao(userRecordDaoConfig, this);
        // Keyed by the entity class, so a session-level call given a UserRecord object finds this
        // DAO. Each of the sixteen blocks below repeats the same four steps, in the same order,
        // for one more entity.
        registerDao(UserRecord.class, userRecordDao);

        cPListDaoConfig = daoConfigMap.get(CPListDao.class).clone();
        cPListDaoConfig.initIdentityScope(type);
        cPListDao = new CPListDao(cPListDaoConfig, this);
        registerDao(CPList.class, cPListDao);

        cPMediaDaoConfig = daoConfigMap.get(CPMediaDao.class).clone();
        cPMediaDaoConfig.initIdentityScope(type);
        cPMediaDao = new CPMediaDao(cPMediaDaoConfig, this);
        registerDao(CPMedia.class, cPMediaDao);

        mediaPushRecordDaoConfig = daoConfigMap.get(MediaPushRecordDao.class).clone();
        mediaPushRecordDaoConfig.initIdentityScope(type);
        mediaPushRecordDao = new MediaPushRecordDao(mediaPushRecordDaoConfig, this);
        registerDao(MediaPushRecord.class, mediaPushRecordDao);

        scanBeaconDaoConfig = daoConfigMap.get(ScanBeaconDao.class).clone();
        scanBeaconDaoConfig.initIdentityScope(type);
        scanBeaconDao = new ScanBeaconDao(scanBeaconDaoConfig, this);
        registerDao(ScanBeacon.class, scanBeaconDao);

        projectBeaconDaoConfig = daoConfigMap.get(ProjectBeaconDao.class).clone();
        projectBeaconDaoConfig.initIdentityScope(type);
        projectBeaconDao = new ProjectBeaconDao(projectBeaconDaoConfig, this);
        registerDao(ProjectBeacon.class, projectBeaconDao);

        beaconPushRecordDaoConfig = daoConfigMap.get(BeaconPushRecordDao.class).clone();
        beaconPushRecordDaoConfig.initIdentityScope(type);
        beaconPushRecordDao = new BeaconPushRecordDao(beaconPushRecordDaoConfig, this);
        registerDao(BeaconPushRecord.class, beaconPushRecordDao);

        beaconPopupRecordDaoConfig = daoConfigMap.get(BeaconPopupRecordDao.class).clone();
        beaconPopupRecordDaoConfig.initIdentityScope(type);
        beaconPopupRecordDao = new BeaconPopupRecordDao(beaconPopupRecordDaoConfig, this);
        registerDao(BeaconPopupRecord.class, beaconPopupRecordDao);

        eventPushRecordDaoConfig = daoConfigMap.get(EventPushRecordDao.class).clone();
        eventPushRecordDaoConfig.initIdentityScope(type);
        eventPushRecordDao = new EventPushRecordDao(eventPushRecordDaoConfig, this);
        registerDao(EventPushRecord.class, eventPushRecordDao);

        cyPhyDragLogDaoConfig = daoConfigMap.get(CyPhyDragLogDao.class).clone();
        cyPhyDragLogDaoConfig.initIdentityScope(type);
        cyPhyDragLogDao = new CyPhyDragLogDao(cyPhyDragLogDaoConfig, this);
        registerDao(CyPhyDragLog.class, cyPhyDragLogDao);

        cyPhyPushLogDaoConfig = daoConfigMap.get(CyPhyPushLogDao.class).clone();
        cyPhyPushLogDaoConfig.initIdentityScope(type);
        cyPhyPushLogDao = new CyPhyPushLogDao(cyPhyPushLogDaoConfig, this);
        registerDao(CyPhyPushLog.class, cyPhyPushLogDao);

        cyPhyDataLogDaoConfig = daoConfigMap.get(CyPhyDataLogDao.class).clone();
        cyPhyDataLogDaoConfig.initIdentityScope(type);
        cyPhyDataLogDao = new CyPhyDataLogDao(cyPhyDataLogDaoConfig, this);
        registerDao(CyPhyDataLog.class, cyPhyDataLogDao);

        cyPhyUserLogDaoConfig = daoConfigMap.get(CyPhyUserLogDao.class).clone();
        cyPhyUserLogDaoConfig.initIdentityScope(type);
        cyPhyUserLogDao = new CyPhyUserLogDao(cyPhyUserLogDaoConfig, this);
        registerDao(CyPhyUserLog.class, cyPhyUserLogDao);

        cyPhyDeviceLogDaoConfig = daoConfigMap.get(CyPhyDeviceLogDao.class).clone();
        cyPhyDeviceLogDaoConfig.initIdentityScope(type);
        cyPhyDeviceLogDao = new CyPhyDeviceLogDao(cyPhyDeviceLogDaoConfig, this);
        registerDao(CyPhyDeviceLog.class, cyPhyDeviceLogDao);

        cyPhyOutMediaDaoConfig = daoConfigMap.get(CyPhyOutMediaDao.class).clone();
        cyPhyOutMediaDaoConfig.initIdentityScope(type);
        cyPhyOutMediaDao = new CyPhyOutMediaDao(cyPhyOutMediaDaoConfig, this);
        registerDao(CyPhyOutMedia.class, cyPhyOutMediaDao);

        rangingDaoConfig = daoConfigMap.get(RangingDao.class).clone();
        rangingDaoConfig.initIdentityScope(type);
        rangingDao = new RangingDao(rangingDaoConfig, this);
        registerDao(Ranging.class, rangingDao);

        // Last of the seventeen blocks. Each block reads only its own map entry, so their order
        // has no effect. An entity added to DaoMaster needs one more block like this, a pair of
        // fields and a getter, or its DAO is never built for sessions.
        outPushRecordDaoConfig = daoConfigMap.get(OutPushRecordDao.class).clone();
        outPushRecordDaoConfig.initIdentityScope(type);
        outPushRecordDao = new OutPushRecordDao(outPushRecordDaoConfig, this);
        registerDao(OutPushRecord.class, outPushRecordDao);
    }

    /** Empties every DAO's identity scope. */
    public void clear() {
        // Drops every cached entity in the seventeen scopes, so the next load of any row reads the
        // database and builds a new object. Objects already handed out keep their values, and rows
        // in the database are untouched.
        userRecordDaoConfig.getIdentityScope().clear();
        cPListDaoConfig.getIdentityScope().clear();
        cPMediaDaoConfig.getIdentityScope().clear();
        mediaPushRecordDaoConfig.getIdentityScope().clear();
        scanBeaconDaoConfig.getIdentityScope().clear();
        projectBeaconDaoConfig.getIdentityScope().clear();
        beaconPushRecordDaoConfig.getIdentityScope().clear();
        beaconPopupRecordDaoConfig.getIdentityScope().clear();
        eventPushRecordDaoConfig.getIdentityScope().clear();
        cyPhyDragLogDaoConfig.getIdentityScope().clear();
        cyPhyPushLogDaoConfig.getIdentityScope().clear();
        cyPhyDataLogDaoConfig.getIdentityScope().clear();
        cyPhyUserLogDaoConfig.getIdentityScope().clear();
        cyPhyDeviceLogDaoConfig.getIdentityScope().clear();
        cyPhyOutMediaDaoConfig.getIdentityScope().clear();
        rangingDaoConfig.getIdentityScope().clear();
        outPushRecordDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the DAO built in the constructor. DAOs from different getters of one session share
     * its database and scope type.
     */
    public UserRecordDao getUserRecordDao() {
        return userRecordDao;
    }

    public CPListDao getCPListDao() {
        return cPListDao;
    }

    public CPMediaDao getCPMediaDao() {
        return cPMediaDao;
    }

    public MediaPushRecordDao getMediaPushRecordDao() {
        return mediaPushRecordDao;
    }

    public ScanBeaconDao getScanBeaconDao() {
        return scanBeaconDao;
    }

    public ProjectBeaconDao getProjectBeaconDao() {
        return projectBeaconDao;
    }

    public BeaconPushRecordDao getBeaconPushRecordDao() {
        return beaconPushRecordDao;
    }

    public BeaconPopupRecordDao getBeaconPopupRecordDao() {
        return beaconPopupRecordDao;
    }

    /**
     * Entities this DAO loads stay cached in eventPushRecordDaoConfig's scope until clear runs.
     */
    public EventPushRecordDao getEventPushRecordDao() {
        return eventPushRecordDao;
    }

    public CyPhyDragLogDao getCyPhyDragLogDao() {
        return cyPhyDragLogDao;
    }

    public CyPhyPushLogDao getCyPhyPushLogDao() {
        return cyPhyPushLogDao;
    }

    public CyPhyDataLogDao getCyPhyDataLogDao() {
        return cyPhyDataLogDao;
    }

    /**
     * Entities this DAO loads stay cached in cyPhyUserLogDaoConfig's scope until clear runs.
     */
    public CyPhyUserLogDao getCyPhyUserLogDao() {
        return cyPhyUserLogDao;
    }

    public CyPhyDeviceLogDao getCyPhyDeviceLogDao() {
        return cyPhyDeviceLogDao;
    }

    public CyPhyOutMediaDao getCyPhyOutMediaDao() {
        return cyPhyOutMediaDao;
    }

    public RangingDao getRangingDao() {
        return rangingDao;
    }

    public OutPushRecordDao getOutPushRecordDao() {
        return outPushRecordDao;
    }

}
