/*
 * Stand-in for the probe maker's native USB library, which can't be had here: the calls that
 * enumerate the probes and reach one probe, opened by its index, through its handle.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;

public interface DeviceEnumerator {
    /** Mode reported by getCurrentMode while the probe runs its DFU loader. */
    int DFU_MODE = 1;

    /** Number of probes found by the last enumeration. */
    long getDeviceCount();

    /** Fills info for the probe at index; returns 1 when it is filled. */
    long getDeviceInfo(int iface, int index, STLinkDevInfo info);

    String getPlatformName();

    /** Opens the probe at index and returns its handle. */
    int openDevice(int iface, int index, boolean exclusive) throws STLinkException;

    void closeDevice(int handle) throws STLinkException;

    /** The version the probe reports, or null for a handle that is not open. */
    FirmwareVersion getVersion(int handle);

    /** DFU_MODE, or 0 while the probe runs its application. */
    int getCurrentMode(int handle) throws STLinkException;

    void goToUsbLoader(int handle) throws STLinkException;

    /**
     * The DFU loader's info block, little-endian: DFU version (1 byte), flash size in KiB (2),
     * device id (2), firmware id (1), then the device UID.
     */
    byte[] getDfuInfo(int handle) throws STLinkException;

    /** The DFU loader's major version, minor version and flags, one byte each. */
    byte[] getLoaderInfo(int handle) throws STLinkException;

    /** Reads size bytes of the parameter block into buffer. */
    void readParameters(int handle, byte[] buffer, int size) throws STLinkException;

    void writeMemory(int handle, long address, byte[] data, int size, boolean encrypted) throws STLinkException;

    void erase(int handle, long address, long size) throws STLinkException;

    /** Leaves the DFU loader; with restart the probe starts the firmware it holds. */
    void exitDfu(int handle, boolean restart) throws STLinkException;
}
