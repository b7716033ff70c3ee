/*
 * Holds a process-wide static titles list and a static label string, shared by every caller.
 */
package com.meltatec.CPC.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 右上角model
 */
public class RightCornerModel {
    public static String Attendancerules = "考勤规则";

    public static List<String> titles = new ArrayList<>();
}
