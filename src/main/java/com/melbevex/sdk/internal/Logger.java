/*
 * Each call writes one line prefixed by its level letter and TAG: i("x") prints "I/Melbevex: x" to
 * standard output.
 */
package com.melbevex.sdk.internal;

/**
 * The SDK's log: info to standard output, warnings and errors to standard error.
 */
public class Logger {
    private static final String TAG = "Melbevex";

    public static void i(String message) {
        System.out.println("I/" + TAG + ": " + message);
    }

    public static void w(String message) {
        System.err.println("W/" + TAG + ": " + message);
    }

    public static void e(String message) {
        System.err.println("E/" + TAG + ": " + message);
    }
}
