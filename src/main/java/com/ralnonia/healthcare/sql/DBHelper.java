/*
 * Stores and rebuilds sleep reports with greenDAO, one singleton holding a DAO for each of
 * eighteen tables. addSleepReports flattens each in-memory report into a chain of rows. First
 * comes a SleepReport row, then one SleepData row pointing at it, then child rows pointing at the
 * SleepData id. The HR and RR fast and slow lists point at their exception row, and move intervals
 * point at their Moves row. updateSleepReports walks the same chain by lookup and updates or
 * inserts rows, and getSleepReportObjByDay follows it backwards into a domain object. History rows
 * and per-day remarks are kept beside this chain, and getInstance must run first because it is
 * where every DAO is fetched.
 */
package com.ralnonia.healthcare.sql;

import android.content.Context;

import com.ralnonia.healthcare.MApplication;
import com.ralnonia.healthcare.obj.sleep.QuotaScope;
import com.ralnonia.healthcare.obj.sleep.SleepException;
import com.ralnonia.healthcare.obj.sleep.SleepGrade;
import com.ralnonia.healthcare.obj.sleep.StatisticsSleepData;
import com.ralnonia.healthcare.obj.sleep.TimeQuantum;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * sql数据库操作辅助工具
 */
public class DBHelper {

    /**
     * Set only by the first getInstance call; later calls never replace it, even when they pass a
     * different context.
     */
    private static Context mContext = null;

    /**
     * Created lazily by getInstance and then shared by every caller; the private constructor
     * leaves getInstance as the only way to obtain it.
     */
    private static DBHelper instance = null;

    /**
     * Every DAO field stays null until getInstance fills it from the application's DaoSession; all
     * methods below dereference them directly.
     */
    private SleepReportDao sleepReportDao = null;
    private SleepDataDao sleepDataDao = null;
    private GradeDao gradeDao = null;
    private HRExceptionDao hRExceptionDao = null;
    private HRFastListDao hRFastListDao = null;
    private HRSlowListDao hRSlowListDao = null;
    private HRScopeDao hRScopeDao = null;
    private MoveListDao moveListDao = null;
    private MovesDao movesDao = null;
    private RRExceptionDao rRExceptionDao = null;
    private RRFastListDao rRFastListDao = null;
    private RRSlowListDao rRSlowListDao = null;
    private RRScopeDao rRScopeDao = null;
    private SleepEventDao sleepEventDao = null;
    private SleepInfoDao sleepInfoDao = null;
    private SleepTimeScopeDao sleepTimeScopeDao = null;
    private HistoryDao historyDao = null;
    private SleepRemarkDao sleepRemarkDao = null;

    /**
     * Private so that getInstance is the only place an instance is built and its DAO fields are
     * wired.
     */
    private DBHelper() {
    }

    /**
     * The context matters only on the first call, when it is stored and used to fetch the
     * DaoSession; after that every call returns the same instance whatever context it passes.
     */
    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper();
            if (mContext == null)
                mContext = context;
            // All eighteen DAOs are taken from this one session, so every table access in this
            // class goes through the same session.
            DaoSession daoSession = MApplication.getDaoSession(context);
            instance.sleepReportDao = daoSession.getSleepReportDao();
            instance.sleepDataDao = daoSession.getSleepDataDao();
            instance.gradeDao = daoSession.getGradeDao();
            instance.hRExceptionDao = daoSession.getHRExceptionDao();
            instance.hRFastListDao = daoSession.getHRFastListDao();
            instance.hRSlowListDao = daoSession.getHRSlowListDao();
            instance.hRScopeDao = daoSession.getHRScopeDao();
            instance.moveListDao = daoSession.getMoveListDao();
            instance.movesDao = daoSession.getMovesDao();
            instance.rRExceptionDao = daoSession.getRRExceptionDao();
            instance.rRFastListDao = daoSession.getRRFastListDao();
            instance.rRSlowListDao = daoSession.getRRSlowListDao();
            instance.rRScopeDao = daoSession.getRRScopeDao();
            instance.sleepEventDao = daoSession.getSleepEventDao();
            instance.sleepInfoDao = daoSession.getSleepInfoDao();
            instance.sleepTimeScopeDao = daoSession.getSleepTimeScopeDao();
            instance.historyDao = daoSession.getHistoryDao();
            instance.sleepRemarkDao = daoSession.getSleepRemarkDao();
        }
        return instance;
    }

    /**
     * Plain single-row insert; greenDAO assigns the primary key when the entity's id is null.
     */
    public void addSleepData(SleepData sleepData) {
        sleepDataDao.insert(sleepData);
    }

    /**
     * Update is matched on the entity's primary key, so the row must already exist with that id.
     */
    public void updateSleepData(SleepData sleepData) {
        sleepDataDao.update(sleepData);
    }

    public void addGrade(Grade grade) {
        gradeDao.insert(grade);
    }

    public void updateGrade(Grade grade) {
        gradeDao.update(grade);
    }

    public void addHRException(HRException hrException) {
        hRExceptionDao.insert(hrException);
    }

    public void updateHRException(HRException hrException) {
        hRExceptionDao.update(hrException);
    }

    /**
     * Inserts one row per statement rather than in a single transaction as addSleepReports does
     * with insertInTx; an empty list does nothing and a null list throws.
     */
    public void addHRFastList(List<HRFastList> hrFastLists) {
        for (int i = 0; i < hrFastLists.size(); i++) {
            hRFastListDao.insert(hrFastLists.get(i));
        }
    }

    /**
     * Each element is updated by its own primary key; elements are handled in list order and an
     * exception stops the rest.
     */
    public void updateHRFastList(List<HRFastList> hrFastLists) {
        for (int i = 0; i < hrFastLists.size(); i++) {
            hRFastListDao.update(hrFastLists.get(i));
        }
    }

    public void addHRScope(HRScope hrScope) {
        hRScopeDao.insert(hrScope);
    }

    public void updateHRScope(HRScope hrScope) {
        hRScopeDao.update(hrScope);
    }

    /**
     * Same row-by-row pattern as the HR fast list: one insert per element, nothing for an empty
     * list.
     */
    public void addHRSlowList(List<HRSlowList> hrSlowLists) {
        for (int i = 0; i < hrSlowLists.size(); i++) {
            hRSlowListDao.insert(hrSlowLists.get(i));
        }
    }

    public void updateHRSlowList(List<HRSlowList> hrSlowLists) {
        for (int i = 0; i < hrSlowLists.size(); i++) {
            hRSlowListDao.update(hrSlowLists.get(i));
        }
    }

    /**
     * Row-by-row insert of move intervals; the rows must already carry their Moves parent id,
     * since nothing here sets it.
     */
    public void addMoveList(List<MoveList> moveLists) {
        for (int i = 0; i < moveLists.size(); i++) {
            moveListDao.insert(moveLists.get(i));
        }
    }

    public void updateMoveList(List<MoveList> moveLists) {
        for (int i = 0; i < moveLists.size(); i++) {
            moveListDao.update(moveLists.get(i));
        }
    }

    public void addMoves(Moves moves) {
        movesDao.insert(moves);
    }

    public void updateMoves(Moves moves) {
        movesDao.update(moves);
    }

    public void addRRException(RRException rrException) {
        rRExceptionDao.insert(rrException);
    }

    public void updateRRException(RRException rrException) {
        rRExceptionDao.update(rrException);
    }

    /**
     * Row-by-row insert; the RR exception parent id must already be set on each element by the
     * caller.
     */
    public void addRRFastList(List<RRFastList> rrFastLists) {
        for (int i = 0; i < rrFastLists.size(); i++) {
            rRFastListDao.insert(rrFastLists.get(i));
        }
    }

    public void updateRRFastList(List<RRFastList> rrFastLists) {
        for (int i = 0; i < rrFastLists.size(); i++) {
            rRFastListDao.update(rrFastLists.get(i));
        }
    }

    public void addRRScope(RRScope rrScope) {
        rRScopeDao.insert(rrScope);
    }

    public void updateRRScope(RRScope rrScope) {
        rRScopeDao.update(rrScope);
    }

    public void addRRSlowList(List<RRSlowList> rrSlowLists) {
        for (int i = 0; i < rrSlowLists.size(); i++) {
            rRSlowListDao.insert(rrSlowLists.get(i));
        }
    }

    public void updateRRSlowList(List<RRSlowList> rrSlowLists) {
        for (int i = 0; i < rrSlowLists.size(); i++) {
            rRSlowListDao.update(rrSlowLists.get(i));
        }
    }

    /**
     * Each event is inserted separately, so a failure part way leaves the earlier events stored.
     */
    public void addSleepEvents(List<SleepEvent> sleepEventList) {
        for (int i = 0; i < sleepEventList.size(); i++) {
            sleepEventDao.insert(sleepEventList.get(i));
        }
    }

    public void updateSleepEvents(List<SleepEvent> sleepEventList) {
        for (int i = 0; i < sleepEventList.size(); i++) {
            sleepEventDao.update(sleepEventList.get(i));
        }
    }

    /**
     * Row-by-row insert of sleep status intervals, each needing its SleepData id set beforehand.
     */
    public void addSleepInfoList(List<SleepInfo> sleepInfoList) {
        for (int i = 0; i < sleepInfoList.size(); i++) {
            sleepInfoDao.insert(sleepInfoList.get(i));
        }
    }

    public void updateSleepInfoList(List<SleepInfo> sleepInfoList) {
        for (int i = 0; i < sleepInfoList.size(); i++) {
            sleepInfoDao.update(sleepInfoList.get(i));
        }
    }

    /**
     * Row-by-row insert of sleep time ranges; unlike the sibling methods the name is singular but
     * it takes a list.
     */
    public void addSleepTimeScope(List<SleepTimeScope> sleepTimeScopeList) {
        for (int i = 0; i < sleepTimeScopeList.size(); i++) {
            sleepTimeScopeDao.insert(sleepTimeScopeList.get(i));
        }
    }

    public void updateSleepTimeScope(List<SleepTimeScope> sleepTimeScopeList) {
        for (int i = 0; i < sleepTimeScopeList.size(); i++) {
            sleepTimeScopeDao.update(sleepTimeScopeList.get(i));
        }
    }

    /**
     * Returns rows for every account, since no filter is applied.
     */
    public List<SleepData> getAllSleepData() {
        return sleepDataDao.loadAll();
    }

    /**
     * Synchronized on the singleton, so this method and updateSleepReports never run their
     * multi-table writes at the same time through this instance. A null list is ignored. For each
     * report the write order is report, then SleepData, then its children, because each child
     * needs the key returned by its parent's insert.
     */
    public synchronized void addSleepReports(List<com.ralnonia.healthcare.obj.sleep.SleepReport> sleepReportList) {
        // The try wraps the whole loop, so an exception in any report is swallowed and every later
        // report in the list is not processed, while rows already inserted before the failure
        // remain.
        try {
            if (null != sleepReportList) {
                for (int i = 0; i < sleepReportList.size(); i++) {
                    com.ralnonia.healthcare.obj.sleep.SleepReport tempSleepReportObj = sleepReportList.get(i);
                    // A null id lets greenDAO assign the key, and insert returns it as reportId
                    // for the SleepData row.
                    SleepReport newSleepReport = new SleepReport(null, tempSleepReportObj.getStartTime(),
                            tempSleepReportObj.getEndTime(), tempSleepReportObj.getAccount());
                    // A report whose end time and account already exist in the table is skipped
                    // entirely, child rows included. This method therefore never stores the same
                    // (end time, account) twice. A report without statistics (a part of its text
                    // missing) is skipped too, so it never leaves a report row without its data.
                    if (!isHaveData(tempSleepReportObj.getEndTime(), tempSleepReportObj.getAccount())
                            && tempSleepReportObj.getStatisticsSleepData() != null) {
                        // reportId becomes the SleepData row's link back to this report;
                        // getSleepDataByReport later finds the data through it.
                        long reportId = sleepReportDao.insert(newSleepReport);
                        // Reads the same report object again through the list; it is the same
                        // element as tempSleepReportObj.
                        StatisticsSleepData statisticsData = sleepReportList.get(i).getStatisticsSleepData();
                        SleepData sleepData = new SleepData(null, statisticsData.getTotaltime(), statisticsData.getAverageHR(),
                                statisticsData.getAverageRR(), tempSleepReportObj.getAccount(), reportId);
                        // sleepDataId is the foreign key for every child row below. That makes this
                        // insert a prerequisite for all of them.
                        long sleepDataId = sleepDataDao.insert(sleepData);

                        // Each time range becomes one SleepTimeScope row under sleepDataId; the
                        // batch goes in one insertInTx call.
                        List<TimeQuantum> sleepTimeQuantumList = statisticsData.getSleeptimeScope();
                        List<SleepTimeScope> sleepTimeScopeList = new ArrayList<SleepTimeScope>();
                        for (int j = 0; j < sleepTimeQuantumList.size(); j++) {
                            TimeQuantum timeQuantum = sleepTimeQuantumList.get(j);
                            SleepTimeScope sleepTimeScope = new SleepTimeScope(null, timeQuantum.getBegin(),
                                    timeQuantum.getEnd(), sleepDataId);
                            sleepTimeScopeList.add(sleepTimeScope);
                        }
                        // An empty list skips the batch insert entirely, so a report with no time
                        // ranges simply has no SleepTimeScope rows.
                        if (sleepTimeQuantumList.size() > 0) {
                            sleepTimeScopeDao.insertInTx(sleepTimeScopeList);
                        }

                        // Sleep status intervals are copied field by field (status, begin, end)
                        // and inserted as one batch under sleepDataId.
                        List<com.ralnonia.healthcare.obj.sleep.SleepInfo> sleepInfoList = statisticsData.getSleepInfoList();
                        List<SleepInfo> sleepInfoRows = new ArrayList<SleepInfo>();
                        for (int j = 0; j < sleepInfoList.size(); j++) {
                            com.ralnonia.healthcare.obj.sleep.SleepInfo sleepInfoObj = sleepInfoList.get(j);
                            SleepInfo sleepInfoRow = new SleepInfo(null, sleepInfoObj.getStatus(),
                                    sleepInfoObj.getBegin(), sleepInfoObj.getEnd(), sleepDataId);
                            sleepInfoRows.add(sleepInfoRow);
                        }
                        if (sleepInfoRows.size() > 0) {
                            sleepInfoDao.insertInTx(sleepInfoRows);
                        }

                        // Grade, HR scope and RR scope are single rows per SleepData. If any of
                        // these objects is null, the getter call throws, the outer catch swallows
                        // it and the loop ends with the report and SleepData rows already stored.
                        com.ralnonia.healthcare.obj.sleep.Grade gradeObj = statisticsData.getGrade();
                        Grade gradeRow = new Grade(null, gradeObj.getSleep(), gradeObj.getHr(), gradeObj.getRr(), sleepDataId);
                        this.gradeDao.insert(gradeRow);

                        QuotaScope hrScope = statisticsData.getHRScope();
                        // QuotaScope's MAX and MIN map to the row's max and min in that order;
                        // getSleepReportObjByDay reads them back in the same order.
                        HRScope hrScopeRow = new HRScope(null, hrScope.getMAX(), hrScope.getMIN(), sleepDataId);
                        hRScopeDao.insert(hrScopeRow);

                        QuotaScope rrScope = statisticsData.getRRScope();
                        RRScope rrScopeRow = new RRScope(null, rrScope.getMAX(), rrScope.getMIN(), sleepDataId);
                        rRScopeDao.insert(rrScopeRow);

                        SleepException hrException = statisticsData.getHRException();
                        HRException hrExceptionRow = new HRException(null, hrException.getLongestFast(), hrException.getLongestSlow(), sleepDataId);
                        // The returned key, hrEceptionId, is the parent for both the HR fast and
                        // HR slow interval rows below, so this insert must come before them.
                        long hrEceptionId = hRExceptionDao.insert(hrExceptionRow);

                        // Fast intervals are stored against the HR exception row, not against
                        // sleepDataId, which is why reading them back needs the exception row
                        // first.
                        List<TimeQuantum> hrFastList = hrException.getFastTimes();
                        List<HRFastList> hrFastRows = new ArrayList<HRFastList>();
                        for (int j = 0; j < hrFastList.size(); j++) {
                            TimeQuantum timeQuantum = hrFastList.get(j);
                            HRFastList fastList = new HRFastList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), hrEceptionId);
                            hrFastRows.add(fastList);
                        }
                        if (hrFastRows.size() > 0)
                            hRFastListDao.insertInTx(hrFastRows);

                        // Slow intervals use the same parent key as the fast ones.
                        List<TimeQuantum> hrSlowList = hrException.getSlowTimes();
                        List<HRSlowList> hrSlowRows = new ArrayList<HRSlowList>();
                        for (int j = 0; j < hrSlowList.size(); j++) {
                            TimeQuantum timeQuantum = hrSlowList.get(j);
                            HRSlowList slowList = new HRSlowList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), hrEceptionId);
                            hrSlowRows.add(slowList);
                        }
                        hRSlowListDao.insertInTx(hrSlowRows);

                        SleepException rrException = statisticsData.getRRException();
                        RRException rrExceptionRow = new RRException(null, rrException.getLongestFast(), rrException.getLongestSlow(), sleepDataId);
                        // rrExceptionID is the parent key for the RR fast and slow interval rows,
                        // mirroring the HR branch.
                        long rrExceptionID = rRExceptionDao.insert(rrExceptionRow);

                        List<TimeQuantum> rrFastList = rrException.getFastTimes();
                        List<RRFastList> rrFastRows = new ArrayList<RRFastList>();
                        for (int j = 0; j < rrFastList.size(); j++) {
                            TimeQuantum timeQuantum = rrFastList.get(j);
                            RRFastList fastList = new RRFastList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), rrExceptionID);
                            rrFastRows.add(fastList);
                        }
                        if (rrFastRows.size() > 0)
                            rRFastListDao.insertInTx(rrFastRows);

                        List<TimeQuantum> rrSlowList = rrException.getSlowTimes();
                        List<RRSlowList> rrSlowRows = new ArrayList<RRSlowList>();
                        for (int j = 0; j < rrSlowList.size(); j++) {
                            TimeQuantum timeQuantum = rrSlowList.get(j);
                            RRSlowList slowList = new RRSlowList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), rrExceptionID);
                            rrSlowRows.add(slowList);
                        }
                        if (rrSlowRows.size() > 0)
                            rRSlowListDao.insertInTx(rrSlowRows);

                        // The Moves row holds the count from getTimes; its key movesID parents the
                        // individual move intervals.
                        com.ralnonia.healthcare.obj.sleep.Moves moves = statisticsData.getMoves();
                        Moves movesRow = new Moves(null, moves.getTimes(), sleepDataId);
                        long movesID = this.movesDao.insert(movesRow);

                        // Each move interval becomes a MoveList row under movesID, inserted as one
                        // batch when the list is non-empty.
                        List<TimeQuantum> moveTimeList = moves.getTimeList();
                        List<MoveList> moveListRows = new ArrayList<MoveList>();
                        for (int j = 0; j < moveTimeList.size(); j++) {
                            TimeQuantum moveList = moveTimeList.get(j);
                            MoveList moveListRow = new MoveList(null, moveList.getBegin(), moveList.getEnd(), movesID);
                            moveListRows.add(moveListRow);
                        }
                        if (moveListRows.size() > 0)
                            this.moveListDao.insertInTx(moveListRows);

                        // Events carry a single time and status rather than a range; they are
                        // stored under sleepDataId as the last step for this report.
                        List<com.ralnonia.healthcare.obj.sleep.SleepEvent> sleepEventList = statisticsData.getSleepEventList();
                        List<SleepEvent> sleepEventRows = new ArrayList<SleepEvent>();
                        for (int j = 0; j < sleepEventList.size(); j++) {
                            com.ralnonia.healthcare.obj.sleep.SleepEvent sleepEventObj = sleepEventList.get(j);
                            SleepEvent sleepEvent = new SleepEvent(null, sleepEventObj.getTime(), sleepEventObj.getStatus(), sleepDataId);
                            sleepEventRows.add(sleepEvent);
                        }
                        if (sleepEventRows.size() > 0)
                            sleepEventDao.insertInTx(sleepEventRows);

                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Synchronized like addSleepReports. Each report has its own try, so a failing report is
     * skipped and the loop goes on with the next. A report is found by start time and account;
     * when none exists, unique returns null, getId throws, and that report is skipped, so this
     * method never creates a SleepReport or SleepData row.
     */
    public synchronized void updateSleepReports(List<com.ralnonia.healthcare.obj.sleep.SleepReport> sleepReportList) {
        if (null != sleepReportList) {
            for (int i = 0; i < sleepReportList.size(); i++) {
                try {
                    com.ralnonia.healthcare.obj.sleep.SleepReport tempSleepReportObj = sleepReportList.get(i);
                    // The match is on start time, while addSleepReports' duplicate check is on end
                    // time; the stored end time is then overwritten from the incoming object.
                    QueryBuilder<SleepReport> qb = sleepReportDao.queryBuilder();
                    qb.where(SleepReportDao.Properties.Starttime.eq(tempSleepReportObj.getStartTime()),
                            SleepReportDao.Properties.Account.eq(tempSleepReportObj.getAccount()));
                    SleepReport tempSleepReport = qb.unique();
                    // Reusing the found id makes update overwrite that row in place instead of
                    // adding a second report.
                    long reportId = tempSleepReport.getId();
                    SleepReport newSleepReport = new SleepReport(reportId, tempSleepReportObj.getStartTime(),
                            tempSleepReportObj.getEndTime(), tempSleepReportObj.getAccount());
                    sleepReportDao.update(newSleepReport);
                    StatisticsSleepData statisticsData = sleepReportList.get(i).getStatisticsSleepData();
                    // SleepData is located by account plus the report id; greenDAO's unique throws
                    // when more than one row matches, which also lands in this report's catch.
                    QueryBuilder<SleepData> qb1 = sleepDataDao.queryBuilder();
                    qb1.where(SleepDataDao.Properties.Account.eq(tempSleepReportObj.getAccount()),
                            SleepDataDao.Properties.SleepReportId.eq(newSleepReport.getId()));
                    // sleepDataId plays the same role here as in addSleepReports: it is the
                    // parent key for every lookup below.
                    long sleepDataId = qb1.unique().getId();
                    // Keeps the existing SleepData id and report id so the row's links to its
                    // report and children are unchanged.
                    SleepData sleepData = new SleepData(sleepDataId, statisticsData.getTotaltime(), statisticsData.getAverageHR(),
                            statisticsData.getAverageRR(), tempSleepReportObj.getAccount(), reportId);
                    sleepDataDao.update(sleepData);
                    List<TimeQuantum> sleepTimeQuantumList = statisticsData.getSleeptimeScope();
                    // Time ranges are upserted by begin time within this SleepData: a stored row
                    // with the same begin is updated, otherwise a new row is inserted. Stored rows
                    // whose begin time is absent from the new list are left as they are. For
                    // example, stored begins 22:00 and 23:00 with new begins 22:00 and 01:00 end
                    // with 22:00 updated, 01:00 added and 23:00 kept.
                    for (int j = 0; j < sleepTimeQuantumList.size(); j++) {
                        TimeQuantum timeQuantum = sleepTimeQuantumList.get(j);
                        QueryBuilder<SleepTimeScope> qb2 = sleepTimeScopeDao.queryBuilder();
                        qb2.where(SleepTimeScopeDao.Properties.BeginTime.eq(timeQuantum.getBegin()),
                                SleepTimeScopeDao.Properties.SleepDataId.eq(sleepDataId));
                        if (qb2.unique() != null) {
                            // unique is called a second time here, running the query again to get
                            // the id.
                            SleepTimeScope sleepTimeScope = new SleepTimeScope(qb2.unique().getId(), timeQuantum.getBegin(),
                                    timeQuantum.getEnd(), sleepDataId);
                            sleepTimeScopeDao.update(sleepTimeScope);
                        } else {
                            SleepTimeScope sleepTimeScope = new SleepTimeScope(null, timeQuantum.getBegin(),
                                    timeQuantum.getEnd(), sleepDataId);
                            sleepTimeScopeDao.insert(sleepTimeScope);
                        }
                    }

                    List<com.ralnonia.healthcare.obj.sleep.SleepInfo> sleepInfoList = statisticsData.getSleepInfoList();
                    // Status intervals follow the same upsert rule, keyed on begin time plus
                    // sleepDataId.
                    for (int j = 0; j < sleepInfoList.size(); j++) {
                        com.ralnonia.healthcare.obj.sleep.SleepInfo sleepInfoObj = sleepInfoList.get(j);
                        QueryBuilder<SleepInfo> qb3 = sleepInfoDao.queryBuilder();
                        qb3.where(SleepInfoDao.Properties.BeginTime.eq(sleepInfoObj.getBegin()),
                                SleepInfoDao.Properties.SleepDataId.eq(sleepDataId));
                        if (qb3.unique() != null) {
                            SleepInfo sleepInfoRow = new SleepInfo(qb3.unique().getId(), sleepInfoObj.getStatus(),
                                    sleepInfoObj.getBegin(), sleepInfoObj.getEnd(), sleepDataId);
                            this.sleepInfoDao.update(sleepInfoRow);
                        } else {
                            SleepInfo sleepInfoRow = new SleepInfo(null, sleepInfoObj.getStatus(),
                                    sleepInfoObj.getBegin(), sleepInfoObj.getEnd(), sleepDataId);
                            this.sleepInfoDao.insert(sleepInfoRow);
                        }
                    }

                    // Single-row children are only updated when a row already exists; a missing
                    // grade row is not created here.
                    com.ralnonia.healthcare.obj.sleep.Grade gradeObj = statisticsData.getGrade();
                    QueryBuilder<Grade> qb4 = gradeDao.queryBuilder();
                    qb4.where(GradeDao.Properties.SleepDataId.eq(sleepDataId));
                    if (qb4.unique() != null) {
                        Grade gradeRow = new Grade(qb4.unique().getId(), gradeObj.getSleep(), gradeObj.getHr(), gradeObj.getRr(), sleepDataId);
                        this.gradeDao.update(gradeRow);
                    }

                    // HR scope follows the same update-only rule, matched purely by sleepDataId.
                    QuotaScope hrScope = statisticsData.getHRScope();
                    QueryBuilder<HRScope> qb5 = hRScopeDao.queryBuilder();
                    qb5.where(HRScopeDao.Properties.SleepDataId.eq(sleepDataId));
                    if (qb5.unique() != null) {
                        HRScope hrScopeRow = new HRScope(qb5.unique().getId(), hrScope.getMAX(), hrScope.getMIN(), sleepDataId);
                        hRScopeDao.update(hrScopeRow);
                    }

                    // RR scope likewise is updated only when present.
                    QuotaScope rrScope = statisticsData.getRRScope();
                    QueryBuilder<RRScope> qb6 = rRScopeDao.queryBuilder();
                    qb6.where(RRScopeDao.Properties.SleepDataId.eq(sleepDataId));
                    if (qb6.unique() != null) {
                        RRScope rrScopeRow = new RRScope(qb6.unique().getId(), rrScope.getMAX(), rrScope.getMIN(), sleepDataId);
                        rRScopeDao.update(rrScopeRow);
                    }

                    // The HR fast and slow intervals are touched only inside this branch, because
                    // their parent key comes from the existing exception row; with no exception
                    // row neither list is written.
                    SleepException hrException = statisticsData.getHRException();
                    QueryBuilder<HRException> qb7 = hRExceptionDao.queryBuilder();
                    qb7.where(HRExceptionDao.Properties.SleepDataId.eq(sleepDataId));
                    if (qb7.unique() != null) {
                        long hrEceptionId = qb7.unique().getId();
                        HRException hrExceptionRow = new HRException(hrEceptionId, hrException.getLongestFast(), hrException.getLongestSlow(), sleepDataId);
                        hRExceptionDao.update(hrExceptionRow);
                        List<TimeQuantum> hrFastList = hrException.getFastTimes();
                        for (int j = 0; j < hrFastList.size(); j++) {
                            TimeQuantum timeQuantum = hrFastList.get(j);
                            QueryBuilder<HRFastList> qb8 = hRFastListDao.queryBuilder();
                            // Intervals are matched by exception id and begin time, so an interval
                            // whose begin time changed is stored as a new row beside the old one.
                            qb8.where(HRFastListDao.Properties.HrExceptionId.eq(hrEceptionId),
                                    HRFastListDao.Properties.BeginTime.eq(timeQuantum.getBegin()));
                            if (qb8.unique() != null) {
                                HRFastList fastList = new HRFastList(qb8.unique().getId(), timeQuantum.getBegin(), timeQuantum.getEnd(), hrEceptionId);
                                hRFastListDao.update(fastList);
                            } else {
                                HRFastList fastList = new HRFastList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), hrEceptionId);
                                hRFastListDao.insert(fastList);
                            }
                        }

                        // Slow intervals use the same matching rule and the same parent id as the
                        // fast ones.
                        List<TimeQuantum> hrSlowList = hrException.getSlowTimes();
                        for (int j = 0; j < hrSlowList.size(); j++) {
                            TimeQuantum timeQuantum = hrSlowList.get(j);
                            QueryBuilder<HRSlowList> qb8 = hRSlowListDao.queryBuilder();
                            qb8.where(HRSlowListDao.Properties.HrExceptionId.eq(hrEceptionId),
                                    HRSlowListDao.Properties.BeginTime.eq(timeQuantum.getBegin()));
                            if (qb8.unique() != null) {
                                HRSlowList slowList = new HRSlowList(qb8.unique().getId(), timeQuantum.getBegin(), timeQuantum.getEnd(), hrEceptionId);
                                hRSlowListDao.update(slowList);
                            } else {
                                HRSlowList slowList = new HRSlowList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), hrEceptionId);
                                hRSlowListDao.insert(slowList);
                            }
                        }
                    }

                    // The RR branch mirrors the HR one: no RR exception row means its fast and
                    // slow lists are skipped.
                    SleepException rrException = statisticsData.getRRException();
                    QueryBuilder<RRException> qb9 = rRExceptionDao.queryBuilder();
                    qb9.where(RRExceptionDao.Properties.SleepDataId.eq(sleepDataId));
                    if (qb9.unique() != null) {
                        long rrExceptionId = qb9.unique().getId();
                        RRException rrExceptionRow = new RRException(rrExceptionId, rrException.getLongestFast(), rrException.getLongestSlow(), sleepDataId);
                        rRExceptionDao.update(rrExceptionRow);

                        List<TimeQuantum> rrFastList = rrException.getFastTimes();
                        for (int j = 0; j < rrFastList.size(); j++) {
                            TimeQuantum timeQuantum = rrFastList.get(j);
                            QueryBuilder<RRFastList> qb10 = rRFastListDao.queryBuilder();
                            // Here the conditions are written begin time first, exception id
                            // second; the AND makes the order irrelevant.
                            qb10.where(RRFastListDao.Properties.BeginTime.eq(timeQuantum.getBegin()),
                                    RRFastListDao.Properties.RrExceptionId.eq(rrExceptionId));
                            if (qb10.unique() != null) {
                                RRFastList fastList = new RRFastList(qb10.unique().getId(), timeQuantum.getBegin(), timeQuantum.getEnd(), rrExceptionId);
                                rRFastListDao.update(fastList);
                            } else {
                                RRFastList fastList = new RRFastList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), rrExceptionId);
                                rRFastListDao.insert(fastList);
                            }
                        }

                        List<TimeQuantum> rrSlowList = rrException.getSlowTimes();
                        for (int j = 0; j < rrSlowList.size(); j++) {
                            TimeQuantum timeQuantum = rrSlowList.get(j);
                            QueryBuilder<RRSlowList> qb10 = rRSlowListDao.queryBuilder();
                            qb10.where(RRSlowListDao.Properties.BeginTime.eq(timeQuantum.getBegin()),
                                    RRSlowListDao.Properties.RrExceptionId.eq(rrExceptionId));
                            if (qb10.unique() != null) {
                                RRSlowList slowList = new RRSlowList(qb10.unique().getId(), timeQuantum.getBegin(), timeQuantum.getEnd(), rrExceptionId);
                                rRSlowListDao.update(slowList);
                            } else {
                                RRSlowList slowList = new RRSlowList(null, timeQuantum.getBegin(), timeQuantum.getEnd(), rrExceptionId);
                                rRSlowListDao.insert(slowList);
                            }
                        }
                    }

                    // Moves is updated in place, and its intervals are upserted only when the
                    // Moves row already exists.
                    com.ralnonia.healthcare.obj.sleep.Moves moves = statisticsData.getMoves();
                    QueryBuilder<Moves> qb11 = movesDao.queryBuilder();
                    qb11.where(MovesDao.Properties.SleepDataId.eq(sleepDataId));
                    if (qb11.unique() != null) {
                        long movesID = qb11.unique().getId();
                        Moves movesRow = new Moves(movesID, moves.getTimes(), sleepDataId);
                        this.movesDao.update(movesRow);

                        List<TimeQuantum> moveTimeList = moves.getTimeList();
                        for (int j = 0; j < moveTimeList.size(); j++) {
                            TimeQuantum moveList = moveTimeList.get(j);
                            QueryBuilder<MoveList> qb12 = moveListDao.queryBuilder();
                            // Move intervals are matched on begin time within movesID.
                            qb12.where(MoveListDao.Properties.BeginTime.eq(moveList.getBegin()),
                                    MoveListDao.Properties.MovesId.eq(movesID));
                            if (qb12.unique() != null) {
                                MoveList moveListRow = new MoveList(qb12.unique().getId(), moveList.getBegin(), moveList.getEnd(), movesID);
                                moveListDao.update(moveListRow);
                            } else {
                                MoveList moveListRow = new MoveList(null, moveList.getBegin(), moveList.getEnd(), movesID);
                                moveListDao.insert(moveListRow);
                            }
                        }
                    }

                    // Events are matched on their single time value plus sleepDataId rather than
                    // on a begin time.
                    List<com.ralnonia.healthcare.obj.sleep.SleepEvent> sleepEventList = statisticsData.getSleepEventList();
                    for (int j = 0; j < sleepEventList.size(); j++) {
                        com.ralnonia.healthcare.obj.sleep.SleepEvent sleepEventObj = sleepEventList.get(j);
                        QueryBuilder<SleepEvent> qb13 = sleepEventDao.queryBuilder();
                        qb13.where(SleepEventDao.Properties.Time.eq(sleepEventObj.getTime()),
                                SleepEventDao.Properties.SleepDataId.eq(sleepDataId));
                        if (qb13.unique() != null) {
                            SleepEvent sleepEvent = new SleepEvent(qb13.unique().getId(), sleepEventObj.getTime(), sleepEventObj.getStatus(), sleepDataId);
                            sleepEventDao.update(sleepEvent);
                        } else {
                            SleepEvent sleepEvent = new SleepEvent(null, sleepEventObj.getTime(), sleepEventObj.getStatus(), sleepDataId);
                            sleepEventDao.insert(sleepEvent);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Finds a report whose end time lies between the given date and the same moment one day later,
     * both ends included by SQL BETWEEN. A date at 00:00 covers up to 00:00 of the next day.
     * unique returns null when nothing matches and throws when two reports fall in the window.
     */
    public SleepReport getSleepReprotByDate(Date date, String account) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add carries into larger fields, so adding a day to the last day of a year gives
        // the first day of the next.
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date nextDay = c.getTime();
        QueryBuilder<SleepReport> qb = this.sleepReportDao.queryBuilder();
        qb.where(SleepReportDao.Properties.Endtime.between(date, nextDay), SleepReportDao.Properties.Account.eq(account));
        return qb.unique();
    }

    /**
     * Requires the stored end time to equal the date exactly; any other moment returns null.
     */
    public SleepReport getSleepReprotByEndTime(Date date, String account) {
        QueryBuilder<SleepReport> qb0 = this.sleepReportDao.queryBuilder();
        qb0.where(SleepReportDao.Properties.Endtime.eq(date), SleepReportDao.Properties.Account.eq(account));
        SleepReport sleepReport = qb0.unique();
        QueryBuilder<SleepReport> qb1 = this.sleepReportDao.queryBuilder();
        qb1.where(SleepReportDao.Properties.Endtime.eq(date), SleepReportDao.Properties.Account.eq(account));
        return sleepReport;
    }

    /**
     * Same day-window lookup as getSleepReprotByDate; the other methods in this class call this
     * one.
     */
    public SleepReport getSleepReportByDay(Date date, String account) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date nextDay = c.getTime();
        QueryBuilder<SleepReport> qb = this.sleepReportDao.queryBuilder();
        qb.where(SleepReportDao.Properties.Endtime.between(date, nextDay), SleepReportDao.Properties.Account.eq(account));
        return qb.unique();
    }

    /**
     * Returns every report of the account in the order the database yields them; an unknown
     * account gives an empty list.
     */
    public List<SleepReport> getAllSleepReprot(String account) {
        QueryBuilder<SleepReport> qb = this.sleepReportDao.queryBuilder();
        qb.where(SleepReportDao.Properties.Account.eq(account));
        return qb.list();
    }

    /**
     * Converts the time-range rows of one SleepData into TimeQuantum objects in query order; no
     * rows gives an empty list, never null.
     */
    public List<TimeQuantum> getSleepTimeScopeObjs(long sleepDataId) {
        QueryBuilder<SleepTimeScope> qb = sleepTimeScopeDao.queryBuilder();
        qb.where(SleepTimeScopeDao.Properties.SleepDataId.eq(sleepDataId));
        List<SleepTimeScope> sleepTimeScopeList = qb.list();
        List<TimeQuantum> timeQuantumList = new ArrayList<TimeQuantum>();
        for (int i = 0; i < sleepTimeScopeList.size(); i++) {
            TimeQuantum timeQuantum = new TimeQuantum(sleepTimeScopeList.get(i).getBeginTime(), sleepTimeScopeList.get(i).getEndTime());
            timeQuantumList.add(timeQuantum);
        }
        return timeQuantumList;
    }

    /**
     * Rebuilds a domain report for the day window. It returns null when no report ends in that
     * window, and also when any later step throws, for example when the grade, HR scope or RR
     * scope row is missing and its getter hits null.
     */
    public com.ralnonia.healthcare.obj.sleep.SleepReport getSleepReportObjByDay(Date date, String account) {
        try {
            com.ralnonia.healthcare.obj.sleep.SleepReport sleepReportObj = new com.ralnonia.healthcare.obj.sleep.SleepReport();
            SleepReport sleepReport = getSleepReportByDay(date, account);
            if (null == sleepReport)
                return null;
            sleepReportObj.setAccount(sleepReport.getAccount());
            sleepReportObj.setEndTime(sleepReport.getEndtime());
            sleepReportObj.setStartTime(sleepReport.getStarttime());
            StatisticsSleepData statisticsSleepData = new StatisticsSleepData();
            statisticsSleepData.setAccount(sleepReport.getAccount());

            // This runs the day-window query a second time to reach the SleepData; sleepData
            // itself has no null check, so a report without data ends in the catch and null.
            SleepData sleepData = getSleepDataByDay(date, account);
            statisticsSleepData.setAverageHR(sleepData.getAverageHr());
            statisticsSleepData.setAverageRR(sleepData.getAverageRr());
            statisticsSleepData.setTotaltime(sleepData.getTotaltime());

            // The exception object is always attached, even when no HR exception row exists; in
            // that case it keeps whatever defaults SleepException gives it.
            SleepException sleepException = new SleepException();
            HRException hrException = getHRExecption(sleepData.getId());
            if (null != hrException) {
                sleepException.setLongestFast(hrException.getLongest_hrFast());
                sleepException.setLongestSlow(hrException.getLongest_hrSlow());

                // Fast intervals are read through the exception row's id, matching how
                // addSleepReports stored them.
                List<TimeQuantum> fastTimeQuantums = new ArrayList<TimeQuantum>();
                List<HRFastList> hrFastList = getHRFastList(hrException.getId());
                for (int i = 0; i < hrFastList.size(); i++) {
                    TimeQuantum timeQuantum = new TimeQuantum(hrFastList.get(i).getBeginTime(), hrFastList.get(i).getEndTime());
                    fastTimeQuantums.add(timeQuantum);
                }
                sleepException.setFastTimes(fastTimeQuantums);

                List<TimeQuantum> slowTimeQuantums = new ArrayList<TimeQuantum>();
                List<HRSlowList> hrSlowList = getHRSlowList(hrException.getId());
                for (int i = 0; i < hrSlowList.size(); i++) {
                    TimeQuantum timeQuantum = new TimeQuantum(hrSlowList.get(i).getBeginTime(), hrSlowList.get(i).getEndTime());
                    slowTimeQuantums.add(timeQuantum);
                }
                sleepException.setSlowTimes(slowTimeQuantums);
            }
            statisticsSleepData.setHRException(sleepException);

            // RR data is rebuilt the same way as HR, with an empty default SleepException when no
            // row exists.
            SleepException sleepRRException = new SleepException();
            RRException rrException = getRRExecption(sleepData.getId());
            if (null != rrException) {
                sleepRRException.setLongestFast(rrException.getLongest_rrFast());
                sleepRRException.setLongestSlow(rrException.getLongest_rrSlow());

                List<TimeQuantum> fastTimeQuantums = new ArrayList<TimeQuantum>();
                List<RRFastList> rrFastList = getRRFastList(rrException.getId());
                for (int i = 0; i < rrFastList.size(); i++) {
                    TimeQuantum timeQuantum = new TimeQuantum(rrFastList.get(i).getBeginTime(), rrFastList.get(i).getEndTime());
                    fastTimeQuantums.add(timeQuantum);
                }
                sleepRRException.setFastTimes(fastTimeQuantums);

                List<TimeQuantum> slowTimeQuantums = new ArrayList<TimeQuantum>();
                List<RRSlowList> rrSlowList = getRRSlowList(rrException.getId());
                for (int i = 0; i < rrSlowList.size(); i++) {
                    TimeQuantum timeQuantum = new TimeQuantum(rrSlowList.get(i).getBeginTime(), rrSlowList.get(i).getEndTime());
                    slowTimeQuantums.add(timeQuantum);
                }
                sleepRRException.setSlowTimes(slowTimeQuantums);
            }
            statisticsSleepData.setRRException(sleepRRException);

            // Exactly one grade row is expected; none makes grade null and the next line throws,
            // so the method returns null.
            QueryBuilder<Grade> qb0 = gradeDao.queryBuilder();
            qb0.where(GradeDao.Properties.SleepDataId.eq(sleepData.getId()));
            Grade grade = qb0.unique();
            statisticsSleepData.setGrade(new com.ralnonia.healthcare.obj.sleep.Grade(grade.getSleep(), grade.getHr(), grade.getRr()));


            // Looks up by the stored report's own end time, which makes the exact-match lookup
            // inside getSleepInfoByEndTime succeed for this same report.
            List<com.ralnonia.healthcare.obj.sleep.SleepInfo> sleepInfoObjs = getSleepInfoByEndTime(sleepReport.getEndtime(), account);
            statisticsSleepData.setSleepInfoList(sleepInfoObjs);

            List<com.ralnonia.healthcare.obj.sleep.SleepEvent> sleepEventObjs = getSleepEventByEndTime(sleepReport.getEndtime(), account);
            statisticsSleepData.setSleepEventList(sleepEventObjs);

            // Time ranges come straight from the SleepData id already in hand, without another
            // report lookup.
            List<TimeQuantum> timeQuantumList = getSleepTimeScopeObjs(sleepData.getId());
            statisticsSleepData.setSleeptimeScope(timeQuantumList);

            // HR and RR scope rows must both exist; either one missing makes the method return
            // null.
            QueryBuilder<HRScope> qb1 = hRScopeDao.queryBuilder();
            qb1.where(HRScopeDao.Properties.SleepDataId.eq(sleepData.getId()));
            HRScope hrScope = qb1.unique();
            QuotaScope hrQuotaScope = new QuotaScope(hrScope.getMax(), hrScope.getMin());
            statisticsSleepData.setHRScope(hrQuotaScope);

            QueryBuilder<RRScope> qb2 = rRScopeDao.queryBuilder();
            qb2.where(RRScopeDao.Properties.SleepDataId.eq(sleepData.getId()));
            RRScope rrScope = qb2.unique();
            QuotaScope rrQuotaScope = new QuotaScope(rrScope.getMax(), rrScope.getMin());
            statisticsSleepData.setRRScope(rrQuotaScope);

            sleepReportObj.setStatisticsSleepData(statisticsSleepData);
            return sleepReportObj;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null when the SleepData has no HR exception row; more than one throws.
     */
    public HRException getHRExecption(long sleepDataId) {
        QueryBuilder<HRException> qb = hRExceptionDao.queryBuilder();
        qb.where(HRExceptionDao.Properties.SleepDataId.eq(sleepDataId));
        return qb.unique();
    }

    /**
     * Children are found by exception id, so callers need the exception row first, as
     * getSleepReportObjByDay does.
     */
    public List<HRFastList> getHRFastList(long hrExceptionId) {
        QueryBuilder<HRFastList> qb = hRFastListDao.queryBuilder();
        qb.where(HRFastListDao.Properties.HrExceptionId.eq(hrExceptionId));
        return qb.list();
    }

    public List<HRSlowList> getHRSlowList(long hrExceptionId) {
        QueryBuilder<HRSlowList> qb = hRSlowListDao.queryBuilder();
        qb.where(HRSlowListDao.Properties.HrExceptionId.eq(hrExceptionId));
        return qb.list();
    }

    /**
     * RR counterpart of getHRExecption with the same null and uniqueness behaviour.
     */
    public RRException getRRExecption(long sleepDataId) {
        QueryBuilder<RRException> qb = rRExceptionDao.queryBuilder();
        qb.where(RRExceptionDao.Properties.SleepDataId.eq(sleepDataId));
        return qb.unique();
    }

    public List<RRFastList> getRRFastList(long rrExceptionId) {
        QueryBuilder<RRFastList> qb = rRFastListDao.queryBuilder();
        qb.where(RRFastListDao.Properties.RrExceptionId.eq(rrExceptionId));
        return qb.list();
    }

    public List<RRSlowList> getRRSlowList(long rrExceptionId) {
        QueryBuilder<RRSlowList> qb = rRSlowListDao.queryBuilder();
        qb.where(RRSlowListDao.Properties.RrExceptionId.eq(rrExceptionId));
        return qb.list();
    }


    /**
     * Uses list rather than unique, so several matching reports still give true instead of
     * throwing; addSleepReports relies on this to skip reports whose end time is already stored
     * for the account.
     */
    public boolean isHaveData(Date endDate, String account) {
        QueryBuilder<SleepReport> qb = sleepReportDao.queryBuilder();
        qb.where(SleepReportDao.Properties.Endtime.eq(endDate), SleepReportDao.Properties.Account.eq(account));
        List<SleepReport> sleepReportList = qb.list();
        return sleepReportList.size() > 0;
    }

    /**
     * For each report of the account, finds its SleepData and then its grade, pairs the grade with
     * the report's end time and sorts the list by SleepGrade's own ordering. No catch is used
     * here, so a report without data or grade throws out to the caller.
     */
    public List<SleepGrade> getAllGradeList(String account) {
        List<SleepReport> sleepReportList = getAllSleepReportList(account);
        List<SleepGrade> sleepGradeList = new ArrayList<SleepGrade>();
        for (int i = 0; i < sleepReportList.size(); i++) {
            QueryBuilder<Grade> qb = gradeDao.queryBuilder();
            qb.where(GradeDao.Properties.SleepDataId.eq(getSleepDataByReport(sleepReportList.get(i)).getId()));
            Grade grade = qb.unique();
            SleepGrade sleepGrade = new SleepGrade(sleepReportList.get(i).getEndtime(),
                    new com.ralnonia.healthcare.obj.sleep.Grade(grade.getSleep(), grade.getHr(), grade.getRr()));
            // The same grade values set by the constructor are set again on a fresh Grade object.
            sleepGrade.setGrade(new com.ralnonia.healthcare.obj.sleep.Grade(grade.getSleep(), grade.getHr(), grade.getRr()));
            sleepGradeList.add(sleepGrade);
        }
        Collections.sort(sleepGradeList);
        return sleepGradeList;
    }

    /**
     * Same query as getAllSleepReprot.
     */
    public List<SleepReport> getAllSleepReportList(String account) {
        QueryBuilder<SleepReport> qb = sleepReportDao.queryBuilder();
        qb.where(SleepReportDao.Properties.Account.eq(account));
        return qb.list();
    }

    /**
     * The date must equal a stored report's end time exactly. Otherwise the report is null and
     * getSleepDataByReport fails on it.
     */
    public SleepData getSleepDataByEndTime(Date date, String account) {
        SleepReport sleepReport = getSleepReprotByEndTime(date, account);
        return getSleepDataByReport(sleepReport);
    }

    /**
     * Null-safe variant: a day with no report returns null instead of throwing.
     */
    public SleepData getSleepDataByDay(Date date, String account) {
        SleepReport sleepReport = getSleepReportByDay(date, account);
        return (null == sleepReport) ? null : getSleepDataByReport(sleepReport);
    }

    /**
     * The report must not be null; its id is matched against SleepData's report id and unique
     * expects at most one row.
     */
    public SleepData getSleepDataByReport(SleepReport sleepReport) {
        QueryBuilder<SleepData> qb = sleepDataDao.queryBuilder();
        qb.where(SleepDataDao.Properties.SleepReportId.eq(sleepReport.getId()));
        return qb.unique();
    }

    /**
     * Has no null check on sleepData, so it only works when the date equals a stored end time
     * exactly; the rows are mapped to domain objects as begin, end, status.
     */
    public List<com.ralnonia.healthcare.obj.sleep.SleepInfo> getSleepInfoByEndTime(Date date, String account) {
        SleepData sleepData = getSleepDataByEndTime(date, account);
        QueryBuilder<SleepInfo> qb = sleepInfoDao.queryBuilder();
        qb.where(SleepInfoDao.Properties.SleepDataId.eq(sleepData.getId()));
        List<SleepInfo> sleepInfoList = qb.list();
        List<com.ralnonia.healthcare.obj.sleep.SleepInfo> sleepInfoObjs = new ArrayList<com.ralnonia.healthcare.obj.sleep.SleepInfo>();
        for (int i = 0; i < sleepInfoList.size(); i++) {
            sleepInfoObjs.add(new com.ralnonia.healthcare.obj.sleep.SleepInfo(sleepInfoList.get(i).getBeginTime(), sleepInfoList.get(i).getEndTime(),
                    sleepInfoList.get(i).getStatus()));
        }
        return sleepInfoObjs;
    }

    /**
     * Returns null when the day has no report or data, and an empty list when the data has no
     * status rows, so callers can tell the two apart.
     */
    public List<com.ralnonia.healthcare.obj.sleep.SleepInfo> getSleepInfoByDay(Date date, String account) {
        SleepData sleepData = getSleepDataByDay(date, account);
        if (null == sleepData)
            return null;
        QueryBuilder<SleepInfo> qb = sleepInfoDao.queryBuilder();
        qb.where(SleepInfoDao.Properties.SleepDataId.eq(sleepData.getId()));
        List<SleepInfo> sleepInfoList = qb.list();
        List<com.ralnonia.healthcare.obj.sleep.SleepInfo> sleepInfoObjs = new ArrayList<com.ralnonia.healthcare.obj.sleep.SleepInfo>();
        for (int i = 0; i < sleepInfoList.size(); i++) {
            sleepInfoObjs.add(new com.ralnonia.healthcare.obj.sleep.SleepInfo(sleepInfoList.get(i).getBeginTime(), sleepInfoList.get(i).getEndTime(),
                    sleepInfoList.get(i).getStatus()));
        }
        return sleepInfoObjs;
    }

    /**
     * Needs an exact end-time match like getSleepInfoByEndTime; each row becomes a domain event
     * built from status then time.
     */
    public List<com.ralnonia.healthcare.obj.sleep.SleepEvent> getSleepEventByEndTime(Date date, String account) {
        SleepData sleepData = getSleepDataByEndTime(date, account);
        QueryBuilder<SleepEvent> qb = sleepEventDao.queryBuilder();
        qb.where(SleepEventDao.Properties.SleepDataId.eq(sleepData.getId()));
        List<SleepEvent> sleepEventList = qb.list();
        List<com.ralnonia.healthcare.obj.sleep.SleepEvent> sleepEventObjs = new ArrayList<com.ralnonia.healthcare.obj.sleep.SleepEvent>();
        for (int i = 0; i < sleepEventList.size(); i++) {
            sleepEventObjs.add(new com.ralnonia.healthcare.obj.sleep.SleepEvent(sleepEventList.get(i).getStatus(),
                    sleepEventList.get(i).getTime()));
        }
        return sleepEventObjs;
    }

    /**
     * Same exact end-time requirement; rows are turned into TimeQuantum objects in query order.
     */
    public List<TimeQuantum> getSleepTimeScopeByEndTime(Date date, String account) {
        SleepData sleepData = getSleepDataByEndTime(date, account);
        QueryBuilder<SleepTimeScope> qb = sleepTimeScopeDao.queryBuilder();
        qb.where(SleepTimeScopeDao.Properties.SleepDataId.eq(sleepData.getId()));
        List<SleepTimeScope> sleepTimeScopeList = qb.list();
        List<TimeQuantum> timeQuantums = new ArrayList<TimeQuantum>();
        for (int i = 0; i < sleepTimeScopeList.size(); i++) {
            timeQuantums.add(new TimeQuantum(sleepTimeScopeList.get(i).getBeginTime(), sleepTimeScopeList.get(i).getEndTime()));
        }
        return timeQuantums;
    }

    /**
     * Any exception from the insert, such as a key that already exists, falls back to updating by
     * primary key; if that update also fails, its exception reaches the caller.
     */
    public void addHistory(History history) {
        try {
            historyDao.insert(history);
        } catch (Exception ex) {
            updateHistory(history);
        }
    }

    public void updateHistory(History history) {
        historyDao.update(history);
    }

    /**
     * Unlike the report lookups this returns every history row in the inclusive one-day window, so
     * several entries per day are allowed.
     */
    public List<History> getHistorys(Date date, String account) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date nextDay = c.getTime();
        QueryBuilder<History> qb = this.historyDao.queryBuilder();
        qb.where(HistoryDao.Properties.Endtime.between(date, nextDay), HistoryDao.Properties.Account.eq(account));
        return qb.list();
    }

    /**
     * Exact end-time match; more than one history row with that end time and account makes unique
     * throw.
     */
    public History getHistoryByEndTime(Date endTime, String account) {
        QueryBuilder<History> qb = this.historyDao.queryBuilder();
        qb.where(HistoryDao.Properties.Endtime.eq(endTime), HistoryDao.Properties.Account.eq(account));
        return qb.unique();
    }


    /**
     * Upsert keyed on account plus exact date: an existing remark keeps its id and gets the new
     * text, otherwise a row is inserted. As long as only this method writes remarks, each account
     * and date has at most one row.
     */
    public void addSleepRemark(String account, Date date, String remark) {
        QueryBuilder<SleepRemark> qb = this.sleepRemarkDao.queryBuilder();
        qb.where(SleepRemarkDao.Properties.Account.eq(account), SleepRemarkDao.Properties.Date.eq(date));
        SleepRemark sleepRemark = qb.unique();
        if (null != sleepRemark) {
            SleepRemark newSleepRremark = new SleepRemark(sleepRemark.getId(), date, account, remark);
            sleepRemarkDao.update(newSleepRremark);
        } else {
            SleepRemark newSleepRremark = new SleepRemark(null, date, account, remark);
            sleepRemarkDao.insert(newSleepRremark);
        }
    }

    /**
     * Exact date match, so the caller must pass the same Date value used when saving; null when no
     * remark exists.
     */
    public SleepRemark getSleepRemark(String account, Date date) {
        QueryBuilder<SleepRemark> qb = this.sleepRemarkDao.queryBuilder();
        qb.where(SleepRemarkDao.Properties.Account.eq(account), SleepRemarkDao.Properties.Date.eq(date));
        return qb.unique();
    }
}
