/*
 * Pairs an item name with a display scale, with static helpers converting between percentages and
 * scale factors.
 */
package com.gallavio.client.source;

public class ScaleInfo {
    private String name;
    private float scale;

    public ScaleInfo(String item){
        name = item;
    }

    /**
     * Divides percent by outSideSize and clamps the result to between 0.5 and 2.0; for example 150
     * over 100 gives 1.5, while 300 over 100 is cut to 2.0.
     */
    public static float computeScale(int percent, int outSideSize){
        return clampScale((float)percent / outSideSize);
    }
    public void setName(String item){
        name = item;
    }

    public String getName(){ return name; }
    public long getPercent(){
        long result = toPercent(scale);
        return result;
    }

    /**
     * Unlike computeScale, no clamping is applied here.
     */
    public void setRatio(int percent, int outSideSize){
        scale = ratio(percent, outSideSize);
    }

    /**
     * Zero maps to 0 rather than to the 0.5 floor.
     */
    public static float fromPercent(long percent){
        if( percent == 0){
            return 0;
        }
        return clampScale((float)percent / 100);
    }
    private static float clampScale(float scale){
        if(scale > 2.0f){
            return 2.0f;
        }

        if(scale < 0.5f){
            return 0.5f;
        }

        return scale;
    }
    public static float ratio(int percent, int outSideSize) {
        return percent / (float) outSideSize;
    }
    public static long toPercent(float scale){
        return (long)(scale * 100);
    }

    public static float defaultScale(){
        return 1.0f;
    }
}
