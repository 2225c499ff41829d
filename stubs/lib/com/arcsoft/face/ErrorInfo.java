package com.arcsoft.face;

/**
 * Stand-in for the vendor's native face engine (not available here): its result codes.
 */
public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 2;
}
