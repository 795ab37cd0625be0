package com.dalvino.genshingachaexporter.utils;

// null-safe equality between a primitive and its boxed value
public class WrapsUtils {
    public static boolean equals(int a, Integer b) {
        // A null b gives false instead of a NullPointerException from unboxing.
        return Integer.valueOf(a).equals(b);
    }

    public static boolean equals(boolean a, Boolean b) {
        return Boolean.valueOf(a).equals(b);
    }
}
