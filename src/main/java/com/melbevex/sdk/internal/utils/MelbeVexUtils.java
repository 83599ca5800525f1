/*
 * Splits text into 4000-character slices: 9000 characters log as 0–4000, 4000–8000 and 8000–9000,
 * and empty text logs nothing.
 */
package com.melbevex.sdk.internal.utils;

import com.melbevex.sdk.internal.Logger;

public class MelbeVexUtils {
    private static final int LOG_CHUNK_LENGTH = 4000;

    /**
     * Logs a long text in pieces of at most 4000 characters, so that no log line is cut.
     */
    public static void logLargeString(String text) {
        for (int start = 0; start < text.length(); start += LOG_CHUNK_LENGTH) {
            Logger.i(text.substring(start, Math.min(text.length(), start + LOG_CHUNK_LENGTH)));
        }
    }
}
