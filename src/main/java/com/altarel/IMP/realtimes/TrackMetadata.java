package com.altarel.IMP.realtimes;

import com.altarel.util.URL;

/**
 * Metadata for a RealTimes track.
 */
public class TrackMetadata
{
    private String downloadUrl;
    private String trackUri;
    private String artworkUrl;
    private String artistName;
    private String title;
    private String genre;
    private String trackId;
    private String fileName;
    private String provider;
    private int number;

    /**
     * Creates the Track metadata object for the cloud track "Happy to be here".
     */
    public static TrackMetadata createDefault()
    {
        // The provider and the URIs all derive from trackId, so changing the id updates every link
        // to it.
        TrackMetadata metadata = new TrackMetadata();
        metadata.trackId = "10";
        // This provider string must match the one isCloudTrack compares against.
        metadata.provider = "RTACloud";
        metadata.trackUri = "rta://RTACloud/" + metadata.trackId;
        metadata.artworkUrl = "rta://RTACloud/https://tracks.cloud.example/tracks/" + metadata.trackId + "/image";
        metadata.downloadUrl = "https://tracks.cloud.example/tracks/" + metadata.trackId;
        metadata.title = "Happy to Be Here";
        metadata.artistName = "melodymaker";
        metadata.genre = "Pop";
        metadata.fileName = "happy_to_be_here.mp3";
        return metadata;
    }

    public String getArtistName()
    {
        return this.artistName;
    }

    public int getNumber()
    {
        return this.number;
    }

    public String getArtworkUrl()
    {
        return this.artworkUrl;
    }

    public String getTrackId()
    {
        return this.trackId;
    }

    public String getDownloadUrl()
    {
        return this.downloadUrl;
    }

    public String getProvider()
    {
        return this.provider;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public String getGenre()
    {
        return this.genre;
    }

    public String getTrackUri()
    {
        return this.trackUri;
    }

    public String getTitle()
    {
        return this.title;
    }

    public boolean isCloudTrack()
    {
        return "RTACloud".equals(provider);
    }

    /**
     * Constructs a track metadata complete with the artwork representing the asset.
     * @param trackId The track ID, also used as the asset name and file name.
     * @param number The resource number of the track artwork.
     * @param title The title to be displayed on the result summary.
     * @param artist The artist to be displayed on the result summary.
     * @param genre The genre name.
     */
    public static TrackMetadata ofAsset(String trackId, int number, String title, String artist, String genre)
    {
        TrackMetadata metadata = new TrackMetadata();
        metadata.trackId = trackId;
        // A null provider makes isCloudTrack false for bundled assets.
        metadata.provider = null;
        metadata.number = number;
        metadata.artworkUrl = URL.fromResourceId(number).toString();
        metadata.downloadUrl = "asset://audio?p=" + trackId;
        metadata.trackUri = metadata.downloadUrl;
        metadata.title = title;
        metadata.artistName = artist;
        metadata.genre = genre;
        // The track id also serves as the file name.
        metadata.fileName = trackId;
        return metadata;
    }
}
