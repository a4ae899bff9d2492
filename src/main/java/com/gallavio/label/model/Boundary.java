package com.gallavio.label.model;

import com.google.gson.q.a;
import com.google.gson.q.c;

import java.io.Serializable;

/**
 * Rectangle given by two corner points, mapped to the JSON keys lowerright and upperleft.
 */
public class Boundary implements Serializable {

    @c("lowerright")
    @a
    private Point lowerright;
    @c("upperleft")
    @a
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
