package com.altarel.IMP.exception;

import com.altarel.IMP.ui.application.InterruptionToaster;

import bd.com.robi.mydrive.R;

/**
 * Reports that the device lacks free space; carries the number of bytes involved.
 */
public class NotEnoughStorageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NotEnoughStorageException(long bytes)
	{
		super("Not enough storage: " + bytes + " bytes");
	}

	/**
	 * Tells the user that the storage is full.
	 */
	public void notifyUser()
	{
		InterruptionToaster.getInstance().showToastResource(R.string.no_free_storage_toast);
	}
}
