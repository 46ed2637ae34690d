/*
 * Stand-in for the probe maker's native USB library, which can't be had here: the callback
 * through which the library reports its messages.
 */
package com.st.stlinkinterface;

public interface StlinkInterface {
    void log3(String message);
}
