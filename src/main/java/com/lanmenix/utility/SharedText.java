/*
 * Process-wide mutable text holder; value starts empty and any code may overwrite it.
 */
package com.lanmenix.utility;

public class SharedText {
    public static String value = "";
}
