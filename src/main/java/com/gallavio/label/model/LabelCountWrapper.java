package com.gallavio.label.model;

import com.google.gson.q.c;

import java.io.Serializable;

/**
 * Count reply from the label count call; the success field is parsed but has no getter.
 */
public class LabelCountWrapper implements Serializable {

    @c("count")
    private Integer count;

    @c("success")
    private String success;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

}
