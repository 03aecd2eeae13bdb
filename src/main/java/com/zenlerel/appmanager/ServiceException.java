package com.zenlerel.appmanager;

/**
 * A failed service call: its message and a code, the HTTP status or one of the app's own negative
 * codes (-1001 connection, -1008 malformed data, -1009 no internet).
 */
public class ServiceException extends Exception {

    private int mCode;

    public ServiceException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
