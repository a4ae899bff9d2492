/*
 * Group whose identifier and location name are computed from its contents. The PID joins the group
 * start date number with the summed file size of its items, and an empty location name falls back
 * to the first sub-group that has one.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.DeviceManager;

import java.util.List;

/**
 * A DynamicGroup is a group whose items and location are derived from its sub-groups.
 */
public class DynamicGroup extends MediaItemGroup {
	@Override
	public boolean isDynamicGroup() {
		return true;
	}

	@Override
	public String generateGroupPid(Object... args) {
		long totalBytes = 0;
		for (MediaItem item : getItems()) {
			long size = item.getFileSize();
			// Sizes of zero add nothing; for item sizes 100, 0 and 250 the PID ends in size=350.
			if (size != 0) {
				totalBytes += size;
			}
		}
		return "dyngrp://real/?date=" + MediaItemGroup.getGroupStartDateNumber(this) + "&size=" + totalBytes;
	}

	@Override
	public String getDeviceID() {
		// Ignores any stored device ID and returns the key of the device DeviceManager finds for
		// flag value 1.
		return DeviceManager.getInstance().findDeviceByFlags(1).getKey();
	}
	
	@Override
	public String getLocationName() {
		String name = super.getLocationName();
		
		if (name == null || name.length() == 0) {
			List<MediaItemGroup> subGroups = this.getGroups();
			
			if (subGroups != null) {
				for (MediaItemGroup group : subGroups) {
					name = group.getLocationName();
					
					if (name != null && name.length() > 0) {
						break;
					}
				}
			}
		}
		
		// Returns the empty string when neither this group nor any sub-group has a non-empty name.
		return name == null ? "" : name;
	}
}
