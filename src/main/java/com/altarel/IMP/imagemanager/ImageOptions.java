package com.altarel.IMP.imagemanager;

/** Value class for holding image options.<br>
 * <br>
 * Current options are:
 * <ul>
 * <li>Quality: this provides a controllable hint to the underlying decoder
 * <li>Sample size: this hints at how the loaded image is scaled to the request
 * <li>Mode: this controls how cached images are reused
 * </ul>
 */
public final class ImageOptions {
    private byte quality;
    /**
     * 2 scales to the request, 1 only scales down, and any other value leaves the image unscaled.
     */
    private byte sampleSize;
    /**
     * 0 reuses a disk hit directly; 1 also consults the memory cache and checks the sample size.
     */
    private byte mode;
    private boolean rotate;
    private boolean allowDownscale;
    private boolean cacheResult;
    private boolean highQuality;

    public ImageOptions(){
        quality = 50;   //!< image quality hint
        sampleSize = 2;    //!< processing hint
        mode = 1;
        rotate = true;              //!< rotate this image based on orientation
        allowDownscale = true;      //!< allow early out down size to a smaller sized image
        cacheResult = true;         //!< save the result after a miss
        highQuality = false;        //!< decode with ARGB_8888 instead of RGB_565
    }

    //!< image quality hint
    /**
     * Sets the boolean options at once: 1 rotate, 2 allow downscale, 4 cache the result, 8 high
     * quality.
     */
    public void setFlags(int flags){
        rotate = (flags & 1) != 0;
        allowDownscale = (flags & 2) != 0;
        cacheResult = (flags & 4) != 0;
        highQuality = (flags & 8) != 0;
    }

    public void setQuality(int quality){
        // Clamping to 0..100 keeps the value within byte range, and also keeps the priority in
        // ImageRequest2 within 0..302.
        if(quality<0){ quality = 0; }
        if(quality>100){ quality = 100; }
        this.quality = (byte) quality;
    }

    public void setMode(int m){
        // Values above 127 wrap when cast to byte.
        mode = (byte) m;
    }

    public int getQuality(){
        return quality;
    }

    public int getMode(){
        return mode;
    }

    //!< processing hint
    public int getSampleSize(){
        return sampleSize;
    }

    public boolean isHighQuality(){
        return highQuality;
    }

    //!< rotate based on orientation
    public boolean isRotate(){
        return rotate;
    }

    //!< save the result after a miss
    public boolean isCacheResult(){
        return cacheResult;
    }

    public void setRotate(boolean rotate){
        this.rotate = rotate;
    }

    public void setSampleSize(int sampleSize){
        // Values above 127 wrap when cast to byte; only 1 and 2 have a meaning.
        this.sampleSize = (byte) sampleSize;
    }

    public void setCacheResult(boolean cacheResult){
        this.cacheResult = cacheResult;
    }

    //!< allow early out to a smaller sized image
    public boolean isAllowDownscale(){
        return allowDownscale;
    }

    public void setHighQuality(boolean highQuality){
        this.highQuality = highQuality;
    }
}
