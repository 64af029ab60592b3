/*
 * Holds the SDK-wide settings as mutable static fields, shared by every loader and view in the
 * process.
 */
package cn.com.ad4.quad.base;

import android.content.Context;
import android.content.Intent;

/** SDK 的全局设置 */
public class AdLoaders {
    /**
     * QuadTest expects 1 once init has run, and resets it to 0 so that init runs again.
     */
    public static int initFlag = 0;
    public static String gdtAccessToken;
    public static String gdt_id;
    public static Context appContext;
    public static String appKey;
    public static Boolean isTest = false;
    public static float latitude = -1;
    public static float longitude = -1;
    public static Intent intent;
}
