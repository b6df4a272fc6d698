package com.test.e38mTestappDF_04.util;

/**
 * Thrown when Base64 input is malformed.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
