/*
 * Stores the media library in a versioned SQLite database and keeps loaded entities in memory, so
 * that repeated reads of a row can return the same object. Callers must get the handle through
 * getDatabase before any other call, because every query and write uses the database field it
 * sets. Reads turn a MediaQuery into raw SQL through buildSelectSql, buildWhereClause and
 * buildPredicateClause. Rows come back through readEntity and createEntity, which pick a concrete
 * subclass from type columns and register the result in the LRU cache or a weak-value store.
 * Relation tables link groups to items, groups to groups, and share events to participants;
 * relation queries first collect ids and then load the entities in batches.
 */
package com.altarel.IMP.medialibrary.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.LruCache;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.GroupSharedFromEvent;
import com.altarel.IMP.medialibrary.GroupSharedToEvent;
import com.altarel.IMP.medialibrary.LibraryChangeNotification;
import com.altarel.IMP.medialibrary.LibraryUpdateNotification;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaNotification;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.ParticipantSharedFromEvent;
import com.altarel.IMP.medialibrary.ParticipantSharedToEvent;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.SharedFromEvent;
import com.altarel.IMP.medialibrary.SharedToEvent;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclass of SQLiteOpenHelper with schema version 15, passed in the constructor. The base class
 * calls onCreate, onUpgrade or onDowngrade when getWritableDatabase first opens a fresh, older or
 * newer file.
 */
public final class MediaLibraryHelper extends SQLiteOpenHelper
{
    /**
     * Channel for library operations. onUpgrade raises it to level 3 for the duration of each
     * step, and getDatabase logs the stored version only at level 3 or above.
     */
    private static final String LOG_CHANNEL = "RP-MediaLibrary";
    /**
     * Used only by the failure log in insertEntity.
     */
    private static final String LOG_CHANNEL_APPLICATION = "RP-Application";

    /**
     * Representation of the database schema
     */
    private DatabaseSchema schema = new DatabaseSchema();
    /**
     * Database handle
     */
    private SQLiteDatabase database;
    /**
     * Uniquing of media items.
     */
    private LruCache<Long, MediaItem> lruCache;
    /**
     * Storage for MediaItemGroup and subclasses.
     */
    WeakValueSparseArray<MediaEntity2> groupStorage;
    /**
     * Storage for ShareParticipant and subclasses.
     */
    WeakValueSparseArray<MediaEntity2> participantStorage;
    /**
     * Storage for MediaItem and subclasses
     */
    WeakValueSparseArray<MediaEntity2> itemStorage;

    /**
     * Static, so every helper in the process shares it. resetCaches switches it off with no way
     * back in the shown code, after which usesLruCache is false even for a helper that still holds
     * an LruCache.
     */
    public static boolean cacheEnabled = true;

    /**
     * Counts queries so that the caches are only purged periodically
     */
    private int queryCounter = 0;

    /**
     * Class type names.
     */
    private String[] typeNames = {Map.class.getName(), "boolean"};

    /**
     * The transaction depth
     */
    private int transactionDepth = 0;

    /**
     * Probes the SQLite library that the platform bundles by opening a throwaway in-memory
     * database and reading its version string.
     */
    public static boolean checkSqliteVersion()
    {
        // Stays empty if the probe fails, because the catch below swallows the exception.
        String currentSqlVersion = "";
        boolean resultSqlVer = false;

        Cursor cur = null;
        SQLiteDatabase dbApp = null;
        try 
        {
           // An in-memory database reads the library version without opening or touching the media
           // file.
           dbApp  = SQLiteDatabase.openOrCreateDatabase(":memory:", null);

           // sqlite_version() returns exactly one row, so the loop appends a single version
           // string.
           cur = dbApp.rawQuery("select sqlite_version() AS sqlite_version", null);
           while(cur.moveToNext())
           {
              currentSqlVersion += cur.getString(0);
           }
        } 
        catch(Exception err) 
        {
        } 
        finally 
        {
            cur.close();
            dbApp.close();
        }

        // 3.7.11 is the first SQLite release that accepts several rows in one INSERT ... VALUES
        // list, which the Batch inserters depend on.
        if( IMPUtil.compareVersions(currentSqlVersion, "3.7.11") >= 0)
        {
               resultSqlVer = true;
        }

        return resultSqlVer;
    }
    /**
     * Holds the probe result for the whole process; null means the probe has not run yet.
     */
    private static Boolean USE_MULTIPLE_ROWS_INSERT;
    /**
     * The probe runs only on the first call and later calls return the stored flag. The choice
     * between the Batch and Single inserters is therefore fixed for the lifetime of the process.
     */
    public static boolean supportsMultiRowInsert() 
    {
        if (USE_MULTIPLE_ROWS_INSERT == null)
        {
            USE_MULTIPLE_ROWS_INSERT = checkSqliteVersion();
            RtLogger.debug("DEVTRACE", "USE_MULTIPLE_ROWS_INSERT null " + USE_MULTIPLE_ROWS_INSERT);
        }

        return USE_MULTIPLE_ROWS_INSERT;
    }
    /**
     * Number of queries after which some caches are partially purged
     */
    private static final int PURGE_QUERY_INTERVAL = 10;

    /**
     * Number of rows written by one multi-row statement
     */
    private static final int MultiRowInsertBatchSize = 1000;

    public MediaLibraryHelper(Context context)
    {
        // Opens medialibrary.db at schema version 15. On first open the base helper compares this
        // number with the version stored in the file and calls the matching create, upgrade or
        // downgrade callback.
        super(context, "medialibrary.db", null, 15);
        new HashMap<>();
        this.transactionDepth = 0;

        // With caching on, MediaItem objects go into an LRU cache of 30000 entries (5 * 6000, with
        // each entry counted as one). itemStorage then stays null, and storageFor returns null for
        // MediaItem.
        if (cacheEnabled)
        {
            this.lruCache = new LruCache<Long, MediaItem>((5 * 6000));
        }

        // Weak item storage is created only when no LRU cache exists, so only one of the two ever
        // holds MediaItem objects.
        if (this.lruCache == null)
        {
            this.itemStorage = new WeakValueSparseArray<MediaEntity2>(); 
        }
        
        // groupStorage stays null, so storageFor returns null for the group classes and
        // storeEntity keeps no reference to loaded groups. Only participants get a weak store
        // here.
        this.groupStorage = null;
        this.participantStorage = new WeakValueSparseArray<MediaEntity2>();
    }

    /**
     * The non-exclusive begin lets readers continue while write-ahead logging is on. The counter
     * it raises is what close waits on, and every call needs a matching endTransaction. Methods in
     * this class that call database.beginTransaction directly do not change the counter.
     */
    public void beginTransaction()
    {
        this.database.beginTransactionNonExclusive();

        this.transactionDepth++;
        RtLogger.verbose(LOG_CHANNEL, "beginTransaction count = " + this.transactionDepth);

    }

    /**
     * Closes the helper without cutting off a transaction that was opened through
     * beginTransaction, waiting a short while for it to end before closing anyway.
     */
    @Override
    public synchronized void close()
    {
        RtLogger.debug(LOG_CHANNEL, "close");

        // try 3 times to get to a situation where we can close the database
        // and if we still have transactions pending then force it

        final int MAX_TIME_TO_WAIT_FOR_TRANSCATION_ISSUE = 3;
        // i runs from 0 to 3. The first three passes wait 250 ms while transactionDepth is
        // positive, and the fourth pass closes regardless. With no transaction pending, the first
        // pass closes, and the next pass finds the database closed and leaves the loop.
        for (int i = 0; i <= MAX_TIME_TO_WAIT_FOR_TRANSCATION_ISSUE; i++)
        {
            if (this.database != null)
            {
                try
                {
                    // On the last pass super.close runs even if transactionDepth is still above
                    // zero.
                    if (i >= MAX_TIME_TO_WAIT_FOR_TRANSCATION_ISSUE)
                    {
                        RtLogger.warn(LOG_CHANNEL, "Closing even though we might have pending transactions!");
                        super.close();
                        break;
                    }

                    if (this.transactionDepth > 0)
                    {
                        RtLogger.error(LOG_CHANNEL, "Still pending transactions...while closing so going to wait and retry!");
                    }
                    else
                    {
                        // close if we do not have any transactions open
                        if (this.database.isOpen())
                        {
                            RtLogger.warn(LOG_CHANNEL, "Closing since we do not have any transactions pending.");
                            super.close();
                        }
                        else
                        {
                            // just exit
                            break;
                        }
                    }

                    try
                    {
                        // Gives other threads time to call endTransaction before the next check.
                        Thread.sleep(250);
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
                catch (Exception e)
                {
                    // A failure during close is only logged, and the loop moves on to the next
                    // pass.
                    RtLogger.warn(LOG_CHANNEL, "exception in close");
                }
            }
            else
            {
                // just exit
                break;
            }
        }
    }

    /**
     * Marks the innermost open transaction as successful. endTransaction then commits it, or, if
     * it is nested, only records the success for the outer transaction.
     */
    public void setTransactionSuccessful()
    {
        this.database.setTransactionSuccessful();
    }
    
    /**
     * Ends a transaction opened with beginTransaction and keeps transactionDepth in step, even
     * when ending it fails.
     */
    public void endTransaction()
    {
        // anything can throw an exception here - such as close
        try
        {
            // Exceptions are swallowed so that the decrement below still runs. Otherwise a failure
            // here, for example after the database was closed, would leave transactionDepth too
            // high, and close would then wait through all its passes.
            this.database.endTransaction();
        }
        catch(Exception err)
        {
            
        }
        
        // Decrements even when endTransaction failed, so the count stays matched to the calls to
        // beginTransaction.
        this.transactionDepth--;
        RtLogger.verbose(LOG_CHANNEL, "endTransaction count = " + this.transactionDepth);
    }

    /**
     * Used when SQLite is older than 3.7.11. associations is a flat list of (group id, item id)
     * pairs, and each pair becomes its own one-row INSERT into ZMEDIAGROUPENTRY with ZINDEX 0. All
     * rows share one transaction, so a failure rolls back every row.
     */
    public void insertMediaGroupEntriesSingle(List<Long> associations)
    {
        int count = associations.size();

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPENTRY");
        sql.append(" (");
        sql.append("ZGROUP");
        sql.append(", ");
        sql.append("ZITEM");
        sql.append(", ");
        sql.append("ZINDEX");
        sql.append(") ");
        sql.append(" VALUES ");

        // Remembers the prefix length so the builder can be cut back to INSERT ... VALUES after
        // each statement.
        int maxCharactersIndex = sql.length();

        // Fewer than two elements cannot form a pair. The prefix built above is simply discarded
        // and no transaction is opened.
        if (count < 2)
        {
            return; // nothing to do
        }

        try
        {
            this.database.beginTransaction();

            for(int startIndex = 0; startIndex < count ;)
            {
                // A group id of 0 marks a pair to skip, and its item id is stepped over with it.
                // Example: [5, 10, 0, 11] inserts only the row (5,10,0).
                if(associations.get(startIndex) == 0)
                {
                    startIndex += 2;
                    continue;
                }
                // The ids are Long values written as plain numbers, so no quoting is needed. The
                // list must have even length, because startIndex+1 is read for every pair that is
                // not skipped.
                sql.append("(" + associations.get(startIndex) +"," + associations.get(startIndex+1) + ",0)");
                startIndex += 2;

                RtLogger.verbose(LOG_CHANNEL, "insertMediaGroupEntriesWithSingleRow " + sql.toString());
                this.database.execSQL(sql.toString());
                // Cuts the builder back to the prefix so the next pair does not pile onto the
                // previous row.
                sql.setLength(maxCharactersIndex);
            }

            // Reached only when every row succeeded. endTransaction in the finally block then
            // commits, or rolls back if an exception left this line unreached.
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    /**
     * Inserts (parent group, child group, 0) rows into ZMEDIAGROUPTOGROUP. It uses one multi-row
     * statement per batch when SQLite supports it, and otherwise one statement per pair; both
     * paths take the same flat pair list.
     */
    public void insertMediaGroupToGroup(List<Long> associations)
    {
        if(supportsMultiRowInsert())
        {
            insertMediaGroupToGroupBatch(associations);
        }
        else
        {
            insertMediaGroupToGroupSingle(associations);
        }
    }    
    
    /**
     * Builds INSERT ... VALUES (p, c, 0), (p, c, 0) ... and runs it through executeSql. Each flush
     * gets its own transaction, so if a later flush throws, rows from earlier flushes stay
     * written.
     */
    public void insertMediaGroupToGroupBatch(List<Long> associations)
    {
        int count = associations.size();

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPTOGROUP");
        sql.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");
        sql.append(" VALUES ");
        
        if(count < 2)
        {
            return; // nothing to do
        }
        
        // firstRow decides whether a comma separator is needed. After the loop it also tells
        // whether a statement is still waiting to run.
        boolean firstRow = true;
        for(int startIndex = 0; startIndex < count ;)
        {
            if(associations.get(startIndex) == 0)
            {
                startIndex +=  2;
                continue;
            }
            sql.append((firstRow ? " (" : ", (") + associations.get(startIndex)  + ", " + associations.get(startIndex+1) + ", 0)");
            startIndex +=  2;
            firstRow = false;
            
            // The check uses the list position, which advances by two per pair, so a full
            // statement carries 500 pairs, flushed at positions 1000, 2000 and so on. If the pair
            // ending on a multiple is skipped, no flush happens there and the statement keeps
            // growing until the next multiple.
            if((startIndex % MultiRowInsertBatchSize) == 0)
            {
                executeSql(sql.toString());
                sql.setLength(0);
                sql.append("INSERT INTO ");
                sql.append("ZMEDIAGROUPTOGROUP");
                sql.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");
                sql.append(" VALUES ");
                firstRow = true;
            }            
        }
        // Runs the remainder. When no row was appended since the last flush, or at all, nothing
        // runs, so an INSERT with an empty VALUES list is never sent.
        if(!firstRow)
        {
            executeSql(sql.toString());
        }
    }
    
    /**
     * Uses the same pair layout and skip rule as the batch form, but sends one INSERT per pair
     * inside a single transaction, so either every row is written or none is.
     */
    public void insertMediaGroupToGroupSingle(List<Long> associations)
    {
        int count = associations.size();
        
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPTOGROUP");
        sql.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");
        sql.append(" VALUES ");
        int maxCharactersIndex = sql.length();
        if(count < 2)
        {
            return; // nothing to do
        }
        
        try
        {
            this.database.beginTransaction();
            
            for(int startIndex = 0; startIndex < count;)
            {
                if(associations.get(startIndex) == 0)
                {
                    startIndex +=  2;
                    continue;
                }
                sql.append("("+ associations.get(startIndex) + ", " + associations.get(startIndex+1) + ", 0)");
                startIndex +=  2;
                RtLogger.verbose(LOG_CHANNEL, "insertMediaGroupToGroupEntriesWithSingleRow sql " + sql);
                this.database.execSQL(sql.toString());
                sql.setLength(maxCharactersIndex);
            }
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
    }
    
    
    /**
     * Removes every ZMEDIAGROUPENTRY row of the given groups with a WHERE clause such as
     * (ZGROUP=3)OR(ZGROUP=7). Each flush runs in its own transaction through executeSql, and an
     * empty list runs nothing.
     */
    public void deleteMediaGroupEntries(List<Long> mediaGroupIdOnly)
    {        
        int count = mediaGroupIdOnly.size();

        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append("ZMEDIAGROUPENTRY");
        sql.append(" WHERE ");

        boolean firstRow = true;
        int startIndex = 0;
        while (startIndex < count)
        {
            // Here each element is one id, so the modulo check below flushes exactly every 1000
            // ids, unlike the pair-based inserters.
            sql.append((firstRow ? "(" : "OR(") + "ZGROUP" + "=" + mediaGroupIdOnly.get(startIndex) + ")");
            startIndex++;
            firstRow = false;

            if ((startIndex % MultiRowInsertBatchSize) == 0)
            {
                this.executeSql(sql.toString());
                sql.setLength(0);
                sql.append("DELETE FROM ");
                sql.append("ZMEDIAGROUPENTRY");
                sql.append(" WHERE ");
                firstRow = true;
            }
        }

        if (!firstRow)
        {
            executeSql(sql.toString());
        }
    }

    /**
     * Multi-row counterpart of insertMediaGroupEntriesSingle. Pairs from associations become rows
     * (group, item, 0) of one INSERT per flush. Example: [5, 10, 0, 11, 5, 12] produces INSERT
     * INTO ZMEDIAGROUPENTRY (ZGROUP, ZITEM, ZINDEX)  VALUES (5,10,0),(5,12,0).
     */
    public void insertMediaGroupEntriesBatch(List<Long> associations)
    {
        int count = associations.size();

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPENTRY");
        sql.append(" (");
        sql.append("ZGROUP");
        sql.append(", ");
        sql.append("ZITEM");
        sql.append(", ");
        sql.append("ZINDEX");
        sql.append(") ");
        sql.append(" VALUES ");

        if (count < 2)
        {
            return; // nothing to do
        }

        boolean firstRow = true;
        for(int startIndex = 0; startIndex < count ;)
        {
            if(associations.get(startIndex) == 0)
            {
                startIndex +=  2;
                continue;
            }
            sql.append((firstRow ? "(" : ",(")+ associations.get(startIndex) + "," + associations.get(startIndex+1) +",0)" );

            startIndex +=  2;
            firstRow = false;

            // Same flush rule as insertMediaGroupToGroupBatch: the list position steps by two, so
            // a full flush carries 500 pairs, and the prefix is then rebuilt from scratch.
            if((startIndex % MultiRowInsertBatchSize) == 0)
            {
                executeSql(sql.toString());

                sql.setLength(0);
                sql.append("INSERT INTO ");
                sql.append("ZMEDIAGROUPENTRY");
                sql.append(" (");
                sql.append("ZGROUP");
                sql.append(", ");
                sql.append("ZITEM");
                sql.append(", ");
                sql.append("ZINDEX");
                sql.append(") ");
                sql.append(" VALUES ");

                firstRow = true;
            }
        }

        if (!firstRow)
        {
            executeSql(sql.toString());
        }
    }

    /**
     * Chooses the path from the SQLite capability probed once per process. Callers pass the same
     * flat list of (group, item) pairs to either path.
     */
    public void insertMediaGroupEntries(List<Long> associations)
    {
        if(supportsMultiRowInsert())
        {
            insertMediaGroupEntriesBatch(associations);
        }
        else
        {
            insertMediaGroupEntriesSingle(associations);
        }
    }

    /**
     * Inserts an entity into the table of its class.
     * @throws android.database.sqlite.SQLiteException
     */
    public long insertEntity(MediaEntity2 entity, boolean failOnConflict) {
        // The table comes from the entity's class through the schema. FAIL stops on a constraint
        // conflict and raises SQLiteException, while REPLACE deletes the clashing row first. The
        // result is the row id from insertRow, and the new entity is not placed in the uniquing
        // stores here.
        Table2 table = this.schema.getTableForEntity(entity);
        String conflictAlgorithm = failOnConflict ? "FAIL" : "REPLACE";
        long result; 
        
        try
        {            
            // Runs in its own transaction, so a failed insert leaves no partial row; if the caller
            // already opened a transaction, this one nests inside it.
            this.database.beginTransaction();
                        
            result = insertRow(table, entity.getObjectID(), entity.getValues(), conflictAlgorithm);
            
            this.database.setTransactionSuccessful();    
           
        }
        catch (SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL_APPLICATION, "insert failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
        return result;
    }

    /**
     * Turns caching off for the whole process: the LRU cache is dropped and the static flag is
     * cleared, so later MediaItem lookups go through the weak itemStorage. Objects held in the old
     * cache are not carried over, so the next read of those rows builds new objects.
     */
    public void resetCaches()
    {
    	if (cacheEnabled)
    	{
    		lruCache = null;
    		cacheEnabled = false;
    	}

        // A fresh weak store replaces any existing itemStorage and drops its entries as well. This
        // happens on every call, not only the first.
        if (this.lruCache == null)
        {
            this.itemStorage = new WeakValueSparseArray<MediaEntity2>();
        }
    }

    /**
     * Adds a parent-to-child link in ZMEDIAGROUPTOGROUP with an explicit index. A row that
     * conflicts with an existing one replaces it (see insertRelation).
     */
    public void insertGroupToGroupRelation(long parentGroupId, long groupId, int index)
    {
        insertRelation("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", parentGroupId,
                "ZGROUP", groupId,
                "ZINDEX", index);
    }

    /**
     * Collects everything shared to a participant. Items are sorted with the query's type-0
     * descriptors and groups with its type-1 descriptors, and the groups are appended after the
     * items. Limit category 1 applies to each half separately, so up to twice the limit can come
     * back.
     */
    public List<MediaEntity2> queryShareToEventsItemsAndGroups(long participantId, MediaQuery mediaQuery)
    {
        String itemSortClause = buildSortClauseForType(mediaQuery, 0);
        String groupSortClause = buildSortClauseForType(mediaQuery, 1);

        String limitClause = getLimitClause(mediaQuery, 1);

        String participantColumn = DatabaseSchema.SHARE_TO_PARTICIPANT_COLUMN;
        String entityColumn = DatabaseSchema.SHARE_TO_ENTITY_COLUMN;

        List<MediaEntity2> resultGroup = queryRelation("ZSHARETOEVENTSV3", participantColumn, participantId,
                entityColumn, MediaItem.class, itemSortClause, limitClause);

        resultGroup.addAll(queryRelation("ZSHARETOEVENTSV3", participantColumn, participantId,
                entityColumn, MediaItemGroup.class, groupSortClause, limitClause));

        return resultGroup;
    }

    /**
     * Share-from counterpart of the method above, but the type-0 sort is used for both halves.
     * Because each half is loaded and ordered on its own table, the list is always items first,
     * then groups.
     */
    public List<MediaEntity2> queryShareFromEventItemsAndGroups(long participantId, MediaQuery mediaQuery)
    {
        String sortClause = buildSortClauseForType(mediaQuery, 0);

        String limitClause = getLimitClause(mediaQuery, 1);

        String participantColumn = DatabaseSchema.SHARE_FROM_PARTICIPANT_COLUMN;
        String entityColumn = DatabaseSchema.SHARE_FROM_ENTITY_COLUMN;
        
        List<MediaEntity2> resultGroup = queryRelation("ZSHAREFROMEVENTSV3", participantColumn, participantId,
                entityColumn, MediaItem.class, sortClause, limitClause);

        resultGroup.addAll(queryRelation("ZSHAREFROMEVENTSV3", participantColumn, participantId,
                entityColumn, MediaItemGroup.class, sortClause, limitClause));

        return resultGroup;
    }

    /**
     * Returns the participants linked to a group through share-to rows whose event type column
     * equals 1. Sort descriptor set 2 and limit category 3 apply.
     */
    public List<MediaEntity2> queryShareToEventsOfType1(long groupId, MediaQuery mediaQuery)
    {
        String sortClause = buildSortClauseForType(mediaQuery, 2);
        String limitClause = getLimitClause(mediaQuery, 3);

        return queryRelationFiltered("ZSHARETOEVENTSV3", DatabaseSchema.SHARE_TO_ENTITY_COLUMN, groupId,
                DatabaseSchema.SHARE_TO_PARTICIPANT_COLUMN, ShareParticipant.class, ShareEvent.EVENT_TYPE, Integer.valueOf(1), sortClause, limitClause);
    }

    /**
     * Same as the type-1 query except that the event type value is 2.
     */
    public List<MediaEntity2> queryShareToEventsOfType2(long groupId, MediaQuery mediaQuery)
    {
        String sortClause = buildSortClauseForType(mediaQuery, 2);
        String limitClause = getLimitClause(mediaQuery, 3);

        return queryRelationFiltered("ZSHARETOEVENTSV3", DatabaseSchema.SHARE_TO_ENTITY_COLUMN, groupId,
                DatabaseSchema.SHARE_TO_PARTICIPANT_COLUMN, ShareParticipant.class, ShareEvent.EVENT_TYPE, Integer.valueOf(2), sortClause, limitClause);
    }

    /**
     * Share-from form of the type-1 query. Its limit comes from category 2, whereas the share-to
     * queries use category 3.
     */
    public List<MediaEntity2> queryShareFromEventsOfType1(long groupId, MediaQuery mediaQuery)
    {
        String sortClause = buildSortClauseForType(mediaQuery, 2);
        String limitClause = getLimitClause(mediaQuery, 2);

        return queryRelationFiltered("ZSHAREFROMEVENTSV3", DatabaseSchema.SHARE_FROM_ENTITY_COLUMN, groupId,
                DatabaseSchema.SHARE_FROM_PARTICIPANT_COLUMN, ShareParticipant.class, ShareEvent.EVENT_TYPE, Integer.valueOf(1), sortClause, limitClause);
    }

    /**
     * Same as queryShareFromEventsOfType1 with event type 2.
     */
    public List<MediaEntity2> queryShareFromEventsOfType2(long groupId, MediaQuery mediaQuery)
    {
        String sortClause = buildSortClauseForType(mediaQuery, 2);
        String limitClause = getLimitClause(mediaQuery, 2);

        return queryRelationFiltered("ZSHAREFROMEVENTSV3", DatabaseSchema.SHARE_FROM_ENTITY_COLUMN, groupId,
                DatabaseSchema.SHARE_FROM_PARTICIPANT_COLUMN, ShareParticipant.class, ShareEvent.EVENT_TYPE, Integer.valueOf(2), sortClause, limitClause);
    }

    /**
     * Returns the items linked to a group through ZMEDIAGROUPENTRY, sorted by type-0 descriptors
     * and capped by limit category 5.
     */
    public List<MediaEntity2> queryGroupItems(long groupId, MediaQuery mediaQuery)
    {
        String sortClause = buildSortClauseForType(mediaQuery, 0);

        String limitClause = getLimitClause(mediaQuery, 5);
        
        return queryRelation("ZMEDIAGROUPENTRY", "ZGROUP", groupId,
                "ZITEM", MediaItem.class, sortClause, limitClause);
    }

    /**
     * Reverse lookup: returns the groups that contain the given item. It uses the same entry table
     * with the columns swapped, the type-1 sort and limit category 4.
     */
    public List<MediaEntity2> queryGroupChildGroups(long itemId, MediaQuery mediaQuery)
    {
        String groupSortClause = buildSortClauseForType(mediaQuery, 1);
        String limitClause = getLimitClause(mediaQuery, 4);
        
        return queryRelation("ZMEDIAGROUPENTRY", "ZITEM", itemId,
                "ZGROUP",
                MediaItemGroup.class, groupSortClause, limitClause);
    }

    /**
     * Returns the child groups from ZMEDIAGROUPTOGROUP with no sort and no limit. A null limit
     * makes queryRelationFiltered read every linked id and makes loadEntities use full batches of
     * 999 ids.
     */
    public List<MediaEntity2> queryChildGroups(long groupId)
    {
        return queryRelation("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", groupId,
                "ZGROUP", MediaItemGroup.class, null, null);
    }

    /**
     * Each call advances the purge counter before building the SELECT, so the weak stores are
     * compacted on every eleventh query. The returned cursor belongs to the caller, who must close
     * it and can turn its rows into entities with readEntity.
     */
    public Cursor queryMedia(MediaQuery mediaQuery)
    {
        maybeClearCaches();

        Table2 table = this.schema.getTable(mediaQuery.getType());

        String sql = buildQuerySql(mediaQuery);
        RtLogger.verbose(LOG_CHANNEL, "query -- table " + table.tableName + " SQL: " + sql );
        return this.database.rawQuery(sql, null);
    }

    /**
     * Runs the count(*) form of the same SELECT and reads the first column of the first row. It
     * returns -1 only when rawQuery yields no cursor. ORDER BY is left out for counts, but a LIMIT
     * from the query still applies.
     */
    public int countMedia(MediaQuery mediaQuery)
    {
        Table2 table = this.schema.getTable(mediaQuery.getType());
        String sql = buildSelectSql(mediaQuery, true);
        RtLogger.verbose(LOG_CHANNEL, "query -- table " + table.tableName + " SQL: " + sql);

        Cursor c = this.database.rawQuery(sql, null);

        int rowCount = -1;
        if (c != null)
        {
            try
            {
                // A count(*) select returns a row even when nothing matches, so getInt reads 0 in
                // that case.
                c.moveToFirst();
                rowCount = c.getInt(0);
            }
            finally
            {
                c.close();
            }
        }

        return rowCount;
    }

    /**
     * Returns 1 for an entity with a non-zero id, and 0 otherwise, including for null. For a
     * MediaItem under the LRU cache, the given instance is put back into the cache and replaces
     * any older object for that id. For classes with a weak store, the entry is deleted so the
     * next read builds a new object.
     */
    public int evictEntity(MediaEntity2 entity)
    {
        int retVal = 0;
        long objectId = (null != entity) ? entity.getObjectID() : 0;

        if (objectId != 0)
        {
        	Class<?> entityClass = entity.getClass();
            if (usesLruCache(entityClass, entity))
            {
                putInLruCache(objectId, entityClass, entity);
            }
            else
            {
                WeakValueSparseArray<MediaEntity2> storage = storageFor(entityClass);
                if (storage != null)
                {
                    storage.delete(objectId);
                }
            }
            retVal = 1; // processed
        }
        return retVal;
    }

    /**
     * Unlike evictEntity, MediaItem entries are removed from the LRU cache here. Null elements are
     * skipped, and zero ids are passed through unchanged.
     */
    public <T extends MediaEntity2> void evictEntities(List<T> entities)
    {
        for (T entity : entities)
        {
            if (entity == null) continue;

            long objectId = entity.getObjectID();
            Class<?> entityClass = entity.getClass();
            if (usesLruCache(entityClass, entity))
            {
                removeFromLruCache(objectId, entityClass);
            }
            else
            {
                WeakValueSparseArray<MediaEntity2> storage = storageFor(entityClass);
                if (storage != null)
                {
                    storage.delete(objectId);
                }
            }
        }
    }

    /**
     * Applies the same column updates to every row that matches the query's predicates. With no
     * predicates the UPDATE has no WHERE clause and touches the whole table. The uniquing stores
     * are not changed, so objects already loaded keep their in-memory values.
     */
    public void updateMedia(MediaQuery query, List<UpdateOperation> operations)
    {
        Table2 table = this.schema.getTable(query.getType());
        // objectId 0 keeps the id column out of the SET list.
        String updateString = buildUpdateAssignments(operations, 0, table, false);
        String whereClause = buildWhereClause(query, null);

        // build sql string
        StringBuilder sql = new StringBuilder();
        // An empty where clause, meaning no predicates, selects the unqualified UPDATE.
        if (!(whereClause != null && !whereClause.isEmpty()))
        {
        	sql.append("UPDATE ").append(table.tableName).append(" SET ").append(updateString);
        	RtLogger.verbose(LOG_CHANNEL, "update query -- " + sql.toString());
        }
        else
        {
        	sql.append("UPDATE ").append(table.tableName).append(" SET ").append(updateString).append(" WHERE ").append(whereClause);
        	RtLogger.verbose(LOG_CHANNEL, "update query -- " + sql.toString());
        }
        
        // execute on SQL
        try
        {
            this.database.beginTransaction();
            this.database.execSQL(sql.toString());
            this.database.setTransactionSuccessful();
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    /**
     * Builds the SET part of an UPDATE statement from the update operations.
     */
    public String buildUpdateAssignments(List<UpdateOperation> operations, long objectId, Table2 table, boolean reserved)
    {
        // Each operation is compared with every column by property, and the last matching column
        // decides its assignment text. The assignments are joined with ', '.
        ColumnDef[] columns = table.columns;
        StringBuilder assignments = new StringBuilder();
        boolean firstAssignment = true;

        for (UpdateOperation operation : operations)
        {
            String assignment = null;
            for (int i = 0; i < columns.length; i++)
            {
                ColumnDef column = columns[i];
                String columnName = column.columnName;
                MediaProperty property = column.property;
                Object value = operation.getValue();

                if (operation.getProperty().equals(property))
                {
                    switch (operation.getOperationType())
                    {
                        case SET:
                            // SET renders the value as SQL text through PropertySqlMapper
                            // according to the column's definition.
                            assignment = columnName + " = " + PropertySqlMapper.toSql(value, column);
                            break;
                        case CLEAR:
                            assignment = columnName + " = NULL";
                            break;
                        // Bit operations need an integer column (type 1). BIT_SET ORs the mask
                        // into the current value and treats NULL as 0. Example: BIT_SET with 4 on
                        // column F gives F = ((SELECT CASE WHEN F IS NULL THEN 0 ELSE F END) | 4).
                        case BIT_SET:
                            if (column.type != 1)
                            {
                                throw new IllegalArgumentException("P -> SQL failed: <" + columnName + ", " + property + ", "
                                        + value.getClass().getName());
                            }
                            assignment = columnName + " = ((SELECT CASE WHEN " + columnName + " IS NULL THEN 0 ELSE " + columnName + " END) | "
                                    + value + ")";
                            break;
                        // BIT_CLEAR ANDs the column with the complement of the mask. Unlike
                        // BIT_SET, a NULL column stays NULL, because NULL & x is NULL in SQLite.
                        case BIT_CLEAR:
                            if (column.type != 1)
                            {
                                throw new IllegalArgumentException("P -> SQL failed: <" + columnName + ", " + property + ", "
                                        + value.getClass().getName());
                            }
                            assignment = columnName + " = (" + columnName + " & ~" + value + ")";
                            break;
                        default:
                            break;
                    }
                }
            }

            if (firstAssignment)
            {
                assignments.append(assignment);
                firstAssignment = false;
            }
            else
            {
                assignments.append(", ");
                assignments.append(assignment);
            }
        }

        // A non-zero objectId appends an assignment of the id column itself, with a comma in front
        // only if other assignments exist. Example: one SET plus objectId 9 ends with ,<id column>
        // = 9.
        if (objectId != 0)
        {
            assignments.append(!firstAssignment ? "," : "");
            assignments.append(DatabaseSchema.idProperty.getName());
            assignments.append(" = ");
            assignments.append(Long.valueOf(objectId));
        }

        return assignments.toString();
    }

    /**
     * Deletes items in the database based on a query.
     * @param query
     * @return
     */
    public int deleteMedia(MediaQuery query)
    {
        // Deletes rows by the query's predicates and returns the count reported by
        // SQLiteDatabase.delete. An empty where string leaves the delete without a WHERE.
        // Afterwards the whole uniquing store for the query type is dropped, not only the entries
        // for the deleted ids.
        Table2 table = this.schema.getTable(query.getType());

        String where = buildWhereClause(query, null);

        RtLogger.verbose(LOG_CHANNEL, "delete query -- table " + table.tableName + " SQL where: " + where);
        int affectedEntries = this.database.delete(table.tableName, where, null);

        dumpUniquingStorage(query.getType());
        return affectedEntries;
    }

    /**
     * Sever the relation between two entities.
     * @throws android.database.sqlite.SQLiteException
     */
    public void deleteMediaGroupEntry(long mediaGroupId, long mediaItemId)
    {
        // With both ids non-zero this deletes the single link. A zero on one side deletes every
        // link of the other side, and two zeros throw IllegalArgumentException (see
        // deleteRelation).
        deleteRelation("ZMEDIAGROUPENTRY", "ZGROUP", mediaGroupId,
                "ZITEM", mediaItemId);
    }

    /**
     * Delete an entity from the database.
     * @param entity
     * @return
     */
    public long deleteMediaEntity(MediaEntity2 entity)
    {
        // Deletes by id and removes the object from its uniquing store within one transaction; if
        // the delete throws, the store is left as it was. Returns the number of rows removed,
        // which is 0 when no row had that id.
        Table2 table = this.schema.getTableForEntity(entity);
        long objectId = entity.getObjectID();
        // The id column name comes from the string form of idProperty, and the id itself is bound
        // rather than written into the SQL.
        String where = DatabaseSchema.idProperty + " = ?";
        String[] bindings = { String.valueOf(objectId) };
        long affectedEntries;
        
        try
        {
            this.database.beginTransaction();
            affectedEntries = this.database.delete(table.tableName, where, bindings);
            removeEntity(objectId, entity.getClass());
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL,"delete failed sql" +  e.getMessage(), e);
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }

        return affectedEntries;
    }

    /**
     * Update an entity in the database.
     * @param entity
     * @return
     */
    public long updateEntity(MediaEntity2 entity) {
        // Writes all of the entity's values, converted by PropertySqlMapper, to its row and
        // returns the number of rows changed. evictEntity runs inside the transaction, so with the
        // LRU cache active a MediaItem instance becomes the cached object for its id before the
        // commit in endTransaction.
        Table2 table = this.schema.getTableForEntity(entity);
        long objectId = entity.getObjectID();
        ContentValues contentValues = PropertySqlMapper.toContentValues(entity.getValues(), objectId, table);

        String where = DatabaseSchema.idProperty + " = ?";
        String[] bindings = { String.valueOf(objectId) };
        long affectedEntries;
        try
        {
            this.database.beginTransaction();
            affectedEntries = this.database.update(table.tableName, contentValues, where, bindings);
            evictEntity(entity);
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "update failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
        return affectedEntries;
    }

    /**
     * Recomputes one group's item count with SQL that the schema builds. It opens no transaction
     * of its own, so it joins the caller's transaction if one is open.
     */
    public void updateGroupItemCount(long groupId)
    {
        String groupIdStatement = String.valueOf(groupId);
        String sql = this.schema.buildItemCountUpdateSql(groupIdStatement);
        this.database.execSQL(sql);
    }

    
    /**
     * Runs one statement in its own transaction and rethrows any SQLiteException. endTransaction
     * in the finally block rolls back when setTransactionSuccessful was not reached. The batch
     * inserters and deleteMediaGroupEntries use it for every flush.
     */
    public void executeSql(String sql) 
    {
        try
        {
            this.database.beginTransaction();
            this.database.execSQL(sql);
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e) 
        {
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    /**
     * Full-row form of buildSelectSql; countMedia uses the count form instead.
     */
    public String buildQuerySql(MediaQuery mediaQuery)
    {
        return this.buildSelectSql(mediaQuery, false);
    }
    
    /**
     * Looks up the live object for an id without touching the database. MediaItem comes from the
     * LRU cache while caching is on, and other classes come from their weak store. Returns null
     * for unknown ids and for classes without a store, and readEntity then builds a new object.
     */
    public MediaEntity2 getEntity(long objectId, Class<?> entityClass)
    {
        MediaEntity2 entity = null;

        if (this.usesLruCache(entityClass, null))
        {
            entity = getFromLruCache(objectId, entityClass);
        }
        else
        {
            WeakValueSparseArray<MediaEntity2> storage = this.storageFor(entityClass);
            if (storage != null)
            {
                entity = storage.get2(objectId);
            }
        }
        return entity;
    }    
    
    /**
     * Reads the current cursor row. The row id is read first, so an object that is already loaded
     * is reused without parsing the other columns. Only on a miss are all mapped columns copied
     * into a PropertyMap and a fully populated entity created (isFault false). A cached object is
     * returned as it is, even if the row now holds newer values.
     */
    public MediaEntity2 readEntity(Cursor cursor, Class<?> entityType)
    {
        long objectId = PropertySqlMapper.readRowId(cursor);
        MediaEntity2 entity = getEntity(objectId, entityType);
        if(entity == null)
        {
            Table2 tableMapping = this.schema.getTableForClass(entityType);
            PropertyMap values = new PropertyMap(tableMapping.columns.length);
            PropertySqlMapper.fillMap(cursor, values, tableMapping.columns);
            entity = createEntity(entityType, objectId, false, values, null);
        }

        return entity;
    }
    
    /**
     * Resolves the concrete class from type columns in values, builds the object through
     * PropertySqlMapper, and registers it for uniquing under the resolved class. Returns null when
     * construction fails, while a failure to store the object is only logged.
     */
    private MediaEntity2 createEntity(Class<?> entityClass, long objectId, boolean isFault, PropertyMap values, PropertySet prefetchedProperties)
    {
        MediaEntity2 entity = null;
        Class<?> realEntityClass = entityClass;
        try
        {
            // Polymorphic handling
            if (MediaItemGroup.class == entityClass)
            {
                Object groupType = values.get(MediaItemGroup.PROPERTY_GROUP_TYPE);
                if(groupType instanceof Integer)
                {
                    // Group type values select subclasses: 2 AlbumGroup, 4 EventGroup, 8
                    // RealTimesGroup, 16 PhotoCollage, 32 StickeredPhoto. Any other value, or a
                    // missing or non-Integer type, falls back to AlbumGroup.
                    if ((Integer)groupType == 2)
                        realEntityClass = AlbumGroup.class;
                    else if ((Integer)groupType == 4)
                        realEntityClass = EventGroup.class;
                    else if ((Integer)groupType == 8)
                        realEntityClass = RealTimesGroup.class;
                    else if ((Integer)groupType == 16)
                        realEntityClass = PhotoCollage.class;
                    else if ((Integer)groupType == 32)
                        realEntityClass = StickeredPhoto.class;
                    else
                        realEntityClass = AlbumGroup.class;
                }
                else
                {
                    realEntityClass = AlbumGroup.class;
                }

            }
            else if (SharedFromEvent.class == entityClass)
            {
                // Share events default to the group form, and only event type 2 selects the
                // participant form. The same rule holds for share-to events below.
                realEntityClass = GroupSharedFromEvent.class;

                Object eventType = values.get(ShareEvent.EVENT_TYPE);
                if((eventType instanceof  Integer) && ((Integer) eventType == 2))
                {
                    realEntityClass = ParticipantSharedFromEvent.class;
                }
            }
            else if (SharedToEvent.class == entityClass)
             {
                 realEntityClass = GroupSharedToEvent.class;
                 
                 Object eventType = values.get(ShareEvent.EVENT_TYPE);
                 if((eventType instanceof  Integer) && ((Integer) eventType == 2))
                 {
                     realEntityClass = ParticipantSharedToEvent.class;
                 }
             }
            else if (Notification.class == entityClass)
            {
                Object notificationType = values.get(Notification.NOTIFICATION_TYPE);

                if (notificationType instanceof Integer)
                {
                    // Notification types 1 and 2 select the update and change notifications, and
                    // 4, 8 and 16 all select MediaNotification. Any other value is logged and
                    // treated as LibraryUpdateNotification.
                    if ((Integer)notificationType == 1)
                        realEntityClass = LibraryUpdateNotification.class;
                    else if ((Integer) notificationType == 2)
                        realEntityClass = LibraryChangeNotification.class;
                    else if ((Integer) notificationType == 4 ||
                            (Integer) notificationType == 8 ||
                            (Integer) notificationType == 16)
                        realEntityClass = MediaNotification.class;
                    else
                    {
                        RtLogger.error(
                                LOG_CHANNEL, "Unhandled Notification type, defaulting to like, notificationType = "
                                        + (Integer)notificationType);

                        realEntityClass = LibraryUpdateNotification.class;
                    }
                }
                else
                {
                    realEntityClass = LibraryUpdateNotification.class;
                }
            }
            
            entity = PropertySqlMapper.createEntity(realEntityClass, objectId, isFault, values, prefetchedProperties);
        }
        catch (Exception e2)
        {
            String errorMsg = "createMediaEntityFromCursor failed.";
            RtLogger.errorWithThrowable(LOG_CHANNEL, errorMsg, e2);
            // entity is still null here, so callers such as loadEntities receive a null element
            // for a row that failed to build.
            return entity;
        }

        try
        {
            // Stored under the resolved class, so storageFor decides where it goes. For example,
            // AlbumGroup maps to groupStorage, while PhotoCollage and the notification classes
            // have no store and are not uniqued.
            storeEntity(objectId, realEntityClass, entity);
        }
        catch (Exception e3)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "Failed to addNewMediaEntityToUniquingStorage for ." + realEntityClass + entity, e3);
        }

        return entity;
    }
    
    
    /**
     * Maps query types 0, 1 and 2 to items, groups and participants. Any other value is logged and
     * leaves every store as it is.
     */
    void dumpUniquingStorage(int category) 
    {
        switch (category) 
        {
            case 0:
                dumpStorage(MediaItem.class);
                break;
            case 1:
                dumpStorage(MediaItemGroup.class);
                break;
            case 2:
                dumpStorage(ShareParticipant.class);
                break;
            default:
                RtLogger.debug(LOG_CHANNEL, "Unhanled queryType in dumpUniquingStorage: " + category);
        }
    }
    
    /**
     * Clears the store that storageFor uses for the class. For MediaItem both the weak storage and
     * the LRU cache are emptied, since either one may be active. A null class clears the three
     * weak stores but not the LRU cache.
     */
    private void dumpStorage(Class<?> entityType) 
    {
        if (entityType == MediaItem.class)
        {
            if (itemStorage != null)
            {
                itemStorage.clear();
            }

            if (lruCache != null)
            {
                RtLogger.info(LOG_CHANNEL, "Dumping cache");
                lruCache.evictAll();
            }
        }
        else if (entityType == MediaItemGroup.class)
        {
            if (groupStorage != null)
            {
                groupStorage.clear();
            }
        }
        else if (entityType == AlbumGroup.class)
        {
            if (groupStorage != null)
            {
                groupStorage.clear();
            }
        }
        else if (entityType == EventGroup.class)
        {
            if (groupStorage != null)
            {
                groupStorage.clear();
            }
        }
        else if (entityType == RealTimesGroup.class)
        {
            if (groupStorage != null)
            {
                groupStorage.clear();
            }
        }
        else if (entityType == ShareParticipant.class)
        {
            if (participantStorage != null)
            {
                participantStorage.clear();
            }
        }
        else if (entityType == null) 
        {
            if (itemStorage != null)
            {
                itemStorage.clear();
            }

            if (groupStorage != null)
            {
                groupStorage.clear();
            }

            if (participantStorage != null)
            {
                participantStorage.clear();
            }
            
        }
        else
        {
            RtLogger.debug(LOG_CHANNEL, "Unhanled entityClass in dumpUniquingStorage: " + entityType);
        }
    }
    
    /**
     * Called by the base helper for a fresh file. It builds the full current schema first, then
     * the indexes and then the triggers, so every index and trigger finds its table. All
     * statements run in one transaction through executeStatements.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        RtLogger.debug(LOG_CHANNEL, "createTables");

        List<String> tableSqlList = new ArrayList<String>();
        List<Table2> allTables = this.schema.getSchemaEntries();
        for (Table2 table : allTables)
        {
            String createTableClause = createTableSql(table);
            tableSqlList.add(createTableClause);
        }

        // all indexes
        List<String> indexes = this.schema.getIndexStatements();
        for (String index : indexes)
        {
            tableSqlList.add(index);
        }

        // Sync triggers
        List<String> triggers = this.schema.getSyncTriggerStatements();
        for (String trigger : triggers)
        {
            tableSqlList.add(trigger);
        }

        executeStatements(tableSqlList, db);
    }
    

    /**
     * Only logs; the base class handles the rest of opening.
     */
    @Override
    public void onOpen(SQLiteDatabase db) 
    {
        RtLogger.debug(LOG_CHANNEL, "onOpen");

        super.onOpen(db);
    }
    
    /**
     * The cases have no break, so each step from the stored version onward runs in order until 14
     * to 15, whose break ends the chain. Example: oldVersion 9 runs the 9-to-10 step with the
     * item-count migration, then 10-to-11 through 14-to-15. newVersion is not consulted.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // each step runs with the channel at level 3 and restores the previous level afterwards
        switch (oldVersion) 
        {
	        case 1: // 2
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	            // The schema statements run first so that the data migration below can use the new
	            // layout.
	            List<String> updateExistingTablesSQLList = this.schema.upgradeFrom1To2(db);
	            executeStatements(updateExistingTablesSQLList, db);
	
	            this.migrateFromVersion1To2(db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 2: // 3
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	            List<String> updateAddPartsTablesSQLList = this.schema.upgradeFrom2To3(db);
	            executeStatements(updateAddPartsTablesSQLList, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 3: // 4
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	        	List<String> updateMorePartsTablesSQLList = this.schema.upgradeFrom3To4(db);
	            executeStatements(updateMorePartsTablesSQLList, db);
	
	            this.schema.clearInvalidTitles();
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 4: // 5
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	        	List<String> updateMorePartsTablesSQLList2 = this.schema.upgradeFrom4To5(db);
	            executeStatements(updateMorePartsTablesSQLList2, db);
	            
	            // Deletes every ZMEDIAGROUP row after the 4-to-5 schema change, so a database
	            // upgraded from below version 5 starts with no groups.
	            this.clearMediaGroups(db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 5: // 6
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	           	List<String> updateMorePartsTablesSQLList3 = this.schema.upgradeFrom5To6(db);
	            executeStatements(updateMorePartsTablesSQLList3, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 6: // 7
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	        	List<String> updateMorePartsTablesSQLList4 = this.schema.upgradeFrom6To7(db);
	            executeStatements(updateMorePartsTablesSQLList4, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 7: // 8
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	        	List<String> updateMorePartsTablesSQLList5 = this.schema.upgradeFrom7To8(db);
	            executeStatements(updateMorePartsTablesSQLList5, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 8: // 9
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	        	List<String> updateMorePartsTablesSQLList6 = this.schema.upgradeFrom8To9(db);
	            executeStatements(updateMorePartsTablesSQLList6, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 9: // 10
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	        	List<String> updateMorePartsTablesSQLList7 = this.schema.upgradeFrom9To10(db);
	            executeStatements(updateMorePartsTablesSQLList7, db);

		        // Item counts are recomputed from both the entry links and the group-to-group
		        // links once the 9-to-10 schema is in place.
		        this.migrateGroupItemCounts(db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 10: // 11
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	            List<String> updateMorePartsTablesSQLList8 = this.schema.upgradeFrom10To11(db);
	            executeStatements(updateMorePartsTablesSQLList8, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 11: // 12
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	            List<String> updateMorePartsTablesSQLList9 = this.schema.upgradeFrom11To12(db);
	            executeStatements(updateMorePartsTablesSQLList9, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
	        case 12: // 13
	        {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
	            List<String> updateMorePartsTablesSQLList10 = this.schema.upgradeFrom12To13(db);
	            executeStatements(updateMorePartsTablesSQLList10, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
	        }
		    case 13: // 14
		    {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
			    List<String> updateMorePartsTablesSQLList11 = this.schema.upgradeFrom13To14(db);
			    executeStatements(updateMorePartsTablesSQLList11, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
		    }
            case 14: // 15
            {
	            int level = RtLogger.getChannelLevel(LOG_CHANNEL);
	            RtLogger.setChannelLevel(LOG_CHANNEL, 3);
                List<String> updateMorePartsTablesSQLList13 = this.schema.upgradeFrom14To15(db);
                executeStatements(updateMorePartsTablesSQLList13, db);
	            RtLogger.setChannelLevel(LOG_CHANNEL, level);
                break;
            }
            // Any oldVersion outside 1 to 14 runs no step.
            default:
                break;
        }
    }

	/**
	 * A file whose stored version is newer than 15 cannot be opened. The exception propagates out
	 * of getWritableDatabase to its caller.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        throw new SQLitePersistentStoreDowngradeException("Not possible to downgrade database from version " + oldVersion + " to " + newVersion + ".");
	}
	
    
    /**
     * Runs the statements in order in one transaction. Any failure is logged by its kind and
     * rethrown, and endTransaction then rolls back every statement in the list. Inside onCreate
     * and onUpgrade the base helper already holds a transaction, so this one nests, and a failure
     * also makes the outer transaction roll back. A null list does nothing.
     */
    private void executeStatements(List<String> tableSqlList, SQLiteDatabase db) 
    {
        if(tableSqlList == null) return; 
       
        RtLogger.debug(LOG_CHANNEL, "executeSQLCommands");
        
        try
        {
            db.beginTransaction();
  
            for (String tableClause : tableSqlList)
            {
                db.execSQL(tableClause);
            }

            db.setTransactionSuccessful();
        }
        catch (SQLiteDiskIOException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteFullException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            db.endTransaction();
        }
    }
    
    static List<String> filterMissingColumns(String tableName, List<String> columns, SQLiteDatabase db)
    {
        Cursor c = null;
        
        // make a copy so that we do not modify the passed in list
        List<String> columnsCopy = new ArrayList<String>(columns);
        
        try
        {
            c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            
            if (c != null)
            {
                int columnIndex = c.getColumnIndex("name");
                
                // Without a name column nothing can be matched, so every requested column is
                // reported as missing.
                if (columnIndex == -1)
                {
                    return columnsCopy;
                }
                
                while (c.moveToNext())
                {
                    String paramColumn = c.getString(columnIndex);
                    
                    if (paramColumn != null)
                    {
                        int paramIndex = columnsCopy.indexOf(paramColumn);
                        if (paramIndex >= 0)
                        {
                            // remove this object from copy list
                            RtLogger.debug(LOG_CHANNEL, "checkSchemaForColumnsPresence found column: " + paramColumn);
                            columnsCopy.remove(paramIndex);
                        }
                    }
                }
            }
        }
        catch (SQLiteDiskIOException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteFullException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        
        return columnsCopy;
    }

    /**
     * One UPDATE sets each group's item count to its ZMEDIAGROUPENTRY rows plus its
     * ZMEDIAGROUPTOGROUP child links, correlated on the group's primary key. Example: a group with
     * 3 items and 2 child groups gets 5.
     */
    private void migrateGroupItemCounts(final SQLiteDatabase db)
    {
        RtLogger.error(LOG_CHANNEL, "migrateDataFromVersion4To5");

        final String itemCountColumn = MediaItemGroup.PROPERTY_ITEM_COUNT.getName();
        final MediaProperty primaryKey = MediaEntity2.COLUMN_PRIMARY_KEY;

        try
        {
            // When called from onUpgrade this nests inside the transaction the base helper holds,
            // so a failure rolls back the whole upgrade.
            db.beginTransaction();
            db.execSQL("UPDATE ZMEDIAGROUP  SET " + itemCountColumn
                    + " = (SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE ZGROUP = ZMEDIAGROUP." + primaryKey.getName()
                    + " )  +  (SELECT COUNT(*)FROM ZMEDIAGROUPTOGROUP WHERE  ZMEDIAGROUPTOGROUP.ZPARENTGROUP = ZMEDIAGROUP."
                    + primaryKey.getName() + " )");
            db.setTransactionSuccessful();
        }
        catch (final SQLiteDiskIOException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (final SQLiteFullException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (final SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            db.endTransaction();
        }

        RtLogger.error(LOG_CHANNEL, "migrateDataFromVersion4To5 Completed");
    }
    
    /**
     * Empties ZMEDIAGROUP completely; the link tables are not touched here.
     */
    private void clearMediaGroups(SQLiteDatabase db)
    {
        RtLogger.error(LOG_CHANNEL, "migrateDataFromVersion4To5");

        final String clearGroupsSql = "DELETE FROM " + "ZMEDIAGROUP";

        try
        {
            db.beginTransaction();
            db.execSQL(clearGroupsSql);
            db.setTransactionSuccessful();
        }
        catch (final SQLiteDiskIOException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (final SQLiteFullException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (final SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            db.endTransaction();
        }

        RtLogger.error(LOG_CHANNEL, "migrateDataFromVersion4To5 Completed");
    }

    /**
     * For each group, sets the item count to its entry rows plus the groups whose parent-group
     * persistent id column equals this group's persistent id. This runs right after the 1-to-2
     * schema statements, inside the upgrade transaction.
     */
    private void migrateFromVersion1To2(SQLiteDatabase db)
    {
        RtLogger.error(LOG_CHANNEL, "migrateDataFromVersion1To2");

        Cursor cursor = null;
        final String CONTENT_GROUP_QUERY_SQL =
                "select " + DatabaseSchema.idProperty.getName() + ", " + MediaEntity.PROPERTY_PERSISTENT_ID.getName() +
                " from ZMEDIAGROUP";

        try
        {
            db.beginTransaction();
            cursor = db.rawQuery(CONTENT_GROUP_QUERY_SQL, null);

            while (cursor.moveToNext())
            {
                // The id is read with getInt and widened to long.
                long groupId = cursor.getInt(0);
                String persistentId = cursor.getString(1);

                String sql = "UPDATE ZMEDIAGROUP SET " + MediaItemGroup.PROPERTY_ITEM_COUNT.getName()
                        + " = (Select( (Select count(*) from ZMEDIAGROUPENTRY WHERE ZGROUP=" + groupId
                        + ") + (Select count(*) from ZMEDIAGROUP WHERE "
                        + MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID + "=?))) WHERE "
                        + DatabaseSchema.idProperty.getName() + "=" + groupId;
                // The persistent id is bound, so its text needs no escaping, while the numeric
                // group id is written into the SQL directly.
                db.execSQL(sql, new Object[] { persistentId });
            }
            db.setTransactionSuccessful();
        }
        catch (SQLiteDiskIOException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteFullException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteException e)
        {
            RtLogger.errorWithThrowable(LOG_CHANNEL, "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            db.endTransaction();
        }
        
        RtLogger.error(LOG_CHANNEL, "migrateDataFromVersion1To2 Completed");
    }

    /**
     * Unfiltered form: returns every right-side entity linked to leftPropertyId.
     */
    private List<MediaEntity2> queryRelation(String relationToTable,
            String relationToLeftProperty, long leftPropertyId,
            String relationToRightProperty, Class<?> klass, String sort,String limit)
    {
        return queryRelationFiltered(relationToTable,relationToLeftProperty,leftPropertyId,relationToRightProperty,klass,null,null,sort,limit);
    }

    /**
     * Works in two phases. It first collects the right-side ids from the relation table, in the
     * table's natural order and capped by limit, then loads those entities with loadEntities,
     * which applies the sort within each batch. An optional equality on one more column narrows
     * the relation rows, and both values are bound as strings.
     */
    private List<MediaEntity2> queryRelationFiltered(String relationToTable,
                                            String relationToLeftProperty, long leftPropertyId,
                                            String relationToRightProperty, Class<?> klass, MediaProperty relationColumn, Object relationValue,
                                                     String sort,String limit)
    {
        String[] bindings;
        String whereClause;

        if (relationColumn != null) {
            whereClause = relationToLeftProperty + " = ? AND " +  relationColumn.getName() + " = ?";
            bindings = new String[] { String.valueOf(leftPropertyId), String.valueOf(relationValue) };
        } else {
            whereClause = relationToLeftProperty + " = ?";
            bindings = new String[] { String.valueOf(leftPropertyId) };
        }

        Cursor cursor = this.database.query(relationToTable, null, whereClause, bindings, null, null, null);
        List<Long> objectIDs = new ArrayList<Long>();

        try
        {
            cursor.moveToFirst();

            // A missing or non-numeric limit leaves the cap at Integer.MAX_VALUE, so every
            // relation row is read.
            int maxAllowedItems = Integer.MAX_VALUE;
            if(limit != null)
            {
                try
                {
                    maxAllowedItems = Integer.valueOf(limit);
                }
                catch (Exception e)
                {
                }
            }

            int currentCount = 0;
            // start reading data from cursor
            while (!cursor.isAfterLast() && currentCount < maxAllowedItems)
            {
                long id = cursor.getLong(cursor.getColumnIndex(relationToRightProperty));

                objectIDs.add(id);
                currentCount++;
                cursor.moveToNext();
            }
        }
        finally
        {
            cursor.close();
        }

        // The same limit is passed on so that loadEntities can shrink its batch size to it.
        return  loadEntities(objectIDs, klass, sort, limit);
    }

    /**
     * Links an item into a group at the given ZINDEX; a conflicting row is replaced.
     */
    public void insertGroupRelation(long groupId, long groupItemId, int groupItemIndex)
    {
        insertRelation("ZMEDIAGROUPENTRY", "ZGROUP", groupId,
                "ZITEM", groupItemId,
                "ZINDEX", groupItemIndex);
    }

    /**
     * Inserts one link row in its own transaction. A null relationPropertyId leaves the index
     * column out, so it keeps its default.
     */
    private void insertRelation(String relationToTable, String relationToLeftProperty, long leftPropertyId,
            String relationToRightProperty, long rightPropertyId, String relationPropertyId, int indexValue)
    {
        try
        {
            ContentValues values = new ContentValues(3);

            values.put(relationToLeftProperty, leftPropertyId);
            values.put(relationToRightProperty, rightPropertyId);

            if (relationPropertyId != null)
            {
                values.put(relationPropertyId, indexValue);
            }

            this.database.beginTransaction();
            this.database.insertWithOnConflict(relationToTable, null, values, 5/*SQLiteDatabase.CONFLICT_REPLACE*/);
            this.database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    /**
     * Deletes links in its own transaction. Example: (group 4, item 0) deletes every entry of
     * group 4, (0, 9) removes item 9 from all groups, and (4, 9) removes just that one link.
     */
    private void deleteRelation(final String relationToTable, final String relationToLeftProperty, final long leftPropertyId,
            final String relationToRightProperty, final long rightPropertyId)
    {
        // a zero id means that side of the relation is not used as a filter
        try
        {
            String[] bindings;
            String sql;
            if(leftPropertyId == 0 && rightPropertyId != 0)
            {
                sql = relationToRightProperty + " = ?";
                bindings = new String[] { String.valueOf(rightPropertyId) };
            }
            else if ( leftPropertyId != 0 && rightPropertyId != 0)
            {
                sql = relationToRightProperty + " = ? AND "
                        + relationToLeftProperty + " = ?";
                bindings =  new String[] { String.valueOf(rightPropertyId), String.valueOf(leftPropertyId) };
            }
            else if (leftPropertyId != 0 && rightPropertyId == 0)
            {
                sql = relationToLeftProperty + " = ?";
                bindings = new String[] { String.valueOf(leftPropertyId) };
            }
            else
            {
                // Two zero ids are refused rather than emptying the whole relation table.
                throw new IllegalArgumentException();
            }

            this.database.beginTransaction();
            this.database.delete(relationToTable, sql, bindings);
            this.database.setTransactionSuccessful();
        }
        catch (final SQLiteException e)
        {
            RtLogger.error(LOG_CHANNEL, "delete failed sql" + e.getMessage());
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    /**
     * Deletes share-to rows for a group, a participant or both whose event column matches the
     * predicate; a zero id removes that side from the filter.
     */
    public void deleteShareToEventsMatching(long groupId, long participantId, MediaPropertyPredicate eventType)
    {
        deleteRelationMatching("ZSHARETOEVENTSV3", DatabaseSchema.SHARE_TO_ENTITY_COLUMN, groupId,
                DatabaseSchema.SHARE_TO_PARTICIPANT_COLUMN, participantId,
                eventType);
    }

    /**
     * Share-from counterpart with the same id and predicate rules.
     */
    public void deleteShareFromEventsMatching(long groupId, long participantId, MediaPropertyPredicate eventType)
    {
        deleteRelationMatching("ZSHAREFROMEVENTSV3", DatabaseSchema.SHARE_FROM_ENTITY_COLUMN, groupId,
                DatabaseSchema.SHARE_FROM_PARTICIPANT_COLUMN, participantId,
                eventType);
    }

    private void deleteRelationMatching(final String relationToTable, final String relationToLeftProperty, final long leftPropertyId,
                                       final String relationToRightProperty, final long rightPropertyId,final MediaPropertyPredicate predicate)
    {
        // a zero id means that side of the relation is not used as a filter
        try
        {
            // Only equality predicates (operator 0) are accepted, because the value goes into a
            // plain = ? comparison. Any other predicate throws IllegalArgumentException before any
            // SQL is built.
            boolean indexValuePresent = (predicate != null && predicate.getOperator() == 0); /* Equality */
            if(!indexValuePresent)
            {
                throw new IllegalArgumentException();
            }

            String[] bindings;
            String sql;
            if(leftPropertyId == 0 && rightPropertyId != 0)
            {
                sql = relationToRightProperty + " = ?" + " AND " + predicate.getProperty().getName() + " = ?";
                // String.valueOf binds the predicate value as text. SQLite's column affinity
                // converts it back to a number when compared with a numeric column.
                bindings = new String[]{String.valueOf(rightPropertyId), String.valueOf(predicate.getValue())};
            }
            else if ( leftPropertyId != 0 && rightPropertyId != 0)
            {
                sql = relationToRightProperty + " = ? AND "
                        + relationToLeftProperty + " = ?" + " AND " + predicate.getProperty().getName() + " = ?";
                bindings =  new String[] { String.valueOf(rightPropertyId), String.valueOf(leftPropertyId), String.valueOf(predicate.getValue()) };
            }
            else if (leftPropertyId != 0 && rightPropertyId == 0)
            {
                sql = relationToLeftProperty + " = ?" + " AND " + predicate.getProperty().getName() + " = ?";
                bindings = new String[] { String.valueOf(leftPropertyId), String.valueOf(predicate.getValue()) };
            }
            else
            {
                throw new IllegalArgumentException();
            }

            this.database.beginTransaction();
            this.database.delete(relationToTable, sql, bindings);
            this.database.setTransactionSuccessful();
        }
        catch (final SQLiteException e)
        {
            RtLogger.error(LOG_CHANNEL, "delete failed sql" + e.getMessage());
            throw e;
        }
        finally
        {
            this.database.endTransaction();
        }
    }

    /**
     * Loads the entities for the given ids in batches using WHERE id IN (?, ...), and reuses
     * already-loaded objects through readEntity. Example: 2500 ids with no limit run batches of
     * 999, 999 and 502. Rows are in sort order only within each batch, and ids with no row are
     * absent from the result.
     */
    public List<MediaEntity2> loadEntities(List<Long> objectIds, Class<?> entityClass, String sort, String limit)
    {
        List<MediaEntity2> resultEntities = new ArrayList<MediaEntity2>();
        Table2 tableMapping = this.schema.getTableForClass(entityClass);

        // ids are loaded in batches of at most 999; a single id is looked up directly
        final int DEFAULT_MAX_LOADING_BATCH_SIZE = 999;
        int count = objectIds.size();
        int maxBatchSize = DEFAULT_MAX_LOADING_BATCH_SIZE;
        try
        {
            // A null or non-numeric limit throws here, and the exception is ignored, so the
            // defaults stay.
            final int limitCount = Integer.valueOf(limit);
            if (limitCount < count)
            {
                count = DEFAULT_MAX_LOADING_BATCH_SIZE;
            }
            // A limit below 999 becomes the batch size, so each IN query covers at most that many
            // ids.
            if (limitCount < DEFAULT_MAX_LOADING_BATCH_SIZE)
            {
                maxBatchSize = limitCount;
            }
        }
        catch (Exception e)
        {
        }


        for (int startIndex = 0; (count - startIndex) > 0; startIndex += maxBatchSize)
        {
            // use single lookup
            Cursor cursor = null;
            // A single id uses a plain equality lookup, and the sort argument is not applied on
            // this path.
            if (count == 1)
            {
                String where = DatabaseSchema.idProperty + " = ?";
                String[] bindings = new String[1];

                bindings[0] = String.valueOf(objectIds.get(0));

                cursor = this.database.query(tableMapping.tableName, null, where, bindings, null, null, null);
            }
            else
            {
                StringBuilder whereSQL = new StringBuilder();
                // The last batch takes only the ids that remain: with count 2500 and batch size
                // 999, startIndex 1998 takes 502.
                int entityCount = (startIndex + maxBatchSize)<= (count) ? maxBatchSize : (count - startIndex);
                String[] bindings = new String[entityCount];

                whereSQL.append(DatabaseSchema.idProperty);
                whereSQL.append(" IN (");
                for (int i = 0; i < entityCount; i++)
                {
                    // add question mark to query
                    if (i == 0)
                    {
                        whereSQL.append("?");
                    }
                    else
                    {
                        whereSQL.append(",?");
                    }

                    // fill in the parameters
                    bindings[i] = String.valueOf(objectIds.get(startIndex + i));
                }
                whereSQL.append(" )");

                String where = whereSQL.toString();

                // Batches of at most 999 stay within SQLite's classic default of 999 bound
                // parameters per statement.
                cursor = this.database.query(tableMapping.tableName, null,
                        where, bindings, null, null, sort /*orderBy*/);
            }

            try
            {
                cursor.moveToFirst();

                // start reading data from cursor
                while (!cursor.isAfterLast())
                {
                    MediaEntity2 entity = readEntity(cursor, entityClass);
                    resultEntities.add(entity);

                    cursor.moveToNext();
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return resultEntities;
    }

    /**
     * Reads the entity's row into a new map. The query names the column _id literally rather than
     * going through idProperty. When the row is gone, the map stays empty and only a debug line is
     * logged.
     */
    public PropertyMap readProperties(MediaEntity2 entity)
    {
        Table2 tableMapping = this.schema.getTableForEntity(entity);
        PropertyMap values = new PropertyMap(tableMapping.columns.length);
        Cursor cursor = this.database.query(tableMapping.tableName, null, "_id=?", new String[] { String.valueOf(entity.getObjectID()) }, null, null, null/*orderBy*/);

        try
        {
            if(cursor.moveToFirst())
            {
                PropertySqlMapper.fillMap(cursor, values, tableMapping.columns);                
            }
            else
            {
                RtLogger.debug(LOG_CHANNEL, "############ no data for object id: " + entity.getObjectID() + ", entity: " + entity.toString());
            }
        }
        finally            
        {
            cursor.close();
        }
        
        return values;
    }

    /**
     * Only MediaItem objects go into the LRU cache; other classes, or a missing cache, are
     * ignored.
     */
    private void putInLruCache(long objectID, Class<?> entityClass, MediaEntity2 entity) 
    {
        if (this.lruCache != null)
        {
            if (entityClass == MediaItem.class) 
            {
                this.lruCache.put(objectID, (MediaItem)entity);
            }
        }
    }
    
    /**
     * True only when the class is exactly MediaItem (subclasses compare unequal), the static flag
     * is on, and this helper has a cache. The entity argument is not consulted.
     */
    private boolean usesLruCache(Class<?> entityClass, MediaEntity2 entity)
    {
        boolean result = cacheEnabled && (this.lruCache != null);
        
        if (result) 
        {
            result = (entityClass == MediaItem.class);
        }
        return result;
    }
    
    /**
     * Returns null on a miss, and readEntity takes that as the signal to build the object from the
     * row.
     */
    private MediaEntity2 getFromLruCache(long objectId, Class<?> entityClass) 
    {
        MediaEntity2 entity = null;
        if ((this.lruCache != null) && (entityClass == MediaItem.class)) 
        {
            entity = this.lruCache.get(objectId);
        }
        return entity;
    }
    
    private void removeFromLruCache(long objectId, Class<?> entityClass) 
    {
        if (this.lruCache != null) 
        {
            if((entityClass == MediaItem.class))
            {
                this.lruCache.remove(objectId);
            }
        }
    }
    
    /**
     * Compares classes exactly, so subclasses not listed, such as PhotoCollage, get null and are
     * not uniqued. Because of the constructor's setup, MediaItem maps to null while the LRU cache
     * is active, and the group classes always map to the null groupStorage.
     */
    private WeakValueSparseArray<MediaEntity2> storageFor(Class<?> entityClass)
    {
        WeakValueSparseArray<MediaEntity2> storage = null;
        
        if (entityClass == MediaItem.class) 
        {
            storage = this.itemStorage;
        }
        else if (entityClass == MediaItemGroup.class) 
        {
            storage = this.groupStorage;
        }
        else if (entityClass == AlbumGroup.class) 
        {
            storage = this.groupStorage;
        }
        else if (entityClass == EventGroup.class)
        {
        	storage = this.groupStorage;
        }
        else if (entityClass == RealTimesGroup.class)
        {
            storage = this.groupStorage;
        }
        else if (entityClass == ShareParticipant.class)
        {
        	storage = this.participantStorage;
        }
        
        return storage;
    }
    
    /**
     * An id of 0 means the row was never persisted, and such objects are never cached, so an
     * unsaved object cannot stand in for a stored row.
     */
    private void storeEntity(long objectId, Class<?> entityClass, MediaEntity2 entity)
    {
        if (entity == null || objectId == 0)
        {
            // ignore
            return;
        }

        if (usesLruCache(entityClass, entity)) 
        {
            // - MediaItem
            putInLruCache(objectId, entityClass, entity);
        }
        else
        {
            WeakValueSparseArray<MediaEntity2> storage = storageFor(entityClass);
            if (storage != null)
            {
                storage.put(objectId, entity);
            }
        }
    }
    
    /**
     * Mirror of storeEntity, used after a delete. Unlike evictEntity, it removes MediaItem objects
     * from the LRU cache.
     */
    private void removeEntity(long objectId, Class<?> entityClass)
    {
        if (usesLruCache(entityClass, null)) 
        {
            // - MediaItem
            removeFromLruCache(objectId, entityClass);
        }
        else
        {
            WeakValueSparseArray<MediaEntity2> storage = storageFor(entityClass);
            if (storage != null)
            {
                storage.delete(objectId);
            }
        }
    }

    /**
     * Builds the sort clause from one of the query's descriptor sets, chosen by queryType, without
     * a table prefix.
     */
    private String buildSortClauseForType(MediaQuery mediaQuery, int queryType)
    {
        return this.buildSortClause(mediaQuery, null, queryType);
    }

    /**
     * Uses the query's own type to choose the descriptor set. A null query yields type 0 and then
     * no clause.
     */
    private String buildSortClause(MediaQuery mediaQuery, String tablename)
    {
        return this.buildSortClause(mediaQuery, tablename,
                (mediaQuery != null) ? mediaQuery.getType() : 0);
    }
    
    /**
     * Joins the descriptors into text such as col COLLATE LOCALIZED ASC , col2 COLLATE LOCALIZED
     * DESC. It returns null when the query has no descriptor list. LOCALIZED is Android's
     * collation that orders text by the device locale.
     */
    private String buildSortClause(MediaQuery mediaQuery, String tableName, int queryType)
    {
        StringBuilder tempSortClause = null;
        List<SortDescriptor> descriptors = null;
        String orderByStatement;
  
        if (mediaQuery != null)
        {
            descriptors = mediaQuery.getSortDescriptors(queryType);
        }

        if (descriptors != null)
        {
            tempSortClause = new StringBuilder();
            
            // For each sortDescriptor
            for(SortDescriptor descriptor : descriptors)
            {
                if(descriptor != null)
                {
                    MediaProperty property = descriptor.getKey();
                    String columnName = null; 
                    if( property != null)
                    {
                        columnName  = property.getName();
                    }
                    

                    boolean ascending = descriptor.isAscending();
    
                    // Add the separator from the previous order clause 
                    if(tempSortClause.length() > 1)
                    {
                        tempSortClause.append(" , ");
                    }
                    Class<?> leftOf = descriptor.getValueType();

                    if (leftOf != null)
                    {
                        // A descriptor with a value type is prefixed with that class's table name,
                        // giving <table>.<column>, which keeps the column unambiguous when the
                        // main query joins other tables.
                        Table2 info = this.schema.getTableForClass(leftOf);
                        tempSortClause.append(info.tableName).append('.');
                    }
                    
                    tempSortClause.append(columnName);
                    if(ascending)
                    {
                        tempSortClause.append(" COLLATE LOCALIZED ASC ");
                    }
                    else
                    {
                        tempSortClause.append(" COLLATE LOCALIZED DESC ");
                    }

                }
            }
        }
        orderByStatement = (tempSortClause != null) ? tempSortClause.toString() : null; 
        return orderByStatement;        
    }
    
    
    /**
     * Limit for the main query, category 0. Zero, negative values and Integer.MAX_VALUE all mean
     * unlimited and give null.
     */
    private String getLimitClause(MediaQuery mediaQuery)
    {
        int limit = mediaQuery.getLimit(0);
        String limitClause; 
        if(limit <= 0 || limit == Integer.MAX_VALUE)
        {
            limitClause = null;
        }
        else
        {
            StringBuilder builder = new StringBuilder(Integer.toString(limit));
            limitClause = builder.toString();
        }
        return limitClause;
    }

    /**
     * Limit for a sub-result category. Only categories 1 to 7 are accepted; any other is logged
     * and treated as unlimited, and a null query also yields null.
     */
    private String getLimitClause(MediaQuery mediaQuery, int categoryFlag)
    {
        String limitClause = null;

        if (mediaQuery != null)
        {
            boolean matchCategory;

            switch (categoryFlag)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    matchCategory = true;
                    break;

                default:
                    matchCategory = false;
                    break;
            }

            if (matchCategory)
            {
                int limit = mediaQuery.getLimit(categoryFlag);

                // Check if limit is relevant
                if (limit > 0 && limit != Integer.MAX_VALUE)
                {
                    StringBuilder builder = new StringBuilder(Integer.toString(limit));
                    limitClause = builder.toString();
                }
            }
            else
            {
                RtLogger.error(LOG_CHANNEL, "getLimitClause invalid argument passed");
            }
        }

        return limitClause;
    }

    /**
     * Builds the SELECT text for the query type. In order, the parts are: an optional UNION prefix
     * for explicit distinct items, a join chosen by the first predicate whose property sits behind
     * a relation, the ANDed WHERE, an ORDER BY that counts skip, and a LIMIT from category 0.
     * Example without a join: SELECT * FROM T WHERE C = 5  LIMIT 20.
     */
    public String buildSelectSql(MediaQuery mediaQuery, boolean countOnly)
    {	
        boolean usesJoinTable = false;
        boolean selfJoin = false;
        StringBuilder SQLStatement = new StringBuilder();        
        TableSchema tableSchema = null;
        int tableType = mediaQuery.getType();
        
        Table2 tableInfo = this.schema.getTable(tableType);
        String type = tableInfo.tableName;
        // Check for distinct
        boolean specifiedUniqueItems = mediaQuery.isDistinct();
        List<MediaEntity2> items = null;
        // A distinct query with explicit entities first selects those entities by id and UNIONs
        // them with the predicate-based select, so they appear even when the predicates would
        // exclude them. UNION also removes duplicate rows.
        if(specifiedUniqueItems == true)
        {
            items = mediaQuery.getItems();
            specifiedUniqueItems = (items != null && items.size() > 0);
        }
        
        if (specifiedUniqueItems) 
        {
            // unroll items that matches the query type and the entity.
            List<Long> unionOfItems = new ArrayList<Long>();
            for (MediaEntity2 entity : items) 
            {
                long objectId = entity.getObjectID();
                // Only entities that are stored in this query's table and already persisted
                // (non-zero id) take part. If none remain, no UNION prefix is written.
                if (objectId != 0 && type.compareTo(this.schema.getTableForEntity(entity).tableName) == 0)
                {
                    unionOfItems.add(objectId);
                }
            }
            
            // do we have any objects to filter on?
            if (unionOfItems.size() > 0)
            {
                SQLStatement.append("SELECT ");
                if (countOnly == false)
                {
                    SQLStatement.append("* FROM ");
                }
                else
                {
                    SQLStatement.append("count(*) FROM ");
                }
                SQLStatement.append(type);
                
                // Operator 5 is the IN form, so this renders as <id> IN (3,8,12), with the ids
                // written as numbers.
                MediaPropertyPredicate predicate = new MediaPropertyPredicate(unionOfItems, DatabaseSchema.idProperty, 5);

                SQLStatement.append(" WHERE ");
                SQLStatement.append(buildPredicateClause(predicate, tableType, null));
                SQLStatement.append(" UNION ");
            }
        }

        // the first predicate backed by a relation decides the join
        for(MediaPropertyPredicate predicate : mediaQuery.getPredicates())
        {
        	String keyName = predicate.getProperty().getName();
            // getTrigger returns join metadata when the predicate's property lives behind a
            // relation table; only the first such predicate shapes the join.
            tableSchema = this.schema.getTrigger(tableType, keyName);
            if (tableSchema != null)
            {
                usesJoinTable = true;
                // A self join is a relation from a table back to itself, for example a group
                // linked to its parent group.
                selfJoin = tableSchema.foreignKeys.tableName.equals(tableSchema.primaryKeys.tableName);
                break;
            }
        }
        if (usesJoinTable && selfJoin)
        {
            // DISTINCT removes the duplicate rows the self join produces when a row has several
            // link rows.
            SQLStatement.append("SELECT DISTINCT ");
        }
        else
        {
            SQLStatement.append("SELECT ");
        }
        // select statement starts 'SELECT tableinfo.name'
        if (usesJoinTable == true && (!countOnly))
        {
            // Qualifying the star as <table>.* keeps the joined tables' columns out of the result,
            // so readEntity sees only the main table's columns.
            SQLStatement.append(type);
            SQLStatement.append('.');
        }

        if (countOnly != true)
        {
            SQLStatement.append("* FROM ");
        }
        else
        {
            SQLStatement.append("count(*) FROM ");
        }
        
        
        SQLStatement.append(type);
        if (usesJoinTable != false)
        {
            if (!selfJoin)
            {
                // Inner-join path: the main table joins the link table on the main id, then the
                // link table joins the foreign table on its id, so only rows with at least one
                // link survive.
                SQLStatement.append(" JOIN ");
                SQLStatement.append(tableSchema.link.tableName);
                SQLStatement.append(" ON ");
                SQLStatement.append(type);
                SQLStatement.append('.');
                SQLStatement.append(DatabaseSchema.idProperty);
                SQLStatement.append(" = ");
                SQLStatement.append(tableSchema.link.tableName);
                SQLStatement.append('.');
                
                String leftColumnName = tableSchema.link.getColumnName(tableInfo);
                SQLStatement.append(leftColumnName);
                
                SQLStatement.append(" JOIN ");
                SQLStatement.append(tableSchema.foreignKeys.tableName);
                SQLStatement.append(" ON ");
                SQLStatement.append(tableSchema.link.tableName);
                SQLStatement.append('.');
                
                String rightColumnName = tableSchema.link.getColumnName(tableSchema.foreignKeys);
                SQLStatement.append(rightColumnName);
                
                SQLStatement.append(" = ");
                SQLStatement.append(tableSchema.foreignKeys.tableName);
                SQLStatement.append('.');
                SQLStatement.append(DatabaseSchema.idProperty);
            }
            else
            {
                // A self join uses outer joins, so rows with no parent link still appear, with the
                // PARENT columns NULL. The parent copy is aliased PARENT because the same table
                // appears twice.
                SQLStatement.append(" LEFT OUTER JOIN ");
                SQLStatement.append(tableSchema.link.tableName);
                SQLStatement.append(" ON ");
                SQLStatement.append(type);
                SQLStatement.append('.');
                SQLStatement.append(DatabaseSchema.idProperty);
                SQLStatement.append(" = ");
                SQLStatement.append(tableSchema.link.tableName);
                SQLStatement.append('.');
                SQLStatement.append(tableSchema.link.getRightColumn());

                SQLStatement.append(" LEFT OUTER JOIN ");
                SQLStatement.append(tableSchema.foreignKeys.tableName);
                SQLStatement.append(" AS PARENT ON ");
                SQLStatement.append(tableSchema.link.tableName);
                SQLStatement.append('.');
                SQLStatement.append(tableSchema.link.getLeftColumn());
                SQLStatement.append(" = PARENT.");
                SQLStatement.append(DatabaseSchema.idProperty);
            }
        }
        
        // With a join, resolveColumnName qualifies the column names so that none is ambiguous.
        String whereClause = buildWhereClause(mediaQuery, (usesJoinTable) ? type : null);
        if(whereClause != null && whereClause.length() > 0)
        {
            SQLStatement.append(" WHERE ");
            SQLStatement.append(whereClause);

            if (usesJoinTable && selfJoin)
            {
                // The orphan filter is added only for self joins, and only after a non-empty
                // WHERE.
                SQLStatement.append(this.buildOrphanGroupFilter(mediaQuery));
            }
        }

        String sortClause = this.buildSortClause(mediaQuery, (usesJoinTable) ? type : null);
        // Counts need no ordering, so ORDER BY is left out when countOnly is set.
        if(sortClause != null && sortClause.length() > 0 && !countOnly)
        {
            SQLStatement.append(" ORDER BY ");
            SQLStatement.append(sortClause);
        }

        String limitClause = this.getLimitClause(mediaQuery);
        if (limitClause != null && limitClause.length() > 0)
        {
            SQLStatement.append(" LIMIT ");
            SQLStatement.append(limitClause);
        }

        return SQLStatement.toString();
    }
    
    /**
     * Joins every predicate with AND. No predicates gives an empty string, which callers treat as
     * no WHERE.
     */
    private String buildWhereClause(MediaQuery mediaQuery, String tableName) 
    {
        StringBuilder tempFilterClause = new StringBuilder();
        int queryType = mediaQuery.getType();
        
        boolean firstOperatorClause = true;
        // For all predicates create matching SQL queries.
        for (MediaPropertyPredicate predicate : mediaQuery.getPredicates())
        {
            // Add the separator from the previous clause
            if (firstOperatorClause == false)
            {
                tempFilterClause.append(" AND ");    
            }
            tempFilterClause.append(buildPredicateClause(predicate, queryType, tableName));
            firstOperatorClause = false;
        }
        
        return tempFilterClause.toString();
    }
    
    /**
     * Renders one predicate as SQL text according to its operator code, always ending in a space.
     * Values are written into the text, not bound: strings go through sqlEscapeString, and numbers
     * and dates are written raw.
     */
    private String buildPredicateClause(MediaPropertyPredicate predicate, int tableType, String tableName) 
    {
        String columnName;
        Object value;
        int operator;
         
        MediaProperty key = predicate.getProperty();
        columnName = key.getName(); 
        value = predicate.getValue();
        operator = predicate.getOperator();
         
        columnName = resolveColumnName(columnName, tableType, tableName);

        StringBuilder operatorClause = new StringBuilder();

        switch(operator)
        { 
        // Equality with a null value becomes IS NULL, since = NULL never matches in SQL.
        case 0: // equality
            operatorClause.append(columnName);
            if(value != null)
            {
                operatorClause.append(" = ");
                operatorClause.append(formatValue(value));
            }
            else 
            {
                operatorClause.append(" IS NULL");
            }
            break;
        // Example: (C, 1, 'x') gives (C = 'x' OR C IS NULL).
        case 1: // equality or null
            if(value != null)
            {
                operatorClause.append('(');
                operatorClause.append(columnName);
                operatorClause.append(" = ");
                operatorClause.append(formatValue(value));
                operatorClause.append(" OR ");
                operatorClause.append(columnName);
                operatorClause.append(" IS NULL)");
            }
            else 
            {
                operatorClause.append(columnName);
                operatorClause.append(" IS NULL");
            }
            break;
        // Inequality keeps NULL rows explicitly, because C != 'x' is NULL, not true, for them. A
        // null value instead asks for any non-NULL C.
        case 2: // inequality or null
            if(value != null)
            {
                operatorClause.append('(');
                operatorClause.append(columnName);
                operatorClause.append(" != ");
                operatorClause.append(formatValue(value));
                operatorClause.append(" OR ");
                operatorClause.append(columnName);
                operatorClause.append(" IS NULL)");
            }
            else 
            {
                operatorClause.append(columnName);
                operatorClause.append(" IS NOT NULL");
            }
            break;
        // The value is wrapped as %value% and escaped as one string literal. SQLite's LIKE ignores
        // case for ASCII letters by default.
        case 3: // contains
            operatorClause.append(columnName);
            operatorClause.append(" LIKE ");                
            String contains = "%" + value + "%";
            operatorClause.append(DatabaseUtils.sqlEscapeString(contains));
                break;
        case 4: // begins with
            operatorClause.append(columnName); 
            operatorClause.append(" LIKE ");                           
            String beginsWith = value + "%";
            operatorClause.append(DatabaseUtils.sqlEscapeString(beginsWith));
            
            break;
        // value must be an Iterable, and an empty one throws InvalidParameterException rather than
        // producing IN (). Example: operator 7 with [1, 2] gives ((C IN (1,2)) OR (C IS NULL )).
        case 5: // in
        case 6: // not in
        case 7: // null or in
            {
                String sql = columnName;
                boolean orClause;
                orClause = (operator == 7);
                if( orClause )
                {
                    operatorClause.append("((");
                }

                operatorClause.append(sql);
                if( operator == 6 )
                {
                    operatorClause.append(" NOT ");
                }
                operatorClause.append(" IN (");

                boolean firstOperatorObject = true;
                Iterator<?> iterator = ((Iterable<?>)value).iterator();
                if( !iterator.hasNext() )
                {
                    throw new InvalidParameterException("ML: the in statement needs to to contain values"); 
                }

                while (iterator.hasNext())
                {
                    if( !firstOperatorObject )
                    {
                        operatorClause.append(',');
                    }
                    else
                    {
                        firstOperatorObject = false;
                    }
                    Object obj = iterator.next();
                    if(obj instanceof String)
                    {
                        operatorClause.append(DatabaseUtils.sqlEscapeString((String)obj));
                    }
                    else if (obj instanceof Number)
                    {            
                        operatorClause.append(obj.toString());
                    }
                    else if (obj == null)
                    {
                        operatorClause.append("null");
                        RtLogger.error(LOG_CHANNEL, "null object passed in to the IN selection, using null!" );
                    }
                    else 
                    {
                        operatorClause.append(obj.toString());
                        RtLogger.error(LOG_CHANNEL, "Unsupported type: " + obj.getClass().getName() + " that needs to be implemented, just using to String for now");
                    }
                }
                operatorClause.append(')');
                if( orClause )
                {
                    operatorClause.append(") OR (");
                    operatorClause.append(sql);
                    operatorClause.append(" IS NULL ))");
                }
            }
            break;
        // Bit tests: 8 requires at least one mask bit set, as in C & 4 !=0; 9 also accepts NULL;
        // 10 accepts rows with none of the mask bits set, or NULL. The mask is written as given.
        case 8:
            operatorClause.append(columnName);
            operatorClause.append(" & ");
            operatorClause.append(value);
            operatorClause.append(" !=0");
            break;
        case 9:
            operatorClause.append("((");
            operatorClause.append(columnName);
            operatorClause.append(" & ");
            operatorClause.append(value);
            operatorClause.append(" !=0) OR (");
            operatorClause.append(columnName);
            operatorClause.append(" IS NULL ))");
            break;
        case 10:
            operatorClause.append("( ");
            operatorClause.append(columnName);
            operatorClause.append(" & ");
            operatorClause.append(value);
            operatorClause.append(" ==0  OR ");
            operatorClause.append(columnName);
            operatorClause.append(" IS NULL )");
            break;

        // Comparisons put the value on the left, so operator 11 with 100 reads 100 > C and matches
        // rows where C is below 100. Operators 12 to 14 follow the same pattern.
        case 11:
            operatorClause.append(formatValue(value));
            operatorClause.append(" > ");
            operatorClause.append(columnName);
            break;
        case 12:
            operatorClause.append(formatValue(value));
            operatorClause.append(" >= ");
            operatorClause.append(columnName);
            break;
        case 13:
            operatorClause.append(formatValue(value));
            operatorClause.append(" < ");
            operatorClause.append(columnName);
            break;
        case 14:
            operatorClause.append(formatValue(value));
            operatorClause.append(" <= ");
            operatorClause.append(columnName);
            break;
        // Unknown operator codes add no condition text.
        default:
            break;
        }

        operatorClause.append(' ');

        return operatorClause.toString();        
    }
    
    /**
     * Dates become epoch milliseconds, matching how insertRow binds date columns (type 6). Numbers
     * are written with toString, and anything else becomes a quoted, escaped string. Example: it's
     * becomes 'it''s'.
     */
    private String formatValue(Object value) 
    {
        String formattedValue;

        if(value instanceof Date)
        {
            formattedValue = Long.toString(((Date)value).getTime());
        }
        else if (value instanceof Number)
        {
            formattedValue = String.valueOf(value);
        }
        else
        {
            formattedValue = DatabaseUtils.sqlEscapeString(String.valueOf(value));
        }

        return formattedValue;
    }

    /**
     * Without a table name the key is used as it is. With one, a key behind a relation maps to the
     * joined table's label column, through the PARENT alias for self joins, and any other key is
     * qualified with the main table. Example: key K on main table T gives T.K.
     */
    private String resolveColumnName(String key, int queryType, String tableName) 
    {
        String columnName = null;
    
        if(tableName != null)
        {
            TableSchema tableSchema = this.schema.getTrigger(queryType, key);
            if (tableSchema != null)
            {
                if (tableSchema.foreignKeys.tableName.equals(tableSchema.primaryKeys.tableName))
                {
                    columnName = "PARENT." + tableSchema.label;
                }
                else
                {
                    columnName = tableSchema.foreignKeys.tableName + "." +
                            tableSchema.label;
                }
                
            }
            else
            {
                columnName = tableName + "." + key;
            }
        }
        else
        {
            columnName = key;
        }

        return columnName;
    }

    /**
     * When a predicate asks for a null parent-group persistent-id list, this appends AND
     * PARENT.<id> IS NULL. That keeps only the groups the outer join found with no parent.
     */
    private String buildOrphanGroupFilter(MediaQuery mediaQuery)
    {
        StringBuilder modifySQLStatement = new StringBuilder();
        boolean parentGroupFound = false;

        for (MediaPropertyPredicate predicate : mediaQuery.getPredicates())
        {
            if (predicate.getValue() == null
                    && predicate.getProperty().equals(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS))
            {
                parentGroupFound = true;
                break;
            }
        }

        if (parentGroupFound)
        {
            modifySQLStatement.append(" AND PARENT.");
            modifySQLStatement.append(DatabaseSchema.idProperty);
            modifySQLStatement.append("  IS NULL ");
        }

        return modifySQLStatement.toString();
    }

    /**
     * Must be called before the other methods, because they all use the database field set here.
     * It tries getWritableDatabase up to four times (i from 0 to 3) with 250 ms pauses and
     * rethrows the last SQLiteException. Once the database is open, later calls return the same
     * handle. The first open runs onCreate or onUpgrade.
     */
    public SQLiteDatabase getDatabase()
    {
        // try 3 times to get the database once.   
        final int MAX_TIME_TO_WAIT_FOR_DATAABASE_IO_ISSUE = 3;  
        for (int i = 0; i <= MAX_TIME_TO_WAIT_FOR_DATAABASE_IO_ISSUE; i++)
        {
            if (this.database == null)
            {
                try
                {
                    this.database = this.getWritableDatabase();

                    // Write-ahead logging lets readers run while a write transaction is open. If
                    // enabling it fails, only a warning is logged and the database keeps its
                    // default journal mode.
                    if (this.database.enableWriteAheadLogging() == false)
                    {
                        RtLogger.warn(LOG_CHANNEL, "enableWriteAheadLogging failed");
                    }
                    else
                    {
                        RtLogger.warn(LOG_CHANNEL, "enableWriteAheadLogging executed");
                    }
                }
                catch (SQLiteException e)
                {
                    if (i >= MAX_TIME_TO_WAIT_FOR_DATAABASE_IO_ISSUE)
                    {
                        throw e;
                    }
                    
                    RtLogger.warn(LOG_CHANNEL, "waiting for db to become accessible");

                    try
                    {
                        Thread.sleep(250);
                    }
                    catch(InterruptedException f)
                    {
                    }
                }
            }
            else
            {
                break;
            }
        }

        if (this.database != null)
        {
            if (RtLogger.getChannelLevel(LOG_CHANNEL) >= 3)
            {
                RtLogger.debug(LOG_CHANNEL, "The db version is + " + String.valueOf(this.database.getVersion()));
            }
        }

        return this.database;
    }

    /**
     * Counts calls from queryMedia. Calls 1 to 10 raise the counter to 10, and the 11th resets it
     * and asks every weak store to drop cleared references, so the cleanup cost is spread across
     * queries.
     */
    private void maybeClearCaches() 
    {
        if (queryCounter < PURGE_QUERY_INTERVAL) 
        {
            queryCounter++;
        }
        else
        {
            queryCounter = 0;
            if (itemStorage != null)
            {
                itemStorage.gcIfNeeded();
            }
            
            if (groupStorage != null)
            {
                groupStorage.gcIfNeeded();
            }
            
            if(participantStorage != null)
            {
                participantStorage.gcIfNeeded();
            }
        }
    }

    /**
     * Compiles INSERT OR <conflict> INTO table(c1, c2, ...) VALUES (?, ?, ...) over every schema
     * column and binds the values by each column's type code. acquireReference keeps the database
     * from being closed while the statement is in use. Returns the new row id.
     */
    private long insertRow(Table2 tableEntry, long objectId, PropertyMap values, String onConflicts)
    {
        long resultId;

        this.database.acquireReference();
        
        try
        {
            StringBuilder sql = new StringBuilder(1024);
            sql.append("INSERT");
            if (onConflicts != null)
            {
                sql.append(" OR ").append(onConflicts);
            }
            sql.append(" INTO ").append(tableEntry.tableName).append('(');

            ColumnDef[] columns = tableEntry.columns; 
            int size = columns.length;
            
            for (int i = 0; i < size; i++) 
            {
                sql.append(columns[i].columnName);
                if (i < size-1)
                {
                    sql.append(", ");
                }
            }
            sql.append(") VALUES (");
            for (int i = 0; i < size; i++)
            {
                sql.append((i > 0) ? ",?" : "?");
            }
            sql.append(")");
            
            SQLiteStatement statement = this.database.compileStatement(sql.toString());
            
            try
            {
                Object value;
                ColumnDef column;
                // Write the data
                for (int i = 1; i <= size; i++) 
                {
                    // Bind indexes start at 1, so column i-1 fills parameter i.
                    column = columns[i-1];
                    value = values.get(column.property);
                    // The key column is bound only when the id is known. Left unbound it is NULL,
                    // which lets SQLite assign the row id when the key is an INTEGER PRIMARY KEY.
                    if(column.isKey)
                    {
                        // Primary key
                        if (objectId != 0) 
                        {
                            statement.bindLong(i, objectId);
                        }
                    }
                    else if (value != null)
                    {
                        // Type codes: 0 text, 1 Integer, 2 Long, 3 Double, 4 Float, 5 URL stored
                        // by its spec, 6 Date as epoch milliseconds, 7 byte array. The value must
                        // be exactly that Java type, or the cast throws ClassCastException.
                        switch (column.type)
                        {
                            case 0:
                                statement.bindString(i, (String)value);
                                break;
                            case 1:
                                statement.bindLong(i, ((Integer)value).intValue());
                                break;
                            case 2:
                                statement.bindLong(i, ((Long)value).longValue());
                                break;
                            case 3:
                                statement.bindDouble(i, ((Double)value).doubleValue());
                                break;
                            case 4:
                                statement.bindDouble(i, ((Float)value).floatValue());
                                break;
                            case 5:
                                statement.bindString(i, ((URL)value).getSpec());
                                break;                        
                            case 6:
                                statement.bindLong(i, ((Date)value).getTime());
                                break;
                            case 7:
                                statement.bindBlob(i, ((byte[])value));
                                break;
                            default:
                                // An unknown type code stops the insert with
                                // IllegalArgumentException before the statement runs.
                                throw new IllegalArgumentException(String.format("P -> SQL failed: <%s, %s", column.property, value.getClass().getName()));
                        }
                    }
                    else 
                    {
                        statement.bindNull(i);
                    }
                }
                // executeInsert returns the new row id, or -1 if no row was inserted.
                resultId = statement.executeInsert();
            }
            finally
            {
                statement.close();
            }
        }
        finally
        {
            this.database.releaseReference();
        }

        return resultId;
    }

    /**
     * Renders CREATE TABLE IF NOT EXISTS, so an existing table is left unchanged. Example: columns
     * A INTEGER and B TEXT with constraint UNIQUE(A) give CREATE TABLE IF NOT EXISTS T(A INTEGER,B
     * TEXT, UNIQUE(A)).
     */
    public static String createTableSql(Table2 table)
    {
        StringBuffer sql = new StringBuffer();

        ColumnDef[] columns = table.columns;
        sql.append(" CREATE TABLE IF NOT EXISTS ").append(table.tableName).append("(");

        for (int i = 0; i < columns.length; i++)
        {
            sql.append(columns[i].columnName).append(" ").append(columns[i].sqlType);
            if (i < columns.length-1)
            {
                sql.append(",");
            }
        }

        String constraint = table.constraint;
        if (constraint != null && constraint.length() > 0)
        {
            sql.append(", ").append(table.constraint);
        }

        sql.append(")");

        return sql.toString();
    }
}
