/*
 * Map point with a position, an icon resource id and an optional attached object. The
 * three-argument constructor passes null data to the four-argument one, so getData returns null
 * for such markers.
 */
package com.altelin.maplib.entity;

/**
 * 地图标记点：位置、图标资源 id 和可选的附带数据
 */
public class Marker {
    private double lat;
    private double lon;
    private int icon;
    private Object data;

    public Marker(double lat, double lon, int icon) {
        this(lat, lon, icon, null);
    }

    public Marker(double lat, double lon, int icon, Object data) {
        this.lat = lat;
        this.lon = lon;
        this.icon = icon;
        this.data = data;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public int getIcon() {
        return icon;
    }

    public Object getData() {
        return data;
    }
}
