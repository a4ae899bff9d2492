/*
 * Converts between property maps and SQLite rows, driven by each column's type code.
 * toContentValues and bindValue turn a PropertyMap into ContentValues for writing, and toSql
 * renders one value as an SQL literal. fillMap reads a cursor row back into a map, while readRowId
 * takes its id. createEntity wraps an id and a map in the entity class the caller names. Dates are
 * stored as epoch milliseconds, URLs as their spec text, and blobs as raw bytes.
 */
package com.altarel.IMP.medialibrary.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.GroupSharedFromEvent;
import com.altarel.IMP.medialibrary.GroupSharedToEvent;
import com.altarel.IMP.medialibrary.LibraryChangeNotification;
import com.altarel.IMP.medialibrary.LibraryUpdateNotification;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaNotification;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.ParticipantSharedFromEvent;
import com.altarel.IMP.medialibrary.ParticipantSharedToEvent;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.URL;

import java.util.Date;

public final class PropertySqlMapper
{
	/**
	 * Writes NULL for every column whose property is missing from the map.
	 */
	public static ContentValues toContentValues( PropertyMap propertyMap, long rowIdToUse, Table2 table )
	{
		return toContentValues( propertyMap, rowIdToUse, table, true );
	}

	/**
	 * Walks the table's columns in order and looks up each column's property in the map. A present
	 * value is bound by the column's type code. An absent one becomes NULL, or, when emitNulls is
	 * false, is left out so the column does not appear in the values at all.
	 */
	public static ContentValues toContentValues( PropertyMap propertyMap, long rowId, Table2 table, boolean emitNulls )
	{
		ColumnDef[] cols = table.columns;

		ContentValues values = new ContentValues( cols.length );
		
		for ( int i = 0; i < cols.length; i++ )
		{
			ColumnDef col = cols[ i ];
			String columnName = col.columnName;
			MediaProperty property = col.property;

			Object value = propertyMap.get( property );
			if ( value != null )
			{
				bindValue( value, values, col );
				continue;
			}
			else if ( !emitNulls )
				continue;

			values.putNull( columnName );
		}

		// 0 means no row id. Any other value is put after the loop, so it replaces whatever the
		// map held for the id column.
		if ( rowId != 0 )
			values.put( DatabaseSchema.idProperty.getName(), Long.valueOf( rowId ) );

		return values;
	}

	/**
	 * Returns the value as SQL literal text. Text and URLs are quoted and escaped by
	 * sqlEscapeString. Numbers use String.valueOf. Dates become epoch milliseconds, and blobs
	 * become an X'..' hex literal.
	 */
	public static String toSql( Object value, ColumnDef column )
	{
		String columnName = column.columnName;
		MediaProperty property = column.property;
		int type = column.type;

		String result = null;

		switch ( type )
		{
			case ColumnDef.COLUMN_TYPE_TEXT:
			{
				String stringValue = (String) value;
				result = DatabaseUtils.sqlEscapeString( stringValue );
				break;
			}

			case ColumnDef.COLUMN_TYPE_INT:
			{
				result = String.valueOf( value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_LONG:
			{
				result = String.valueOf( value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_REAL:
			{
				result = String.valueOf( value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_FLOAT:
			{
				result = String.valueOf( value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_URL:
			{
				URL url = (URL) value;
				result = DatabaseUtils.sqlEscapeString( url.getSpec() );
				break;
			}

			case ColumnDef.COLUMN_TYPE_DATE:
			{
				Date date = (Date) value;
				result = String.valueOf( date.getTime() );
				break;
			}

			case ColumnDef.COLUMN_TYPE_BLOB:
			{
				byte[] data = (byte[]) value;
				// Blob literal: X'' around the bytes as hex digits.
				StringBuilder hex = new StringBuilder( "X'" );
				// Each byte becomes two lowercase hex digits. For example, 0xA0 (-96 as a byte):
				// -96 >> 4 is -6, and -6 & 0xf is 10, giving 'a'; -96 & 0xf is 0, giving '0'; so
				// the result is "a0".
				for ( byte b : data )
					hex.append( Character.forDigit( ( b >> 4 ) & 0xf, 16 ) ).append( Character.forDigit( b & 0xf, 16 ) );
				result = hex.append( '\'' ).toString();
				break;
			}

			default:
			{
				// Reached by any unknown code, including the -1 of a name-only ColumnDef.
				throw new IllegalArgumentException( "P -> SQL failed: <" + columnName + ", " + property + ", " + value.getClass().getName() );
			}
		}

		return result;
	}

	/**
	 * Casts to the boxed class that matches the type code. A value of another class fails with
	 * ClassCastException; for example, an Integer in a LONG column.
	 */
	private static void bindValue( Object value, ContentValues result, ColumnDef column )
	{
		String columnName = column.columnName;
		MediaProperty property = column.property;
		int type = column.type;

		switch ( type )
		{
			case ColumnDef.COLUMN_TYPE_TEXT:
			{
				String stringValue = (String) value;
				result.put( columnName, stringValue );
				break;
			}

			case ColumnDef.COLUMN_TYPE_INT:
			{
				result.put( columnName, (Integer) value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_LONG:
			{
				result.put( columnName, (Long) value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_REAL:
			{
				result.put( columnName, (Double) value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_FLOAT:
			{
				result.put( columnName, (Float) value );
				break;
			}

			case ColumnDef.COLUMN_TYPE_URL:
			{
				URL url = (URL) value;
				result.put( columnName, url.getSpec() );
				break;
			}

			case ColumnDef.COLUMN_TYPE_DATE:
			{
				Date date = (Date) value;
				result.put( columnName, Long.valueOf( date.getTime() ) );
				break;
			}

			case ColumnDef.COLUMN_TYPE_BLOB:
			{
				byte[] data = (byte[]) value;
				result.put( columnName, data );
				break;
			}

			default:
			{
				throw new IllegalArgumentException( "P -> SQL failed: <" + columnName + ", " + property + ", " + value.getClass().getName() );
			}
		}
	}

	/**
	 * Returns 0 when the cursor is null or has no id column. This is the same 0 that
	 * toContentValues reads as meaning no row id.
	 */
	public static long readRowId( Cursor cursor )
	{
		if ( cursor != null )
		{
			String idColumnName = DatabaseSchema.idProperty.getName();

			int index = cursor.getColumnIndex( idColumnName );
			if ( index >= 0 )
				return cursor.getLong( index );
		}

		return 0l;
	}

	/**
	 * Matches the class exactly with ==, so a subclass or any unlisted class ends in
	 * AssertionError. The cast to T is unchecked, and a mismatch shows up as a ClassCastException
	 * where the caller assigns the result.
	 */
	public static < T extends MediaEntity2 > T createEntity( Class< ? > c, long id, boolean isFault, PropertyMap propertyMap, PropertySet prefetchedProperties )
	{
		MediaEntity2 e = null;

		if ( c == MediaItem.class )
			e = new MediaItem( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == AlbumGroup.class )
			e = new AlbumGroup( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == EventGroup.class )
			e = new EventGroup( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == RealTimesGroup.class )
			e = new RealTimesGroup( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == PhotoCollage.class )
			e = new PhotoCollage( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == StickeredPhoto.class )
			e = new StickeredPhoto( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == LibraryUpdateNotification.class )
			e = new LibraryUpdateNotification( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == LibraryChangeNotification.class )
			e = new LibraryChangeNotification( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == MediaNotification.class )
			e = new MediaNotification( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == GroupSharedFromEvent.class )
			e = new GroupSharedFromEvent( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == ParticipantSharedFromEvent.class )
			e = new ParticipantSharedFromEvent( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == GroupSharedToEvent.class )
			e = new GroupSharedToEvent( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == ParticipantSharedToEvent.class )
			e = new ParticipantSharedToEvent( id, isFault, propertyMap, prefetchedProperties );
		else if ( c == ShareParticipant.class )
			e = new ShareParticipant( id, isFault, propertyMap, prefetchedProperties );
		else
			throw new AssertionError(); 

		return (T) e;
	}

	/**
	 * Reads the cursor's current row. columnArray must line up position for position with the
	 * cursor's columns, because each column's definition is found by its index, not its name. The
	 * cursor must already be on a row.
	 */
	public static void fillMap( Cursor cursor, PropertyMap map, ColumnDef[] columnArray )
	{
		String[] queryColumns = cursor.getColumnNames();
		int queryIndex = -1;

		for ( String columnName : queryColumns )
		{
			queryIndex++;

			// A cursor with more columns than columnArray throws ArrayIndexOutOfBoundsException
			// here.
			ColumnDef col = columnArray[ queryIndex ];
			MediaProperty property = col.property;

			// The id column is skipped; readRowId is the way to get it.
			if ( col.isKey )
				continue;

			switch ( col.type )
			{
				case ColumnDef.COLUMN_TYPE_TEXT:
				{
					// A SQL NULL comes back as null, and the property stays absent from the map.
					String stringValue = cursor.getString( queryIndex );
					if ( stringValue != null )
						map.put( property, stringValue );
					break;
				}

				// zero values are left out of the map
				case ColumnDef.COLUMN_TYPE_INT:
				{
					int intValue = cursor.getInt( queryIndex );
					if ( intValue != 0 )
						map.put( property, intValue );
					break;
				}

				case ColumnDef.COLUMN_TYPE_LONG:
				{
					long longValue = cursor.getLong( queryIndex );
					if ( longValue != 0 )
						map.put( property, longValue );
					break;
				}

				case ColumnDef.COLUMN_TYPE_REAL:
				{
					double realValue = cursor.getDouble( queryIndex );
					if ( realValue != 0 )
						map.put( property, realValue );
					break;
				}

				case ColumnDef.COLUMN_TYPE_FLOAT:
				{
					float floatValue = cursor.getFloat( queryIndex );
					if ( floatValue != 0 )
						map.put( property, floatValue );
					break;
				}

				case ColumnDef.COLUMN_TYPE_URL:
				{
					String urlString = cursor.getString( queryIndex );
					// Rebuilt from the spec text that bindValue stored.
					if ( urlString != null )
						map.put( property, new URL( urlString ) );
					break;
				}

				case ColumnDef.COLUMN_TYPE_DATE:
				{
					long time = cursor.getLong( queryIndex );
					// A Date of exactly the epoch, stored as 0, reads back as missing.
					if ( time != 0 )
						map.put( property, new Date( time ) );
					break;
				}

				case ColumnDef.COLUMN_TYPE_BLOB:
				{
					byte[] data = cursor.getBlob( queryIndex );
					if ( data != null )
						map.put( property, data );
					break;
				}

				default:
				{
					// A column whose type code matches no case stops the whole read.
					throw new IllegalArgumentException( "SQL -> P failed: <" + columnName + ", " + property + ", " + col.type );
				}
			}
		}
	}
}
