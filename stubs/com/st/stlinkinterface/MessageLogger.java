/*
 * Stand-in for the probe maker's native USB library, which can't be had here: the callback
 * through which one probe's messages are reported.
 */
package com.st.stlinkinterface;

public interface MessageLogger {
    void logMessage(String message);
}
