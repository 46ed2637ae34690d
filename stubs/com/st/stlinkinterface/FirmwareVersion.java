/*
 * Stand-in for the probe maker's native USB library, which can't be had here: the version
 * numbers a probe reports.
 */
package com.st.stlinkinterface;

public class FirmwareVersion {
    public short vendorId;
    public short productId;
    public int stlinkVersion;
    public int jtagVersion;
    public int swvVersion;
    public int mscVersion;
    public int bridgeVersion;
    public int auxVersion;
}
