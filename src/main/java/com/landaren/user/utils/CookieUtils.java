/*
 * Parses a cookie string such as "a=1; b=2" into a map of percent-decoded names and values. It
 * reads and sets single entries and rebuilds a cookie string. validate requires both login_ticket
 * and login_uid. toString follows HashMap iteration order and writes values without re-encoding
 * them.
 */
package com.landaren.user.utils;

import androidx.annotation.NonNull;

import com.dalvino.genshingachaexporter.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CookieUtils {
    private final Map<String, String> cookieMap;

    public CookieUtils(String cookieString) {
        // Splits only on "; " exactly. A null string gives an empty map; an empty string gives one
        // entry with an empty name and value.
        List<String> cookieItemList = cookieString != null ? Arrays.asList(cookieString.split("; ")) : new ArrayList<>();
        cookieMap = new HashMap<>();
        for (String cookieItem : cookieItemList) {
            // The name is the text before the first '=' and the value is everything after it, so
            // "a=b=c" maps a to "b=c". An item with no '=' has indexOf -1, so the value is the
            // whole item, and a repeated name keeps its last value.
            String cookieItemName = decode(cookieItem.split("=")[0]);
            String cookieItemValue = decode(cookieItem.substring(cookieItem.indexOf('=') + 1));
            cookieMap.put(cookieItemName, cookieItemValue);
        }
    }


    public String getCookieValue(String key) {
        return cookieMap.get(key);
    }

    public void setCookieValue(String key, String value) {
        cookieMap.put(key, value);
    }

    public boolean validate() {
        return getLoginTicket() != null && getLoginUid() != null;
    }

    public String getLoginTicket() {
        return getCookieValue("login_ticket");
    }

    public String getLoginUid() {
        return getCookieValue("login_uid");
    }

    @NonNull
    @Override
    public String toString() {
        List<String> ret = new ArrayList<>();
        for (String key : cookieMap.keySet()) {
            ret.add(String.format("%s=%s", key, cookieMap.get(key)));
        }
        // Entries are joined with "; ", the same separator the constructor splits on.
        return StringUtils.join("; ", ret);
    }


    // Replaces runs of %XX escapes with their UTF-8 decoded text
    private String decode(String s) {
        // Each run of consecutive %XX escapes is decoded as one byte array, so multi-byte UTF-8
        // characters come out whole. Splitting "%41%42" on "%" gives "", "41", "42", hence the
        // array size of length minus one and the loop starting at 1. replace swaps every copy of
        // the run, not just this match.
        Matcher matcher = Pattern.compile("(%[0-9A-Fa-f]{2})+").matcher(s);
        while (matcher.find()) {
            String match = matcher.group();
            String[] hexBytes = match.split("%");
            byte[] decodedBytes = new byte[hexBytes.length - 1];
            for (int i = 1; i < hexBytes.length; i++) {
                decodedBytes[i - 1] = (byte) Integer.parseInt(hexBytes[i], 16);
            }
            s = s.replace(match, new String(decodedBytes, StandardCharsets.UTF_8));
        }
        return s;
    }
}
