/*
 * Draws random integers from one shared Random and builds strings from characters picked at
 * random, with replacement, from a source string.
 */
package com.landaren.user.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RandomUtil {
    static Random random = new Random();

    public static int randInt(int bound) {
        return random.nextInt(bound);
    }

    /**
     * Each pick is independent, so characters can repeat, and pickCount 0 gives "". An empty
     * source with a positive count makes nextInt(0) throw.
     */
    public static String sample(String s, int pickCount) {
        List<String> srcList = Arrays.asList(s.split(""));
        int size = s.length();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < pickCount; i++) {
            result.append(srcList.get(RandomUtil.randInt(size)));
        }
        return result.toString();
    }
}
