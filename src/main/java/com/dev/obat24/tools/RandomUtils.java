/*
 * Produces random booleans, bounded integers and strings of lowercase letters and digits, each
 * call using a freshly created Random, while getInstance hands out one shared instance created on
 * first use.
 */
package com.dev.obat24.tools;

import java.util.Random;

public class RandomUtils {

    private static RandomUtils randomUtils;

    public boolean generateBoolean(){
        Random random = new Random();
        return random.nextBoolean();
    }

    public Integer generateNumber(int min, int max) {
        Random random = new Random();
        // Both bounds are inclusive: for min 3 and max 5, nextInt(3) gives 0 to 2, and adding 3
        // gives 3 to 5; max below min makes the bound non-positive, and nextInt then throws
        // IllegalArgumentException.
        return random.nextInt((max - min) + 1) + min;
    }

    public String generateString(int length) {
        // A zero or negative length is raised to 1, so the result is never empty.
        if (length < 1) length = 1;

        // Build the set of allowed characters: digits and lowercase letters
        StringBuilder result = new StringBuilder();

        for (char i = '0'; i <= '9'; i++) result.append(i);
        for (char i = 'a'; i <= 'z'; i++) result.append(i);

        String set = result.toString();
        char[] charArray = set.toCharArray();

        Random random = new Random();
        char[] text = new char[length];
        for (int i = 0; i < text.length; i++) {
            text[i] = charArray[random.nextInt(charArray.length)];
        }
        return new String(text);
    }

    public static RandomUtils getInstance(){
        if(randomUtils == null) randomUtils = new RandomUtils();
        return randomUtils;
    }
}
