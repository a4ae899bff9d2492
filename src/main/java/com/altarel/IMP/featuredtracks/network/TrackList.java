package com.altarel.IMP.featuredtracks.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Result of a JSON query for the featured tracks.
 */
public class TrackList
{
	@SerializedName("tracks")
	public List<Track> tracks;

	/**
	 * Stored as the cache expiry and compared against currentTimeMillis.
	 */
	@SerializedName("expiryDate")
	public long expiryDate;

	/**
	 * One featured track: its id in the cloud, its names, the audio and cover addresses and the
	 * length in milliseconds.
	 */
	public static class Track
	{
		@SerializedName("id")
		public int id;

		@SerializedName("title")
		public String title;

		@SerializedName("artist")
		public String artist;

		@SerializedName("url")
		public String url;

		@SerializedName("artworkUrl")
		public String artworkUrl;

		@SerializedName("duration")
		public long duration;
	}
}
