package com.dev.obat24.transaction.success.doku;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Helpers for the DOKU payment request: the words signature, the amount format and the session
 * id.
 */
public class DokuUtil {

    private static final Random random = new Random();

    /**
     * The SHA-1 digest of the UTF-8 text as lower-case hex, e.g. "abc" gives
     * "a9993e364706816aba3e25717850c26c9cd0d89d".
     */
    public static String SHA1(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] digest = messageDigest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The amount with two decimals and no grouping, as DOKU takes it: "150000.0" gives
     * "150000.00".
     */
    public static String generateMoneyFormat(String amount) {
        return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A random number of exactly n digits (n from 1 to 9), e.g. 9 gives 100000000 to 999999999.
     */
    public static int nDigitRandomNo(int n) {
        int lowest = (int) Math.pow(10, n - 1);
        int highest = (int) Math.pow(10, n) - 1;
        return lowest + random.nextInt(highest - lowest + 1);
    }
}
