/*
 * Base type for a timeline section that maps a source time range to a target range. The URL
 * constructor sets the source kind from the scheme and fills filePath or assetName. getFilePath
 * and getAssetName throw unless the kind matches.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.util.URL;

public abstract class TrackSection {
	protected int sourceStart;
	protected int sourceEnd;
	protected int targetStart;
	protected int targetEnd;
	/**
	 * Set once from the constructor's target range. The target setters do not update it, and
	 * getProgressAt divides by it.
	 */
	protected int length;
	/**
	 * Stays undefined when the URL is null or its scheme matches none of the cases below.
	 */
	protected SourceType sourceType = SourceType.undefined;
	protected URL url;
	protected String filePath;
	protected String assetName;
	
	public enum SourceType {
		undefined,
		httpStream,
		file,
		asset
	}

	protected TrackSection(int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
		this.targetStart = targetStart;
		this.targetEnd = targetEnd;
		this.length = targetEnd - targetStart;
	}

	public void setSourceEnd(int sourceEnd) {
		this.sourceEnd = sourceEnd;
	}
	
	public void setSourceStart(int sourceStart) {
		this.sourceStart = sourceStart;
	}
	
	public void setTargetEnd(int targetEnd) {
		this.targetEnd = targetEnd;
	}
	

	public void setTargetStart(int targetStart) {
		this.targetStart = targetStart;
	}

	
	public int getSourceStart() {
		return this.sourceStart;
	}
	
	public SourceType getSourceType() {
		return this.sourceType;
	}
	
	/**
	 * Target span over source span: target 0..2000 over source 0..1000 gives 2.0.
	 */
	public float getTimeScale() {
		return (this.targetEnd - this.targetStart)/(float)(this.sourceEnd - this.sourceStart);
	}

	public int getTargetEnd() {
		return this.targetEnd;
	}

	public int getTargetStart() {
		return this.targetStart;
	}
	
	public URL getUrl() {
		return url;
	}

	/**
	 * Stream sections print only their path; undefined ones print a fixed text.
	 */
	public String toString() {
		switch(sourceType) {
		case asset:
			return "A:" + assetName + " SourceStart: " + sourceStart + " SourceEnd: " + sourceEnd + " TargetStart: " + targetStart + " TargetEnd: " + targetEnd;
		case file:
			return "F:" + filePath + " SourceStart: " + sourceStart + " SourceEnd: " + sourceEnd + " TargetStart: " + targetStart + " TargetEnd: " + targetEnd;
		case httpStream:
			return "S:" + filePath;
		default:
			return "TrackSection undefined";
		}
				
	}

	/**
	 * Returns 0 outside the target range and 1 at targetEnd. Example: target 1000..3000 at time
	 * 2000 gives 1000/2000 = 0.5.
	 */
	public float getProgressAt(long i_time) {
	    if(i_time < targetStart) {
	        return 0;
	    }
	    if(i_time > targetEnd) {
	        return 0;
	    }
		return ((float)i_time-targetStart)/length;
	}
	
	public String getAssetName() {
		if(this.sourceType != SourceType.asset) {
			throw new RuntimeException("TrackSection source is not asset!");
		}
		return assetName;
	}

	public int getSourceEnd() {
		return sourceEnd;
	}

	/**
	 * Also serves httpStream sections, whose filePath holds the full URL spec.
	 */
	public String getFilePath() {
		if(this.sourceType != SourceType.file && this.sourceType != SourceType.httpStream) {
			throw new RuntimeException("TrackSection source is not file!");
		}
		return filePath;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Schemes match case-insensitively. vzw and gendev URLs are normalized by their device classes
	 * before the spec is stored. An asset URL needs its host to equal assetType ("audio", "image"
	 * or "video" in the subclasses) and takes the name from query parameter "p"; any other host
	 * throws.
	 */
	protected TrackSection(URL url, String assetType, int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
		this(sourceStart,sourceEnd,targetStart,targetEnd);
		if(url == null) {
			return;
		}
		this.url = url;
		String scheme = url.getScheme();
		if(scheme.equalsIgnoreCase("file")) {
			this.sourceType = SourceType.file;
			this.filePath = url.getPath();
		} else if(scheme.equalsIgnoreCase("vzw")) {
			this.sourceType = SourceType.httpStream;
			this.filePath = VerizonDevice.normalizeUrl(url).getSpec();
		} else if(scheme.equalsIgnoreCase("gendev")) {
			this.sourceType = SourceType.httpStream;
			this.filePath = GenericRemoteDevice.normalizeUrl(url).getSpec();
		} else if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
			this.sourceType = SourceType.httpStream;
			this.filePath = url.getSpec();
		} else if(scheme.equalsIgnoreCase("asset")) {
			this.sourceType = SourceType.asset;
			if(url.getHost().equals(assetType)) {
				this.assetName = url.getQueryParameter("p");
			} else {
				throw new RuntimeException("Invalid track section asset definition!");
			}
		}
		
			
	}
	





	
}
