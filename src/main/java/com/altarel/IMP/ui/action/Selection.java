/*
 * Wraps a hash set of media entities that serves as the unit of work for the action handler.
 * Duplicates collapse and iteration order is unspecified, so first returns an arbitrary member.
 * getEntities returns the backing set itself, so changes through it change the selection, while
 * clone gives the copy its own set holding the same entities.
 */
package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Selection implements Cloneable {
	private Set<MediaEntity> entities = new HashSet<MediaEntity>();
	
	public Selection() {}
	
	public Selection(MediaEntity entity) {
		this();
		if (entity != null)
			add(entity);
	}
	
	public Selection(Collection<MediaEntity> other) {
		this();
		if (other != null)
			for (MediaEntity entity : other)
				add(entity);
	}
	
	/**
	 * A separate overload is needed because a List<MediaItem> is not a Collection<MediaEntity>
	 * under Java generics.
	 */
	public Selection(List<MediaItem> other) {
		this();
		if (other != null)
			for (MediaEntity entity : other)
				add(entity);
	}
	
	/**
	 * other must be non-null, since its entities are read at once.
	 */
	public Selection(Selection other) {
		this(other.getEntities());
	}
	
	public void add(MediaEntity entity) {
		entities.add(entity);
	}
	
	public boolean contains(MediaEntity entity) {
		if (entity == null)
			return false;
		
		return entities.contains(entity);
	}

	public void remove(MediaEntity entity) {
		if (entity != null)
			entities.remove(entity);
	}

	public Object clone() throws CloneNotSupportedException {
		Selection copy = (Selection)super.clone();
		copy.entities = new HashSet<MediaEntity>(entities);
		return copy;
	}
	
	public Set<MediaEntity> getEntities() {
		return entities;
	}
	
	public MediaEntity first() {
		for (MediaEntity entity : entities)
			return entity;
		
		return null;
	}
	
	public List<RealTimesGroup> getVideoStories() {
		ArrayList<RealTimesGroup> result = new ArrayList<RealTimesGroup>();
		
		for (MediaEntity entity : entities)
			if (entity.isVideoStory())
				result.add((RealTimesGroup)entity);
		
		return result;
	}
	
	public boolean isEmpty() {
		return entities.isEmpty();
	}
	
	public int size() {
		return entities.size();
	}
	
	public String toString() {
		return entities.toString();
	}
	
	public void clear() {
		entities.clear();
	}
}
