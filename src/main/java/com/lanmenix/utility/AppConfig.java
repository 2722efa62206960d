/*
 * Process-wide mutable static session settings: a remember flag, a user and a password.
 */
package com.lanmenix.utility;

public class AppConfig {
    public static boolean sessionRemember = false;
    public static String sessionUser = "", sessionPassword = "";
}
