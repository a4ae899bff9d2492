package com.altarel.IMP.medialibrary.sql;

/**
 * Thrown while opening the media library database when the stored schema is newer than the one
 * this code knows; the data is kept rather than dropped.
 */
public class SQLitePersistentStoreDowngradeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SQLitePersistentStoreDowngradeException(String message)
	{
		super(message);
	}
}
