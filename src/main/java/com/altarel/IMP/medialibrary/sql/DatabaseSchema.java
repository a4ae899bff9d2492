/*
 * Describes the media library's SQLite tables and produces the SQL that keeps related rows
 * consistent and migrates older databases. The constructor builds the column tables for items,
 * groups, participants, notifications and the two share event tables. It then builds the pair
 * tables that link them, per-table maps of TableSchema entries, and the ordered list that
 * getSchemaEntries returns. The builders read each other's results through instance fields, so a
 * relation can only be built after the tables it links exist. Each upgradeFromXToY method returns
 * SQL for one version step without running it. Several of them recreate triggers by dropping them
 * with getTriggerRebuildStatements and then creating them with getSyncTriggerStatements.
 */
package com.altarel.IMP.medialibrary.sql;

import android.database.sqlite.SQLiteDatabase;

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
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibrarySaveListener;
import com.altarel.IMP.medialibrary.MediaNotification;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.ParticipantSharedFromEvent;
import com.altarel.IMP.medialibrary.ParticipantSharedToEvent;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.SharedFromEvent;
import com.altarel.IMP.medialibrary.SharedToEvent;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;
import com.altarel.util.RtLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DatabaseSchema {
	/**
	 * Primary key property shared by every table built here; its name, _id, is the column the
	 * delete and count triggers compare against the old and NEW trigger rows.
	 */
	public static final MediaProperty idProperty = new MediaProperty("_id", 0L);

	/**
	 * Column names of the share event tables, read from the same event properties that the event
	 * table definitions and the share relations below use, so all of them stay in step.
	 */
	public static final String SHARE_FROM_ENTITY_COLUMN = SharedFromEvent.itemsSharedFrom.getName();
	public static final String SHARE_FROM_PARTICIPANT_COLUMN = SharedFromEvent.sharedFrom.getName();
	public static final String SHARE_TO_ENTITY_COLUMN = SharedToEvent.itemsSharedTo.getName();
	public static final String SHARE_TO_PARTICIPANT_COLUMN = SharedToEvent.sharedTo.getName();

	private ClassColumnTable itemTable;
	private ClassColumnTable groupTable;

	private ClassColumnTable participantTable;

	private ClassColumnTable notificationTable;


	/**
	 * Pair tables that each get a table of their own; these three are the relations added to
	 * schemaEntries.
	 */
	private PairIndexTable groupEntryRelation;
	private PairIndexTable groupToGroupRelation;

	private PairIndexTable notifiersRelation;


	private ClassColumnTable shareFromEventsTable;
	private ClassColumnTable shareToEventsTable;
	/**
	 * Relations over the share event tables themselves: they reuse the event table names and
	 * columns. The item and group variants point at the same id column, so item and group ids sit
	 * side by side in one column.
	 */
	private PairIndexTable shareFromItemRelation;
	private PairIndexTable shareToItemRelation;
	private PairIndexTable shareFromGroupRelation;
	private PairIndexTable shareToGroupRelation;

	/**
	 * Fixed slots that getTable callers and getTrigger indices rely on: item 0, group 1,
	 * participant 2, notification 3, share-from events 4, share-to events 5.
	 */
	private ClassColumnTable[] tables;

	/**
	 * One map per slot of tables, keyed by each TableSchema's name; only slots 0, 1 and 2 receive
	 * entries, the other three stay empty.
	 */
	private HashMap<String, TableSchema> triggersByTable[];



	/**
	 * Everything to be created as a table, in creation order: the six column tables, then the
	 * group entry, group-to-group and notifiers pair tables. The four share relations are left out
	 * because they name the event tables already listed.
	 */
	private ArrayList<Table2> schemaEntries;

	public DatabaseSchema() {

		// Item, group, participant and notification tables are built first because the relation
		// builders read these fields when called.
		tables = new ClassColumnTable[6];
		itemTable = buildItemTable();
		groupTable = buildGroupTable();

		participantTable = buildParticipantTable();

		notificationTable = buildNotificationTable();
		tables[0] = itemTable;
		tables[1] = groupTable;
		tables[2] = participantTable;
		tables[3] = notificationTable;
		// The share event fields are still unset at this point; slots 4 and 5 get their final
		// values once the event tables are built below.
		tables[4] = shareFromEventsTable;
		tables[5] = shareToEventsTable;

		// Each relation builder passes the current table fields into its PairIndexTable, so this
		// must follow the table builds above.
		groupEntryRelation = buildGroupEntryRelation();
		groupToGroupRelation = buildGroupToGroupRelation();
		
		notifiersRelation = buildNotifiersRelation();
		
		// The share relations need itemTable, groupTable and participantTable, all assigned above.
		shareFromEventsTable = buildShareFromEventsTable();
		shareToEventsTable = buildShareToEventsTable();
		shareFromItemRelation = buildShareFromItemRelation();
		shareToItemRelation = buildShareToItemRelation();
		shareFromGroupRelation = buildShareFromGroupRelation();
		shareToGroupRelation = buildShareToGroupRelation();

		// Reassigning slots 4 and 5 is what lets getTableForClass find the share event classes.
		tables[4] = shareFromEventsTable;
		tables[5] = shareToEventsTable;


		// The maps must exist before any register call, since addTrigger indexes straight into
		// this array; six entries line up with the six table slots.
		triggersByTable = new HashMap[6];
		for (int i = 0; i < triggersByTable.length; i++) {
			triggersByTable[i] = new HashMap<>();
		}

		// The register calls read the relation fields, so they must follow every relation build.
		// Order among them only matters if two entries under one slot share a name, where the
		// later call wins.
		registerItemTriggers();
		registerGroupParentTriggers();
		registerItemShareTriggers();

		registerSharedIdTriggers();
		registerParticipantTriggers();




		schemaEntries = new ArrayList<>();

		// Column tables go in first, in slot order, so the tables a pair table refers to come
		// before it in the list.
		for (int i = 0, j = tables.length; i < j; i++) {
			schemaEntries.add(tables[i]);
		}

		schemaEntries.add(groupEntryRelation);
		schemaEntries.add(groupToGroupRelation);

		schemaEntries.add(notifiersRelation);
	}

	private PairIndexTable buildGroupToGroupRelation() {
		// Links a parent group (ZPARENTGROUP) to a child group (ZGROUP) in the same group table;
		// the item count SQL counts rows whose ZPARENTGROUP is a given group.
		return new PairIndexTable("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", groupTable, "ZGROUP", groupTable, true);
	}

	private ClassColumnTable buildParticipantTable() {
		// One participant row per (owner id, shared id, id type); inserting a row with an existing
		// triple replaces the old row instead of failing.
		return new ClassColumnTable("ZSHAREPARTICIPANT", ShareParticipant.class, new ColumnDef[] {
			new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
			new ColumnDef(ShareParticipant.SHARE_ID_TYPE, "integer", 1),
			new ColumnDef(ShareParticipant.STATUS, "integer", 1),
			new ColumnDef(ShareParticipant.LAST_SHARED_FROM_DATE, "long", 6),
			new ColumnDef(ShareParticipant.LAST_SHARED_TO_DATE, "long", 6),
			new ColumnDef(ShareParticipant.EMAIL, "varchar", 0),
			new ColumnDef(ShareParticipant.FIRST_NAME, "varchar", 0),
			new ColumnDef(ShareParticipant.IMAGE_URL, "varchar", 5),
			new ColumnDef(ShareParticipant.LAST_NAME, "varchar", 0),


			new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
			new ColumnDef(ShareParticipant.SHARED_ID, "varchar", 0),
			new ColumnDef(ShareParticipant.USER_ID, "varchar", 0),

			new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),

			new ColumnDef(ShareParticipant.MDN, "varchar", 0),

			new ColumnDef(ShareParticipant.AUTH_MODE, "integer", 1), new ColumnDef(ShareParticipant.SOURCES, "integer", 1), }, "UNIQUE (" + MediaEntity.PROPERTY_OWNERID + "," + ShareParticipant.SHARED_ID + "," + ShareParticipant.SHARE_ID_TYPE + ") ON CONFLICT REPLACE");
	}

	private ClassColumnTable buildNotificationTable() {
		// One table serves four notification classes, and getTableForClass matches any of them
		// exactly; a second row with the same notification id replaces the first.
		return new ClassColumnTable("ZNOTIFICATION", new Class[] { Notification.class, LibraryChangeNotification.class, LibraryUpdateNotification.class, MediaNotification.class }, new ColumnDef[] {
			new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
			new ColumnDef(Notification.NOTIFICATION_ID, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_TYPE, "integer", 1),

			new ColumnDef(Notification.NOTIFICATION_MEDIA_ENTITY_PID, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_MEDIA_ENTITY_TYPE, "integer", 1),
			new ColumnDef(Notification.NOTIFICATION_USER_ID, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_USER_NAME, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_FIRST_NAME, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_LAST_NAME, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_SNAME, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_EVENT_ID, "varchar", 0),

			new ColumnDef(Notification.RELEASE_DATE, "long", 6),
			new ColumnDef(Notification.LAST_MODIFICATION_DATE, "long", 6),

			new ColumnDef(Notification.NOTIFICATION_COMMENT, "varchar", 0),

			new ColumnDef(Notification.NOTIFICATION_FLAGS, "integer", 1),
			new ColumnDef(Notification.NOTIFICATION_USER_PICTURE_URL, "varchar", 5),
			new ColumnDef(Notification.NOTIFICATION_MEDIA_URL, "varchar", 5),
			new ColumnDef(Notification.ACTIVITY_DATE, "long", 6),
			new ColumnDef(Notification.NOTIFICATION_TITLE, "varchar", 0),
			new ColumnDef(Notification.NOTIFICATION_COMMENT_ID, "varchar", 0),

			new ColumnDef(Notification.INITIATORS_COUNT, "integer", 1),
			new ColumnDef(Notification.NEW_ALI_ITEM_COUNT, "integer", 1), }, "UNIQUE (" + Notification.NOTIFICATION_ID + ") ON CONFLICT REPLACE");
	}
	
	private PairIndexTable buildNotifiersRelation() {
		// Pairs notifications with participants, so it is built only after both notificationTable
		// and participantTable are set.
		return new PairIndexTable("ZNOTIFIERS", "ZNOTFICATION", notificationTable, "ZSHAREPARTICIPANT", participantTable, true);
	}

	private ClassColumnTable buildShareToEventsTable() {
		// One table holds three share-to event classes; itemsSharedTo holds an item or group row
		// id, and the four-column unique key replaces a repeated event instead of duplicating it.
		return new ClassColumnTable("ZSHARETOEVENTSV3", new Class[] { SharedToEvent.class, GroupSharedToEvent.class, ParticipantSharedToEvent.class }, new ColumnDef[] {
			new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
			new ColumnDef(SharedToEvent.itemsSharedTo, "long", 2),
			new ColumnDef(SharedToEvent.sharedTo, "long", 2),
			new ColumnDef(ShareEvent.SHARE_DATE, "long", 6),
			new ColumnDef(ShareEvent.SHARE_NOTE, "varchar", 0),
			new ColumnDef(ShareEvent.EVENT_ID, "varchar", 0),
			new ColumnDef(ShareEvent.EVENT_TYPE, "integer", 1),
			new ColumnDef(ShareEvent.EVENT_FLAGS, "integer", 1) }, "UNIQUE (" + SharedToEvent.itemsSharedTo + "," + SharedToEvent.sharedTo + "," + ShareEvent.EVENT_ID + "," + ShareEvent.EVENT_TYPE + ") ON CONFLICT REPLACE");
	}

	private ClassColumnTable buildShareFromEventsTable() {
		// Mirror of the share-to table with the from-side columns; the two must keep the same
		// column layout because the delete triggers and upgrade SQL treat them alike.
		return new ClassColumnTable("ZSHAREFROMEVENTSV3", new Class[] { SharedFromEvent.class, GroupSharedFromEvent.class, ParticipantSharedFromEvent.class }, new ColumnDef[] {
			new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
			new ColumnDef(SharedFromEvent.itemsSharedFrom, "long", 2),
			new ColumnDef(SharedFromEvent.sharedFrom, "long", 2),
			new ColumnDef(ShareEvent.SHARE_DATE, "long", 6),
			new ColumnDef(ShareEvent.SHARE_NOTE, "varchar", 0),
			new ColumnDef(ShareEvent.EVENT_ID, "varchar", 0),
			new ColumnDef(ShareEvent.EVENT_TYPE, "integer", 1),
			new ColumnDef(ShareEvent.EVENT_FLAGS, "integer", 1) }, "UNIQUE (" + SharedFromEvent.itemsSharedFrom + "," + SharedFromEvent.sharedFrom + "," + ShareEvent.EVENT_ID + "," + ShareEvent.EVENT_TYPE + ") ON CONFLICT REPLACE");
	}

	private PairIndexTable buildShareFromItemRelation() {
		// Item side of the share-from events: the itemsSharedFrom column points at itemTable and
		// sharedFrom at participantTable.
		return new PairIndexTable("ZSHAREFROMEVENTSV3", SharedFromEvent.itemsSharedFrom.getName(), itemTable, SharedFromEvent.sharedFrom.getName(), participantTable, false);
	}

	private PairIndexTable buildShareToItemRelation() {
		return new PairIndexTable("ZSHARETOEVENTSV3", SharedToEvent.itemsSharedTo.getName(), itemTable, SharedToEvent.sharedTo.getName(), participantTable, false);
	}

	private PairIndexTable buildShareFromGroupRelation() {
		// Same table and columns as the item variant but pointed at groupTable, so only the event
		// type can tell item rows from group rows.
		return new PairIndexTable("ZSHAREFROMEVENTSV3", SharedFromEvent.itemsSharedFrom.getName(), groupTable, SharedFromEvent.sharedFrom.getName(), participantTable, false);
	}

	private PairIndexTable buildShareToGroupRelation() {
		return new PairIndexTable("ZSHARETOEVENTSV3", SharedToEvent.itemsSharedTo.getName(), groupTable, SharedToEvent.sharedTo.getName(), participantTable, false);
	}

	private PairIndexTable buildGroupEntryRelation() {
		// The literal column names ZGROUP and ZITEM are repeated in the delete and count trigger
		// SQL, so renaming them here means changing those strings too.
		return new PairIndexTable("ZMEDIAGROUPENTRY", "ZGROUP", groupTable, "ZITEM", itemTable, true);
	}

	private ClassColumnTable buildItemTable() {
		// Items are unique per (persistent id, device id); a repeated pair replaces the older row.
		return new ClassColumnTable("ZMEDIAITEM", MediaItem.class, new ColumnDef[] {

			new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
			new ColumnDef(MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_PERSISTENT_ID, "varchar", 0),
			new ColumnDef(MediaItem.mediaType, "integer", 1),
			new ColumnDef(MediaEntity.PROPERTY_TITLE, "varchar", 0),

			new ColumnDef(MediaItem.playbackDuration, "DOUBLE", 3),
			new ColumnDef(MediaItem.artworkUrl, "varchar", 5),
			new ColumnDef(MediaItem.artist, "varchar", 0),
			new ColumnDef(MediaItem.artistId, "varchar", 0),
			new ColumnDef(MediaItem.artistArtworkUrl, "varchar", 5),

			new ColumnDef(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6),

			new ColumnDef(MediaItem.assetUrl, "varchar", 5),
			new ColumnDef(MediaItem.assetSource, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_DEVICE_ID, "varchar", 0),
			new ColumnDef(MediaItem.fileName, "varchar", 0),
			new ColumnDef(MediaItem.fileSize, "long", 2),
			new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),

			new ColumnDef(MediaEntity.PROPERTY_DESCRIPTION, "varchar", 0),

			new ColumnDef(MediaItem.localFileLocation, "integer", 1),
			new ColumnDef(MediaItem.localFileOrigin, "integer", 1),
			new ColumnDef(MediaItem.playCount, "integer", 1),
			new ColumnDef(MediaItem.lastPlayedDate, "long", 6),
			new ColumnDef(MediaItem.lastPlayedPosition, "DOUBLE", 3),
			new ColumnDef(MediaItem.containerFileType, "integer", 1),

			new ColumnDef(MediaItem.audioCodecs, "integer", 1),
			new ColumnDef(MediaItem.videoCodecs, "integer", 1),
			new ColumnDef(MediaItem.containerBitrate, "integer", 1),
			new ColumnDef(MediaItem.audioBitrate, "integer", 1),
			new ColumnDef(MediaItem.videoBitrate, "integer", 1),

			new ColumnDef(MediaItem.videoProfile, "integer", 1),
			new ColumnDef(MediaItem.videoProfileLevel, "integer", 1),
			new ColumnDef(MediaItem.videoBFrameLevel, "integer", 1),
			new ColumnDef(MediaItem.videoWidth, "integer", 1),
			new ColumnDef(MediaItem.videoHeight, "integer", 1),
			new ColumnDef(MediaItem.videoFrameRate, "FLOAT", 4),

			new ColumnDef(MediaItem.audioProfile, "integer", 1),
			new ColumnDef(MediaItem.audioProfileLevel, "integer", 1),
			new ColumnDef(MediaItem.audioChannelCount, "integer", 1),
			new ColumnDef(MediaItem.audioSampleRate, "integer", 1),
			new ColumnDef(MediaItem.audioSampleFormat, "integer", 1),

			new ColumnDef(MediaEntity.PROPERTY_FLAGS, "integer", 1),
			new ColumnDef(MediaItem.sharedMaster, "integer", 1),
			new ColumnDef(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1),
			new ColumnDef(MediaItem.lastItemSharedFromDate, "long", 6),
			new ColumnDef(MediaItem.lastItemSharedToDate, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0),

			new ColumnDef(MediaItem.orientation, "integer", 1),
			new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
			new ColumnDef(MediaItem.latitude, "DOUBLE", 3),
			new ColumnDef(MediaItem.longitude, "DOUBLE", 3),

			new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_LOCATION_CITY, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_LOCATION_REGION, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_LOCATION_COUNTRY, "varchar", 0),

			new ColumnDef(MediaItem.sharpness, "FLOAT", 4),
			new ColumnDef(MediaItem.vivacity, "FLOAT", 4),
			new ColumnDef(MediaItem.faces, "FLOAT", 4),
			new ColumnDef(MediaItem.curationVersion, "varchar", 0),

			new ColumnDef(MediaItem.externalMediaId, "varchar", 0),
			new ColumnDef(MediaItem.storageType, "varchar", 0),

			new ColumnDef(MediaItem.dateTaken, "long", 6), }, "UNIQUE (" + MediaEntity.PROPERTY_PERSISTENT_ID + "," + MediaEntity.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE");
	}

	private ClassColumnTable buildGroupTable() {
		// One table serves five group classes, including StickeredPhoto; lookup is by exact class,
		// so a new group subclass must be listed here to be found.
		return new ClassColumnTable("ZMEDIAGROUP", new Class[] { MediaItemGroup.class, AlbumGroup.class, EventGroup.class, RealTimesGroup.class, StickeredPhoto.class }, new ColumnDef[] {

			new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),

			new ColumnDef(MediaItemGroup.PROPERTY_EDITABLE, "integer", 1),
			new ColumnDef(MediaItemGroup.PROPERTY_ORDERED, "integer", 1),
			new ColumnDef(MediaEntity.PROPERTY_DESCRIPTION, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_TITLE, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_DEVICE_ID, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_PERSISTENT_ID, "varchar", 0),
			new ColumnDef(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID, "varchar", 0),
			new ColumnDef(MediaItemGroup.PROPERTY_ITEM_COUNT, "integer", 1),
			new ColumnDef(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1),
			new ColumnDef(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1),
			new ColumnDef(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1),
			new ColumnDef(MediaEntity.PROPERTY_FLAGS, "integer", 1),
			new ColumnDef(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6),
			new ColumnDef(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),
			new ColumnDef(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),
			new ColumnDef(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),

			new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
			new ColumnDef(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6),
			new ColumnDef(MediaItemGroup.PROPERTY_START_DATE, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
			new ColumnDef(RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1),
			new ColumnDef(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5), }, "UNIQUE (" + MediaEntity.PROPERTY_PERSISTENT_ID + "," + MediaEntity.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE");
	}

	private void registerGroupParentTriggers() {
		// Resolves the group's parent group ids property by matching group persistent ids through
		// the group-to-group relation; stored under slot 1.
		TableSchema ts = new TableSchema(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS.getName(), MediaEntity.PROPERTY_PERSISTENT_ID.getName(), groupTable, groupTable, groupToGroupRelation);

		addTrigger(ts, 1);
	}

	private void registerSharedIdTriggers() {
		// Group shared-from and shared-to ids are matched against the participant shared id
		// through the group share relations, both under slot 1.
		TableSchema tsf = new TableSchema(MediaItemGroup.PROPERTY_SHARED_FROM_IDS.getName(), ShareParticipant.SHARED_ID.getName(), groupTable, participantTable, shareFromGroupRelation);
		TableSchema tst = new TableSchema(MediaItemGroup.PROPERTY_SHARED_TO_IDS.getName(), ShareParticipant.SHARED_ID.getName(), groupTable, participantTable, shareToGroupRelation);

		addTrigger(tsf, 1);
		addTrigger(tst, 1);
	}

	private void registerItemTriggers() {
		// Three ways of naming an item's groups, by group title, group persistent id and group row
		// id, all resolved through the group entry relation and stored under slot 0.
		TableSchema tsgn = new TableSchema(MediaItem.groupNames.getName(), MediaEntity.PROPERTY_TITLE.getName(), itemTable, groupTable, groupEntryRelation);
		TableSchema tsgpi = new TableSchema(MediaItem.groupPersonIds.getName(), MediaEntity.PROPERTY_PERSISTENT_ID.getName(), itemTable, groupTable, groupEntryRelation);
		TableSchema tsgi = new TableSchema(MediaItem.groupIds.getName(), idProperty.getName(), itemTable, groupTable, groupEntryRelation);

		addTrigger(tsgn, 0);
		addTrigger(tsgpi, 0);
		addTrigger(tsgi, 0);
	}

	private void registerItemShareTriggers() {
		// Item shared-from and shared-to ids are matched against the participant shared id through
		// the item share relations, under slot 0.
		TableSchema tsf = new TableSchema(MediaItem.sharedFromIds.getName(), ShareParticipant.SHARED_ID.getName(), itemTable, participantTable, shareFromItemRelation);
		TableSchema tst = new TableSchema(MediaItem.sharedToIds.getName(), ShareParticipant.SHARED_ID.getName(), itemTable, participantTable, shareToItemRelation);

		addTrigger(tsf, 0);
		addTrigger(tst, 0);
	}

	private void registerParticipantTriggers() {
		// These pass null where the other registrations pass a match column name, and are stored
		// under slot 2.
		TableSchema tsf = new TableSchema(ShareParticipant.ITEMS_SHARED_FROM.getName(), null, participantTable, itemTable, shareToItemRelation);
		TableSchema tst = new TableSchema(ShareParticipant.ITEM_SHARED_TO.getName(), null, participantTable, itemTable, shareFromItemRelation);

		addTrigger(tsf, 2);
		addTrigger(tst, 2);
	}

	// Drops the delete, group count and adding triggers so they can be created again
	List<String> getTriggerRebuildStatements() {
		// Must run before getSyncTriggerStatements: every create there uses IF NOT EXISTS, so a
		// trigger that still had the same name would keep its old body. The six drops match the
		// six triggers created there, for example "DROP TRIGGER IF EXISTS delete_ZMEDIAITEM".
		List<String> statements = new ArrayList<>();

		statements.add(dropDeleteTrigger("ZMEDIAITEM"));
		statements.add(dropDeleteTrigger("ZMEDIAGROUP"));
		statements.add(dropDeleteTrigger("ZSHAREPARTICIPANT"));

		statements.add(dropSubtractingTrigger("ZMEDIAGROUPENTRY"));

		statements.add(dropAddingGroupCountTrigger("ZMEDIAGROUP"));
		statements.add(dropAddingTrigger("ZMEDIAGROUPENTRY"));

		return statements;
	}

	public List<Table2> getSchemaEntries() {
		// Returns the field itself, so a caller that modifies the list changes what later callers
		// see.
		return schemaEntries;
	}

	/**
	 * Each column gets its own single-column index; this is not one composite index.
	 */
	String[] itemIndexColumns = new String[] {
		MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID.getName(),
		MediaEntity.PROPERTY_DEVICE_ID.getName(),
		MediaEntity.PROPERTY_PERSISTENT_ID.getName(),
		MediaEntity.PROPERTY_RELEASE_DATE.getName(),
	};
	/**
	 * Empty, so getIndexStatements produces no ZMEDIAGROUP index.
	 */
	String[] groupIndexColumns = new String[0];
	String[] groupToGroupIndexColumns = new String[] { "ZGROUP" };

	/**
	 * IF NOT EXISTS in each statement means calling this again, as both the 5→6 and 7→8 steps do,
	 * adds nothing for indexes that already exist.
	 */
	List<String> getIndexStatements() {
		List<String> indices = new ArrayList<>();

		indices.addAll(getCreateIndexStatements("ZMEDIAITEM", itemIndexColumns ));
		indices.addAll(getCreateIndexStatements("ZMEDIAGROUP", groupIndexColumns ));
		indices.addAll(getCreateIndexStatements("ZMEDIAGROUPTOGROUP", groupToGroupIndexColumns ));

		return indices;
	}


	private String dropSubtractingTrigger(String tableName) {
		return dropTriggerWithPrefix(tableName, "subtracting_");
	}

	private String dropAddingTrigger(String tableName) {
		return dropTriggerWithPrefix(tableName, "adding_");
	}

	private String dropDeleteTrigger(String tableName) {
		return dropTriggerWithPrefix(tableName, "delete_");
	}


	private String dropTriggerWithPrefix(String tableName, String prefix) {
		// No brackets here; the created names are bracketed, but brackets only quote the
		// identifier, so "adding_group_count_ZMEDIAGROUP" names the same trigger.
		return "DROP TRIGGER IF EXISTS " + prefix + tableName;
	}

	// Creates the delete triggers and the triggers that keep the group item counts up to date
	List<String> getSyncTriggerStatements() {
		// Three delete triggers, then the two ZMEDIAGROUPENTRY count triggers and the ZMEDIAGROUP
		// insert trigger: six in all, matching the six drops.
		List<String> statements = new ArrayList<>();

		// Deleting an item removes its group entries and the item share events that reference it
		{
			// HashMap iteration order decides the order of the DELETE statements in the trigger
			// body, so none of them may rely on another running first.
			Map<String, String> dependentDeletes = new HashMap<>();
			dependentDeletes.put("ZMEDIAGROUPENTRY", "ZITEM = old." + idProperty.getName() );
			// Event type 1 limits this to item share rows; without it, deleting item 7 would also
			// remove share rows for group 7, since both use the same id column.
			dependentDeletes.put("ZSHAREFROMEVENTSV3", SharedFromEvent.itemsSharedFrom.getName() + " = old." + idProperty.getName() + " AND " + ShareEvent.EVENT_TYPE.getName() + " = 1");
			dependentDeletes.put("ZSHARETOEVENTSV3", SharedToEvent.itemsSharedTo.getName() + " = old." + idProperty.getName()+ " AND " + ShareEvent.EVENT_TYPE.getName() + " = 1");
			statements.add(createDeleteTrigger("ZMEDIAITEM", dependentDeletes));
		}

		// Delete references to this group's entries, delete subgroup-to-group relations that are 'above' or 'below' this group,
		// delete group share events that reference this group
		{
			Map<String, String> dependentDeletes = new HashMap<>();
			dependentDeletes.put("ZMEDIAGROUPENTRY", "ZGROUP = old." + idProperty.getName() );
			// Both directions are removed, so a deleted group leaves neither a link to its parent
			// nor links from its children.
			dependentDeletes.put("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP = old." + idProperty.getName() + " OR ZGROUP = old." + idProperty.getName() );
			// Event type 2 limits these to group share rows, the counterpart of the type 1 filter
			// in the item trigger.
			dependentDeletes.put("ZSHAREFROMEVENTSV3", SharedFromEvent.itemsSharedFrom.getName() + " = old." + idProperty.getName() + " AND " + ShareEvent.EVENT_TYPE.getName() + " = 2");
			dependentDeletes.put("ZSHARETOEVENTSV3", SharedToEvent.itemsSharedTo.getName() + " = old." + idProperty.getName() + " AND " + ShareEvent.EVENT_TYPE.getName() + " = 2");
			statements.add(createDeleteTrigger("ZMEDIAGROUP", dependentDeletes));
		}

		// Delete any share events that reference this deleted participant
		{
			Map<String, String> dependentDeletes = new HashMap<>();
			// No event type filter on the participant side, so item and group share rows for this
			// participant both go.
			dependentDeletes.put("ZSHAREFROMEVENTSV3", SharedFromEvent.sharedFrom.getName() + " = old." + idProperty.getName() );
			dependentDeletes.put("ZSHARETOEVENTSV3", SharedToEvent.sharedTo.getName() + " = old." + idProperty.getName());
			statements.add(createDeleteTrigger("ZSHAREPARTICIPANT", dependentDeletes));
		}

		// All three recompute a count from scratch: after a ZMEDIAGROUPENTRY delete for
		// old.ZGROUP, after an insert for NEW.ZGROUP, and after a ZMEDIAGROUP insert for NEW._id.
		statements.add(createSubtractingTrigger("ZMEDIAGROUPENTRY"));
		statements.add(createAddingTrigger("ZMEDIAGROUPENTRY"));
		statements.add(createAddingGroupCountTrigger("ZMEDIAGROUP"));

		return statements;
	}



	/**
	 * Runs the title cleanup at the library level rather than in SQL; the log tags name the 3 to 4
	 * upgrade. Titles are set to null on the matched items, which are then saved, so the cleared
	 * titles are written back.
	 */
	void clearInvalidTitles() {
		RtLogger.info("RP-MediaLibrary", "updateFromVersion3To4: start");
		final MediaLibrary m = MediaLibrary.getInstance();

		// Items whose title is auto-generated get their title cleared and are saved again
		List<MediaEntity2> items = m.executeBlockingQuery(new MediaQuery(0));
		RtLogger.info("RP-MediaLibrary", "updateFromVersion3To4: Items retrieved: " + items.size());

		final List<MediaEntity2> itemsToClear = new ArrayList<>();

		for (MediaEntity2 entity : items) {
			// The cast assumes the query returns only MediaItem objects; any other entity would
			// throw ClassCastException and stop the whole pass before anything is saved.
			final MediaItem item = (MediaItem) entity;

			if (IMPUtil.isAutoGeneratedTitle(item.getTitle())) {
				// Only items whose title is cleared here are collected, so untouched items are
				// never saved again.
				item.setTitle(null);
				itemsToClear.add(item);
			}
		}

		// One listener serves every save and logs the full list size on each callback, so n saves
		// give n log lines with the same number.
		final MediaLibrarySaveListener listener = new MediaLibrarySaveListener() {
			@Override
			public void mediaLibraryDidSave(final MediaLibrary mediaLibrary, Exception error) {
				if (error != null) {
					RtLogger.errorWithThrowable("RP-MediaLibrary", "updateFromVersion3To4: save failed " + itemsToClear.size(), error);
				} else {
					RtLogger.info("RP-MediaLibrary", "updateFromVersion3To4: save completed " + itemsToClear.size());
				}
			}
		};
		// An empty list means no save calls and so no completion log at all.
		for (MediaEntity2 item : itemsToClear) {
			m.saveEntity(item, listener);
		}
	}

	List<String> upgradeFrom1To2(SQLiteDatabase sqLiteDatabase) {
		// Only builds statements; the database is passed only so getAddColumnStatements can check
		// which columns already exist.
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 1->2!!!");

		List<String> statements = new ArrayList<>();

		// Existing share rows are copied into the new event tables before the old tables are dropped
		statements.add(MediaLibraryHelper.createTableSql(shareFromEventsTable));
		// Only the item and participant columns are copied; the other event columns of the copied
		// rows stay unset until the UPDATE below fills EVENT_ID.
		statements.add("INSERT INTO " +
			"ZSHAREFROMEVENTSV3 ( " + SharedFromEvent.itemsSharedFrom.getName() + " , " + SharedFromEvent.sharedFrom.getName() + " ) " +
			" SELECT " + SharedFromEvent.itemsSharedFrom.getName() + " , " + SharedFromEvent.sharedFrom.getName() + " FROM ZSHAREDFROM" );
		// The drop comes after the copy, so the old rows are read before their table disappears.
		statements.add("DROP TABLE " + "ZSHAREDFROM");

		// Sets each copied row's EVENT_ID to the SHARED_ID of the participant whose _id equals the
		// row's sharedFrom value; a row with no such participant gets NULL from the subquery.
		List<String> updates = buildUpdateRelationStatement("ZSHAREFROMEVENTSV3", ShareEvent.EVENT_ID.getName(), "ZSHAREPARTICIPANT",
			ShareParticipant.SHARED_ID.getName(), idProperty.getName(), SharedFromEvent.sharedFrom.getName());
		if (updates != null) {
			statements.addAll(updates);
		}

		statements.add(MediaLibraryHelper.createTableSql(shareToEventsTable));
		statements.add("INSERT INTO " +
			"ZSHARETOEVENTSV3 ( " + SharedToEvent.itemsSharedTo.getName() + " , " + SharedToEvent.sharedTo.getName() + " ) " +
			" SELECT " + SharedToEvent.itemsSharedTo.getName() + " , " + SharedToEvent.sharedTo.getName() + " FROM ZSHAREDTO" );
		statements.add("DROP TABLE " + "ZSHAREDTO");

		updates = buildUpdateRelationStatement("ZSHARETOEVENTSV3", ShareEvent.EVENT_ID.getName(), "ZSHAREPARTICIPANT",
			ShareParticipant.SHARED_ID.getName(), idProperty.getName(), SharedToEvent.sharedTo.getName());
		if (updates != null) {
			statements.addAll(updates);
		}

		// Drops go in before the creates below, so the triggers are recreated with the current
		// bodies.
		updates = getTriggerRebuildStatements();
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getSyncTriggerStatements();
		if (updates != null) {
			statements.addAll(updates);
		}


		// getAddColumnStatements returns null when nothing is missing, which is why each result is
		// null-checked before addAll.
		updates = getAddColumnStatements("ZMEDIAITEM", itemKeyColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getAddColumnStatements("ZMEDIAGROUP", groupCountColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}


		return statements;
	}

	public List<String> upgradeFrom2To3(SQLiteDatabase sqLiteDatabase) {
		// Adds only the normalized title column to items; returns an empty list if the column is
		// already there.
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 2->3!");

		List<String> statements = new ArrayList<>();

		List<String> updates = getAddColumnStatements("ZMEDIAITEM", titleColumns, sqLiteDatabase);

		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom3To4(SQLiteDatabase sqLiteDatabase) {
		// The title cleanup for this version is not SQL; it is done separately by
		// clearInvalidTitles.
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 3->4!");

		List<String> statements = new ArrayList<>();

		List<String> updates = getTriggerRebuildStatements();
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getSyncTriggerStatements();
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getAddColumnStatements("ZMEDIAITEM", itemLocationColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}


	List<String> upgradeFrom4To5(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 4->5!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		updates = getAddColumnStatements("ZMEDIAITEM", ownerColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}


		updates = getAddColumnStatements("ZMEDIAGROUP", groupColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getAddColumnStatements("ZSHAREPARTICIPANT", participantColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		// The group-to-group table and the new event tables are created before the trigger
		// rebuild, because the group delete trigger and the item count SQL name
		// ZMEDIAGROUPTOGROUP.
		statements.add(MediaLibraryHelper.createTableSql(groupToGroupRelation));
		statements.add(MediaLibraryHelper.createTableSql(shareFromEventsTable));
		// The older event tables are dropped only after their replacements are in the list, and IF
		// EXISTS lets this pass when they were never created.
		statements.add("DROP TABLE IF EXISTS " + "ZSHAREFROMEVENTS");
		statements.add(MediaLibraryHelper.createTableSql(shareToEventsTable));
		statements.add("DROP TABLE IF EXISTS " + "ZSHARETOEVENTS");


		updates = getTriggerRebuildStatements();
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getSyncTriggerStatements();
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom5To6(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 5->6!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		// Location columns come before the index statements, and the index list includes
		// ZMEDIAITEM columns.
		updates = getAddColumnStatements("ZMEDIAITEM", locationColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}


		updates = getIndexStatements();
		if (updates != null) {
			statements.addAll(updates);
		}


		return statements;
	}

	List<String> upgradeFrom6To7(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 6->7!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		updates = getAddColumnStatements("ZMEDIAGROUP", releaseDateColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom7To8(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 7->8!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		updates = getAddColumnStatements("ZMEDIAGROUP", groupDateColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		// Drops the older single index named index_ZMEDIAITEM; the per-column indexes created next
		// are named index_ZMEDIAITEM_<column>, so the two names never clash.
		updates = getDropIndexStatements(new String[] { "index_ZMEDIAITEM" });
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getIndexStatements();
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom8To9(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 8->9!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		updates = getAddColumnStatements("ZMEDIAGROUP", sceneCountColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom9To10(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 9->10!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		updates = getAddColumnStatements("ZSHAREPARTICIPANT", participantDateColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getAddColumnStatements("ZMEDIAITEM", itemExtraColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom10To11(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 10->11!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		// The notification table is created before the notifiers relation, which names it.
		statements.add(MediaLibraryHelper.createTableSql(notificationTable));

		updates = getAddColumnStatements("ZSHAREPARTICIPANT", participantCountColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}
		
		statements.add(MediaLibraryHelper.createTableSql(notifiersRelation));

		return statements;
	}

	List<String> upgradeFrom11To12(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 11->12!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		// Only columns the live ZNOTIFICATION table lacks get an ALTER, so this contributes
		// nothing when the helper reports none missing.
		updates = getAddColumnStatements("ZNOTIFICATION", notificationColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom12To13(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 12->13!");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		updates = getAddColumnStatements("ZNOTIFICATION", notificationFlagColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		updates = getAddColumnStatements("ZMEDIAITEM", itemStringColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom13To14(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 13->14");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		updates = getAddColumnStatements("ZMEDIAITEM", itemDateColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}

	List<String> upgradeFrom14To15(SQLiteDatabase sqLiteDatabase) {
		RtLogger.error("RP-MediaLibrary", "Database update needs to happen 14->15");

		List<String> statements = new ArrayList<>();

		List<String> updates = null;

		// Same pattern as the other steps: an empty list comes back when the artwork column
		// already exists.
		updates = getAddColumnStatements("ZMEDIAGROUP", artworkColumns, sqLiteDatabase);
		if (updates != null) {
			statements.addAll(updates);
		}

		return statements;
	}




	// Columns added to existing tables by the upgrade steps
	ColumnDef[] itemKeyColumns = new ColumnDef[] {
		new ColumnDef(MediaItem.lastItemSharedFromDate, "long", 6),
		new ColumnDef(MediaItem.lastItemSharedToDate, "long", 6),
	};

	/**
	 * Like every array below, only names the helper reports for the live table become ALTER
	 * statements, so a column listed twice across steps is added at most once.
	 */
	ColumnDef[] groupCountColumns = new ColumnDef[] {
		new ColumnDef(MediaItemGroup.PROPERTY_ITEM_COUNT, "long", 6),
	};

	ColumnDef[] titleColumns = new ColumnDef[] {
		new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
	};

	ColumnDef[] itemLocationColumns = new ColumnDef[] {
		new ColumnDef(MediaItem.orientation, "integer", 1),

		new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
		new ColumnDef(MediaItem.latitude, "DOUBLE", 3),
		new ColumnDef(MediaItem.longitude, "DOUBLE", 3),

	};

	ColumnDef[] ownerColumns = new ColumnDef[] {
		new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
	};

	ColumnDef[] groupColumns = new ColumnDef[] {
		new ColumnDef(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1),
		new ColumnDef(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1),
		new ColumnDef(MediaEntity.PROPERTY_SHARE_STATE, "integer", 1),
		new ColumnDef(MediaEntity.PROPERTY_FLAGS, "integer", 1),
		new ColumnDef(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, "long", 6),
		new ColumnDef(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),
		new ColumnDef(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),
		new ColumnDef(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),


		new ColumnDef(MediaEntity.PROPERTY_OWNERID, "varchar", 0),
		new ColumnDef(MediaEntity.PROPERTY_TITLE_NORMALIZED, "varchar", 0),

	};


	ColumnDef[] participantColumns = new ColumnDef[] {
			new ColumnDef(ShareParticipant.USER_ID, "varchar", 0),
	};

	ColumnDef[] locationColumns = new ColumnDef[] {
		new ColumnDef(MediaEntity.PROPERTY_LOCATION_CITY, "varchar", 0),
		new ColumnDef(MediaEntity.PROPERTY_LOCATION_REGION, "varchar", 0),
		new ColumnDef(MediaEntity.PROPERTY_LOCATION_COUNTRY, "varchar", 0),

		new ColumnDef(MediaItem.sharpness, "FLOAT", 4),
		new ColumnDef(MediaItem.vivacity, "FLOAT", 4),
	};

	ColumnDef[] releaseDateColumns = new ColumnDef[] {
		new ColumnDef(MediaEntity.PROPERTY_RELEASE_DATE, "long", 6),
	};

	ColumnDef[] groupDateColumns = new ColumnDef[] {
			new ColumnDef(MediaItemGroup.PROPERTY_START_DATE, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_LOCATION_NAME, "varchar", 0),
	};

	ColumnDef[] sceneCountColumns = new ColumnDef[] {
			new ColumnDef(RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1),
	};

	ColumnDef[] participantDateColumns = new ColumnDef[] {
			new ColumnDef(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
			new ColumnDef(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),

			new ColumnDef(ShareParticipant.MDN, "varchar", 0),
	};

	ColumnDef[] itemExtraColumns = new ColumnDef[] {
			new ColumnDef(MediaItem.faces, "FLOAT", 4),
			new ColumnDef(MediaItem.curationVersion, "varchar", 0),
	};

	ColumnDef[] participantCountColumns = new ColumnDef[] {
			new ColumnDef(ShareParticipant.AUTH_MODE, "integer", 1),
			new ColumnDef(ShareParticipant.SOURCES, "integer", 1),
	};

	ColumnDef[] notificationColumns = new ColumnDef[] {
			new ColumnDef(Notification.NOTIFICATION_COMMENT_ID, "varchar", 0),
			new ColumnDef(Notification.INITIATORS_COUNT, "integer", 1),
	};
	
	ColumnDef[] notificationFlagColumns = new ColumnDef[] {
			new ColumnDef(Notification.NEW_ALI_ITEM_COUNT, "integer", 1),
	};
	
	ColumnDef[] itemStringColumns = new ColumnDef[] {
			new ColumnDef(MediaItem.storageType, "varchar", 0),
			new ColumnDef(MediaItem.externalMediaId, "varchar", 0),
	};

	ColumnDef[] itemDateColumns = new ColumnDef[] {
			new ColumnDef(MediaItem.dateTaken, "long", 6),
	};

	ColumnDef[] artworkColumns = new ColumnDef[] {
			new ColumnDef(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5),
	};


	private List<String> getCreateIndexStatements(String table, String[] properties) {
		// Example: table ZMEDIAGROUPTOGROUP and column ZGROUP give "CREATE INDEX IF NOT EXISTS
		// index_ZMEDIAGROUPTOGROUP_ZGROUP ON ZMEDIAGROUPTOGROUP ( ZGROUP );". An empty array gives
		// an empty list.
		List<String> statements = new ArrayList<>(properties.length);

		for (int i = 0; i < properties.length; i++) {
			String column = properties[i];

			statements.add(
				"CREATE INDEX IF NOT EXISTS  index_" + table + "_" + column + " ON " + table + " ( " + column + " );" );
		}

		return statements;
	}

	// Builds ALTER TABLE statements for the columns the helper reports as missing from the table
	private List<String> getAddColumnStatements(String table, ColumnDef[] columns, SQLiteDatabase sqLiteDatabase) {
		// Stays null when columns is null, and the method then returns null.
		List<String> existingNames = null;
		if (columns != null) {
			List<String> names = new ArrayList<>();

			for (int i = 0; i < columns.length; i++) {
				names.add(columns[i].columnName);
			}

			existingNames = MediaLibraryHelper.filterMissingColumns(table, names, sqLiteDatabase);
		}

		List<String> statements = null;

		// Returns null rather than an empty list when the helper gives back null or nothing, so
		// every caller checks for null.
		if (existingNames != null && existingNames.size() > 0) {
			statements = new ArrayList<>(existingNames.size());

			// Loops over columns, not over the helper's list, so statements follow the array
			// order. For columns {A, B} with the helper returning [B], the only statement is
			// "ALTER TABLE T ADD B <B's sqlType>;".
			for (int i = 0; i < columns.length; i++) {
				ColumnDef cd = columns[i];

				if (existingNames.contains(cd.columnName)) {
					statements.add("ALTER TABLE " + table + " ADD " + cd.columnName + " " + cd.sqlType + ";");
				}
			}
		}

		return statements;
	}


	private List<String> getDropIndexStatements(String[] indexNames) {
		// Index names are used as given, and IF EXISTS makes a name that was never created a
		// no-op.
		List<String> statements = new ArrayList<>(indexNames.length);

		for (int i = 0; i < indexNames.length; i++) {
			statements.add("DROP INDEX IF EXISTS " + indexNames[i] + ";");
		}

		return statements;
	}

	private List<String> buildUpdateRelationStatement(String fromTable, String fromColumn, String toTable, String toColumn, String joinColumn, String joinStatement) {
		List<String> statements = null;

		// Returns null only when fromTable or fromColumn is null; the other arguments are
		// concatenated unchecked.
		if (fromTable != null && fromColumn != null) {
			statements = new ArrayList<>(1);

			// Example: ("ZSHAREFROMEVENTSV3", EVENT_ID, "ZSHAREPARTICIPANT", SHARED_ID, "_id",
			// sharedFrom) gives "UPDATE ZSHAREFROMEVENTSV3 SET EVENT_ID = ( SELECT SHARED_ID FROM
			// ZSHAREPARTICIPANT WHERE _id = sharedFrom );", with the property names in place of
			// the names shown.
			String statement = "UPDATE " + fromTable + " SET " + fromColumn + " = ( SELECT " + toColumn + " FROM " + toTable +
				" WHERE " + joinColumn + " = " + joinStatement + " );";

			statements.add(statement);
		}

		return statements;
	}


	// Recomputes a group's item count from its entries and its subgroups
	String buildItemCountUpdateSql(String groupIdStatement) {
		// The count is direct entries plus direct subgroups. For "NEW.ZGROUP", a group with 3
		// entry rows and 2 child links gets 5. Recomputing from scratch, not adding or subtracting
		// one, keeps the value right even if a trigger fires for a group that did not change.
		StringBuilder builder = new StringBuilder();
		builder.append("UPDATE ZMEDIAGROUP SET ");
		builder.append(MediaItemGroup.PROPERTY_ITEM_COUNT.getName());
		builder.append("= (SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE ZGROUP = ");
		builder.append(groupIdStatement);
		builder.append(")");
		builder.append("+");
		builder.append("(SELECT COUNT(*)");
		builder.append("FROM ZMEDIAGROUPTOGROUP ");
		builder.append(" WHERE ZMEDIAGROUPTOGROUP.ZPARENTGROUP = ");
		builder.append(groupIdStatement);
		builder.append(" )");
		builder.append(" WHERE ZMEDIAGROUP.");
		builder.append(idProperty.getName());
		builder.append(" = ");
		builder.append(groupIdStatement);

		return builder.toString();
	}

	private String buildQualifiedItemCountUpdateSql(String triggerVariable, String groupIdColumn) {
		// Example: ("old", "ZGROUP") gives the expression "old.ZGROUP".
		return buildItemCountUpdateSql(triggerVariable + "." + groupIdColumn);
	}

	private String createAddingGroupCountTrigger(String tableName) {
		// Fires after a group row is inserted and recomputes that group's count from its NEW._id.
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TRIGGER IF NOT EXISTS [adding_group_count_");
		builder.append(tableName);
		builder.append("] AFTER INSERT ON [");
		builder.append(tableName);
		builder.append("] FOR EACH ROW BEGIN ");
		builder.append(buildQualifiedItemCountUpdateSql("NEW", idProperty.getName()));
		builder.append("; END");

		return builder.toString();
	}

	private String dropAddingGroupCountTrigger(String tableName) {
		return dropTriggerWithPrefix(tableName, "adding_group_count_");
	}


	private String createAddingTrigger(String tableName) {
		// Fires after each entry insert and recomputes the count of the group named by NEW.ZGROUP.
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TRIGGER IF NOT EXISTS [adding_");
		builder.append(tableName);
		builder.append("] AFTER INSERT ON [");
		builder.append(tableName);
		builder.append("] FOR EACH ROW BEGIN ");
		builder.append(buildQualifiedItemCountUpdateSql("NEW", "ZGROUP"));
		builder.append("; END");

		return builder.toString();
	}

	private String createSubtractingTrigger(String tableName) {
		// A delete trigger has no NEW row, so the group id comes from old.ZGROUP.
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TRIGGER IF NOT EXISTS [subtracting_");
		builder.append(tableName);
		builder.append("] AFTER DELETE ON [");
		builder.append(tableName);
		builder.append("] FOR EACH ROW BEGIN ");
		builder.append(buildQualifiedItemCountUpdateSql("old", "ZGROUP"));
		builder.append("; END");

		return builder.toString();
	}

	private String createDeleteTrigger(String tableName, Map<String, String> dependentDeletes) {
		// Runs BEFORE DELETE, removing dependent rows while the parent row still exists. The
		// ZMEDIAGROUPENTRY deletes it issues fire the subtracting trigger, so group counts are
		// recomputed too. Every caller passes at least two entries, so the body is never empty.
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TRIGGER IF NOT EXISTS [delete_");
		builder.append(tableName);
		builder.append("] BEFORE DELETE ON [");
		builder.append(tableName);
		builder.append("] FOR EACH ROW BEGIN");

		for (Map.Entry<String, String> entry : dependentDeletes.entrySet()) {
			builder.append(" DELETE FROM ");
			builder.append(entry.getKey());
			builder.append(" WHERE ");
			builder.append(entry.getValue());
			builder.append("; ");
		}

		builder.append("END");

		return builder.toString();
	}



	private void addTrigger(TableSchema ts, int table) {
		// A second TableSchema with the same name under the same slot replaces the first; the slot
		// must be 0 to 5.
		triggersByTable[table].put(ts.name, ts);
	}

	public ClassColumnTable getTable(int index) {
		// Slots follow the constructor order; an index outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException.
		return tables[index];
	}

	public ClassColumnTable getTableForEntity(MediaEntity2 entity) {
		// Uses the runtime class, so an entity whose exact class is not listed by any table ends
		// in the exception below.
		Class<?> c = entity.getClass();
		return getTableForClass(c);
	}

	public ClassColumnTable getTableForClass(Class<?> c) {
		// Tables are scanned in slot order and the first exact class match wins; subclasses do not
		// match. The single-type branch gives the same result as the loop.
		for (ClassColumnTable schema : tables) {
			if (schema.columnTypes != null) {

				if (schema.columnTypes.length == 1) {
					Class<?> columnType = schema.columnTypes[0];
					if (columnType.equals(c)) {
						return schema;
					}
				} else {
					for (Class<?> columnType : schema.columnTypes) {
						if (columnType.equals(c)) {
							return schema;
						}
					}
				}
			}
		}

		// Reached when no table lists the class, including a class that only extends one that is
		// listed.
		throw new IllegalArgumentException("DataModel: unknown entity: " + c.getName());
	}

	public TableSchema getTrigger(int table, String name) {
		// Returns null for an unregistered name; slots 3 to 5 always return null because nothing
		// is added to them.
		return triggersByTable[table].get(name);
	}


}
