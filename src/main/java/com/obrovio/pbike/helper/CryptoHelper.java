package com.obrovio.pbike.helper;

import com.obrovio.pbike.util.CryptoUtil;

/**
 * Helper used to encrypt data using the crypto class.
 */
public class CryptoHelper {

    private static final char PASSWORD[] = new char[] {'C', 'H', 'A', 'N', 'G', 'E', 'M', 'E'};

    /**
     * Encrypt a string using the crypto class.
     *
     * @param value    The string to encrypt
     * @return      The encrypted string
     */
    public static String encrypt(String value) {
        // Every call passes the same fixed char array PASSWORD, so the result depends only on value and
        // CryptoUtil.
        return CryptoUtil.encrypt(value, PASSWORD);
    }
}
