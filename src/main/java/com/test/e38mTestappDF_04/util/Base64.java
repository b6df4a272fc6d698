package com.test.e38mTestappDF_04.util;

/**
 * Base64 decoding for Security, handed on to the platform's decoder.
 */
public class Base64 {
    /**
     * Decodes Base64 text. Malformed input throws Base64DecoderException.
     */
    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Malformed Base64 input", e);
        }
    }
}
