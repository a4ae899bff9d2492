package com.altarel.IMP.exception;

/**
 * Reports that a download could not start because there is no network connection.
 */
public class NoConnectionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NoConnectionException()
	{
		super("No network connection");
	}
}
