/*
 * A process-wide static store for the coordinates the host gives, where -1 means not set;
 * BiyiStatService reads them for its report.
 */
package cn.com.ad4.stat;

/** 宿主给出的经纬度 */
public final class GPSTool {
    private static float latitude = -1;
    private static float longitude = -1;

    public static float getLatitude() {
        return latitude;
    }

    public static void setLatitude(float lat) {
        latitude = lat;
    }

    public static float getLongitude() {
        return longitude;
    }

    public static void setLongitude(float lon) {
        longitude = lon;
    }
}
