/*
 * Stand-in for the probe maker's native USB library, which can't be had here: what enumeration
 * tells of one probe.
 */
package com.st.stlinkinterface.jni;

public class STLinkDevInfo {
    public String m_enumUniqueID;
    public boolean m_deviceUsed;
    public short m_productId;
}
