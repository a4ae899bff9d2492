/*
 * Holds a device record that Gson deserializes, with each @SerializedName mapping a JSON key onto
 * a field; only id and phone have setters.
 */
package com.gallavio.profile.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Device implements Serializable{
    @SerializedName("deviceid")
    private int id;
    @SerializedName("phonenumber")
    private String phone;
    @SerializedName("modelid")
    private int modelId;
    @SerializedName("carrierid")
    private int carrierId;
    @SerializedName("countrya2")
    private String country;
    @SerializedName("active")
    private boolean active;
    @SerializedName("converttmz")
    private int convertTimeZone;

    public int getCarrierId() { return this.carrierId; }
    public int getConvertTimezone() { return this.convertTimeZone; }
    public String getCountry() {return this.country; }
    public int getId() { return this.id; }
    public int getModelId() { return modelId; }
    public String getPhone() { return phone; }
    public boolean isActive() { return active; }

    /**
     * Both setters change this object and return it, so calls can be chained, as in new
     * Device().withId(5).withPhone(p).
     */
    public Device withId(int id) { this.id = id; return this; }
    public Device withPhone(String phone) { this.phone = phone; return this;}
}
