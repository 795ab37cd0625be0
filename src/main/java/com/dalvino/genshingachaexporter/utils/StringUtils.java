/*
 * Joins a list of strings with a delimiter by delegating to Android's TextUtils.join.
 */
package com.dalvino.genshingachaexporter.utils;

import android.text.TextUtils;

import java.util.List;

public class StringUtils {
    public static String join(String delimiter, List<String> list) {
        return TextUtils.join(delimiter, list);
    }
}
