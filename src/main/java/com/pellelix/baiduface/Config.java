/*
 * Static, non-final key and license settings shared across the process; any code may reassign them
 * at runtime.
 */
package com.pellelix.baiduface;

public class Config {

    public static String apiKey = "YOUR_API_KEY";
    public static String secretKey = "YOUR_SECRET_KEY";
    public static String licenseID = "YOUR_LICENSE_ID";
    public static String licenseFileName = "idl-license.face-android";
}
