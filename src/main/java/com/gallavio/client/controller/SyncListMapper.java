/*
 * RxJava mapping function that sanitizes an address book sync list in place with
 * AddressBookAnalytics and returns the same list object.
 */
package com.gallavio.client.controller;

import io.reactivex.functions.Function;

import java.util.List;

public final class SyncListMapper implements Function<List, List> {

	/**
	 * The single shared instance; the private constructor prevents creating others.
	 */
	public static final SyncListMapper INSTANCE = new SyncListMapper();

	private SyncListMapper() {}

	@Override
	public List apply(List addressBookSyncList) throws Exception {
		AddressBookAnalytics.sanitizeList(addressBookSyncList);
		return addressBookSyncList;
	}
}
