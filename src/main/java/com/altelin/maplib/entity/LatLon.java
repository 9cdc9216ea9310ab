/*
 * Latitude and longitude pair; both values are set once in the constructor and only read
 * afterwards.
 */
package com.altelin.maplib.entity;

/**
 * 经纬度点
 */
public class LatLon {
    private double lat;
    private double lon;

    public LatLon(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
