/*
 * Stand-in for the probe maker's native USB library, which can't be had here: the error a
 * library call ends in, carrying the library's error code.
 */
package com.st.stlinkinterface;

public class STLinkException extends Exception {
    private final long errorCode;

    public STLinkException(long errorCode) {
        super("Error " + errorCode);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
