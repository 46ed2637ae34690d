package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.STLinkException;

/**
 * A probe whose parameter block DeviceStatus reads.
 */
public interface DeviceConnection {
    /** The DFU loader version; parameter blocks exist from version 2 on. */
    int getVersion();

    /** Reads size bytes of the parameter block into buffer. */
    void read(byte[] buffer, int size) throws STLinkException;
}
