/*
 * Turns one media entry received as JSON into a read-only object. The constructor records where
 * the entry came from and calls parseFields, which first copies the top-level values into fields
 * and then builds the nested origin, thumbnails, metadata, exif and exported parts. Only the id is
 * required; every other key falls back to a default or leaves its field null. Parsing does not set
 * the tag, which stays null until initialize derives it from the name. After construction the
 * class changes no field except tag.
 */
package com.gallavio.sapisync.photo;

import com.gallavio.json.JsonParserImpl;
import com.gallavio.media.model.Thumbnail;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.UrlHelper;

import java.util.Enumeration;
import java.util.Hashtable;

public class MediaItem2 {
	private Origin2 origin;
	private String playbackUrl;
	private String mediaType;
	private String name;
	/**
	 * The Long date and size fields are boxed from optLong or getLong, so they are never null
	 * after parsing; a missing key gives 0.
	 */
	private Long creationDate;
	private Long modificationDate;
	private String status;
	private Long uploaded;
	private Long date;
	private Long postingDate;
	/**
	 * exif, metadata and exported stay null when their JSON object is absent, and their getters
	 * then return null.
	 */
	private Hashtable exif;
	private String source;
		
	private String etag;
	private String tag;
	private Long size;
	private String id;
	private String url;
	private String playbackContentType;
	private String folder;
	private boolean shared;
	private boolean favorite;
	private String userId;
	private String transcodingStatus;
	private JSONArray clientProperties;
	private Hashtable metadata;
	private Hashtable exported;
		
	/**
	 * Starts empty so getThumbnails returns an empty array, not null, when there is no thumbnails
	 * key; entries inside a parsed array can still be null.
	 */
	private Thumbnail[] thumbnails = new Thumbnail[0];
   
    /**
     * item_source is stored as given and is not read from the JSON; a JSONException from parsing,
     * such as a missing id, escapes and no object is made.
     */
    public MediaItem2(JSONObject item, String item_source) throws JSONException {  
        source = item_source;
        parseFields(item);	
    }
    
    private Thumbnail parseThumbnail(JSONObject thumbnail){
    	// The JSON object is turned back into text and parsed into a Thumbnail; a null result is
    	// kept as is, and the two fixes below are skipped.
    	Thumbnail t = JsonParserImpl.getDefault().fromJson(thumbnail.toString(), Thumbnail.class);
    	// A missing etag or url becomes an empty string, so a parsed thumbnail holds no null in
    	// either.
    	if(t != null && t.getEtag() == null){
    		t.setEtag("");
    	}
    	if (t != null && t.getUrl() == null){
    		t.setUrl("");
    	}
        return t;
    }
    
    private void parseExif(JSONObject item) throws JSONException {
    	JSONObject e = item.optJSONObject("exif");
    	if(e == null){
    		return;
    	}
    	this.exif = new Hashtable();
    	Enumeration names = e.keys();
        while(names.hasMoreElements()) {
    		String key = (String)names.nextElement();
    		String value = e.getString(key);
    		this.exif.put(key, value);
    	}
    }
    
    private void parseExported(JSONObject item) throws JSONException {
    	JSONObject e = item.optJSONObject("exported");
    	if(e == null){
    		return;
    	}
    	this.exported = new Hashtable();
    	Enumeration names = e.keys();
        while(names.hasMoreElements()) {
    		String key = (String)names.nextElement();
    		// Each exported entry must be an object with an exporttime number, or construction
    		// fails; e.g. {"x":{"exporttime":5}} maps x to the Long 5.
    		long value = e.getJSONObject(key).getLong("exporttime");
    		this.exported.put(key, value);
    	}
    }
    
    /**
     * Basic fields run first so that a missing id aborts before any nested parsing; each later
     * step fills only its own fields.
     */
    private void parseFields(JSONObject item) throws JSONException {
    	//Basic fields
        parseBasicFields(item);
    	
    	//Photo origin field
    	parseOrigin(item);
    	
    	//Thumbnails
    	parseThumbnails(item);
    	
    	//parse meta data
    	parseMetadata(item);
    	
    	//Exif field
    	parseExif(item);
    	
    	//Exported
    	parseExported(item);
    }  
    
    private void parseBasicFields(JSONObject item) throws JSONException {
    	try {
    		// id is read with getString, so it is required: a missing id throws and the rethrow
    		// passes the exception on to the constructor.
    		id = item.getString("id");
    	} catch(JSONException e) {
    		throw e;
    	}
    	
    	name              = item.optString("name");
        url = item.optString("url");
        // Unlike the other strings, the playback URL defaults to null, so getPlaybackUrl returns
        // null when the key is absent.
        playbackUrl       = item.optString("playbackurl",null);
        playbackContentType = item.optString("playbackcontenttype");
    	etag =  item.optString("etag");
    	creationDate = item.optLong("creationdate");
        modificationDate = item.optLong("modificationdate");
        date     = item.optLong("date");
        // Without postingdate the item's date is reused; e.g. date 42 and no postingdate give
        // postingDate 42, and if date is also missing both are 0.
        if(item.has("postingdate")){
        	postingDate = item.getLong("postingdate");
        }else{
        	postingDate = this.date;
        }
    	size = item.optLong("size");
        shared = item.optBoolean("shared", false);
        favorite = item.optBoolean("favorite", false);
        status = item.optString("status");
        folder = item.optString("folder");
        mediaType = item.optString("mediatype");
        userId = item.optString("userid");
    	transcodingStatus = item.optString("transcodingstatus");
        uploaded = item.optLong("uploaded");
        // Kept as the JSON array itself, or null when the key is absent or its value is not an
        // array.
        clientProperties = item.optJSONArray("clientproperties");
    }
    
    private void parseMetadata(JSONObject item) throws JSONException {
    	JSONObject m = item.optJSONObject("metadata");
    	if(m != null){
    		this.metadata = new Hashtable();
        	Enumeration names = m.keys();
	        while(names.hasMoreElements()) {
	    		String key = (String)names.nextElement();
	    		// Values are copied the same way as in parseExif.
	    		String value = m.getString(key);
	    		this.metadata.put(key, value);
	    	}
    	}
    }
    
    private void parseOrigin(JSONObject item) throws JSONException {
    	if (item.has("origin") ) {
    		// Origin2 is an inner class, so it is created through this item; an origin value that
    		// is not an object makes getJSONObject throw.
    		origin = new Origin2(item.getJSONObject("origin"));
    	}
    }
    
    private void parseThumbnails(JSONObject item) throws JSONException {
    	if ( item.has("thumbnails") ) {
    		// has guarantees the key exists, so this throws only if the value is not an array; the
    		// new array replaces the empty default with one slot per element.
    		JSONArray _thumbnails = item.getJSONArray("thumbnails");
        	if(_thumbnails != null){
	    		thumbnails = new Thumbnail[_thumbnails.length()];
		        for(int i=0; i < _thumbnails.length(); ++i) {
		        	JSONObject current = _thumbnails.getJSONObject(i);
		            thumbnails[i] = parseThumbnail(current); 
		        }
        	}
        }
    }

	public boolean isFavorite() {
		return favorite;
	}

	public boolean isShared() {
		return shared;
	}

	public Long getDate() {
		return date;
	}

	public String getMediaType() {
		return mediaType;
	}

	public Hashtable getMetadata() {
		return metadata;
	}

	/**
	 * Sets the tag, the MIME type of the item, from the extension of its name; called once the
	 * item is handed to a sync item.
	 */
	public void initialize() {
		// The resulting tag depends on the platform helper's mapping from extension to MIME type.
		UrlHelper urlHelper = PlatformLocator.getUrlHelper();
		tag = urlHelper.getMimeType(urlHelper.getExtension(name));
	}
	/**
	 * Null until initialize has run.
	 */
	public String getTag() {
		return tag;
	}

	public Long getModificationDate() {
		return modificationDate;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns the origin's name key, not its albumname key; null when the entry had no origin.
	 */
	public String getOriginName() {
		if(origin != null){
			return origin.getName();
		}
		
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public String getContentType() {
		return playbackContentType;
	}

	public String getPlaybackUrl() {
		return playbackUrl;
	}
    
	public Long getPostingDate(){
		return postingDate;
	}

	public String getSource() {
		return source;
	}

	public Long getSize() {
		return size;
	}

	public String getStatus() {
		return status;
	}

	public Thumbnail[] getThumbnails() {
		return thumbnails;
	}

	public String getTranscodingStatus() {
		return transcodingStatus;
	}

	public Long getUploaded() {
		return uploaded;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public JSONArray getClientProperties() {
		return clientProperties;
	}

	public Hashtable getExif() {
		return exif;
	}

	public Origin2 getOrigin() {
		return origin;
	}

	public Long getCreationDate() {
		return creationDate;
	}

	public String getFolder() {
		return folder;
	}

	public String getEtag() {
		return etag;
	}
	
	public Hashtable getExported(){
		return exported;
	}
	
	/**
	 * Copies the origin object's values once; missing numbers become 0 and a missing tagged
	 * becomes false.
	 */
	public class Origin2 {
    	
    	private final String albumName;
    	private final String albumNameValue;
    	private final String path;
    	private final String publisherName;
    	private final String link;
    	private final Long postingDate;
    	private final Integer width;
    	private final Integer height;
    	private final Boolean tagged;
    	
    	public Origin2(JSONObject origin) throws JSONException {
    		// name is stored as albumName and returned by getName, while albumname is stored as
    		// albumNameValue and returned by getAlbumName; keep this pairing when changing either.
    		this.albumName = origin.optString("name");
    		this.publisherName = origin.optString("publishername");
    		this.albumNameValue = origin.optString("albumname");
    		this.link = origin.optString("link");
    		this.postingDate = origin.optLong("postingdate");
    		this.width = origin.optInt("width");
    		this.height = origin.optInt("height");
    		this.tagged = origin.optBoolean("tagged");
    		this.path = origin.optString("path");
    		String emailSender = origin.optString("emailsender");
    		String emailSubject = origin.optString("emailsubject");
    	}
    	
		public String getAlbumName() {
			return albumNameValue;
		}
		public Integer getHeight() {
			return height;
		}
		public String getLink() {
			return link;
		}
		public String getName() {
			return albumName;
		}
		public String getPath() {
			return path;
		}
		public Long getPostingDate() {
			return postingDate;
		}
		public String getPublisherName() {
			return publisherName;
		}
		public Boolean getTagged() {
			return tagged;
		}
		public Integer getWidth() {
			return width;
		}	
	}

	
}
