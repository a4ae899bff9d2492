/*
 * Gson model of a rectangle given by its upper-left and lower-right Point, read from and written
 * to the JSON keys upperleft and lowerright; either corner is null when its key is absent.
 */
package com.gallavio.label.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Boundary implements Serializable {

    @SerializedName("lowerright")
    @Expose
    private Point lowerright;
    @SerializedName("upperleft")
    @Expose
    private Point upperleft;

    public Point getLowerright() {
        return lowerright;
    }

    public Point getUpperleft() {
        return upperleft;
    }

    public void setLowerright(Point lowerright) {
        this.lowerright = lowerright;
    }

    public void setUpperleft(Point upperleft) {
        this.upperleft = upperleft;
    }

}
