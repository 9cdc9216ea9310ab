/*
 * Carries a located or searched position. Coordinates and error fields are fixed at construction
 * and have no setters. The administrative fields (province and city with their codes, area,
 * street, adCode), direction and name have setters and are filled in afterwards; until then they
 * stay null, or 0 for direction.
 */
package com.altelin.maplib.entity;

/**
 * 定位或搜索得到的位置：经纬度、错误码和行政区信息
 */
public class Location {
    private double latitude;
    private double longitude;
    private int errorCode;
    private String errorInfo;
    private String province;
    private String provinceCode;
    private String city;
    private String cityCode;
    private String area;
    private String street;
    private float direction;
    private String adCode;
    private String name;

    /**
     * Leaves latitude, longitude and errorCode at 0 and errorInfo null, and no setter can change
     * them afterwards.
     */
    public Location() {
    }

    /**
     * The only way to set the coordinates and the error; every other field starts null or 0.
     */
    public Location(double latitude, double longitude, int errorCode, String errorInfo) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Includes every field except provinceCode and cityCode; null fields print as the text null.
     */
    @Override
    public String toString() {
        return "Location{latitude=" + latitude + ", longitude=" + longitude + ", errorCode=" + errorCode
                + ", errorInfo=" + errorInfo + ", province=" + province + ", city=" + city + ", area=" + area
                + ", street=" + street + ", direction=" + direction + ", adCode=" + adCode + ", name=" + name + "}";
    }
}
