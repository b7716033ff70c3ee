/*
 * Process-wide location result held in static fields, so every reader sees the last values
 * written. It starts unsuccessful, with empty coordinates.
 */
package com.meltatec.CPC.model;

public class GoogleMapInfoLocationModel {
    public static Boolean success = false;
    public static String longitude = "";//经度
    public static String latitude = "";//纬度
    public static String address = "";//地址
    public static String country = "";//区域
    public static String message = "出错";
}
