package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.DeviceEnumerator;
import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkinterface.STLinkException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One probe opened through the USB library, switched to and driven through its DFU loader. The
 * loader values are those the probe reported at the last initDfu and readLoaderInfo.
 */
final class DfuDevice implements DeviceConnection {
    /**
     * A handle of -1 marks the probe as closed; isOpen and close test against it.
     */
    private static final int NO_HANDLE = -1;

    private DeviceEnumerator device;
    private int handle = NO_HANDLE;
    private boolean dfuMode = false;
    private int dfuVersion = 0;
    private int flashSize = 0;
    private int deviceId = 0;
    private int loaderMajorVersion = 0;
    private int loaderMinorVersion = 0;
    private int loaderFlags = 0;

    /** Type letter of the programmed firmware, 0xff when the probe is blank. */
    int firmwareId = 0xff;
    /**
     * Empty until initDfu fills it from the tail of the info block.
     */
    byte[] deviceUid = new byte[0];

    DfuDevice(DeviceEnumerator device) {
        this.device = device;
    }

    final boolean isOpen() {
        return handle != NO_HANDLE;
    }

    final void open(int iface, int index, boolean exclusive) throws STLinkException {
        handle = device.openDevice(iface, index, exclusive);
    }

    /** Does nothing when the probe is not open. */
    final void close() throws STLinkException {
        if (isOpen()) {
            device.closeDevice(handle);
            handle = NO_HANDLE;
        }
    }

    final void readMode() throws STLinkException {
        // Any mode other than DFU_MODE counts as not in DFU.
        dfuMode = device.getCurrentMode(handle) == DeviceEnumerator.DFU_MODE;
    }

    final boolean isInDfuMode() {
        return dfuMode;
    }

    final void goToUsbLoader() throws STLinkException {
        device.goToUsbLoader(handle);
    }

    /** Reads the loader's info block: DFU version, flash size, device id, firmware id and UID. */
    final void initDfu() throws STLinkException {
        // Layout, little-endian: byte 0 is the DFU version, bytes 1 and 2 the flash size, bytes 3
        // and 4 the device id, byte 5 the firmware id, and the rest the UID. For example, flash
        // bytes 0x80 0x00 read as 128.
        ByteBuffer info = ByteBuffer.wrap(device.getDfuInfo(handle)).order(ByteOrder.LITTLE_ENDIAN);
        // The masks keep values unsigned, so a byte 0xff reads as 255 rather than -1.
        dfuVersion = info.get() & 0xff;
        flashSize = info.getShort() & 0xffff;
        deviceId = info.getShort() & 0xffff;
        firmwareId = info.get() & 0xff;
        // The UID takes every byte after the first six, so its length follows the block the probe
        // returns.
        deviceUid = new byte[info.remaining()];
        info.get(deviceUid);
    }

    /** The version the probe reports now, or null when it is not open. */
    final FirmwareVersion getVersionInfo() {
        return device.getVersion(handle);
    }

    final int getFlashSize() {
        return flashSize;
    }

    final int getDfuVersion() {
        return dfuVersion;
    }

    final int getDeviceId() {
        return deviceId;
    }

    final void readLoaderInfo() throws STLinkException {
        byte[] info = device.getLoaderInfo(handle);
        // The block must hold at least three bytes; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        loaderMajorVersion = info[0] & 0xff;
        loaderMinorVersion = info[1] & 0xff;
        loaderFlags = info[2] & 0xff;
    }

    final int getLoaderFlags() {
        return loaderFlags;
    }

    final int getLoaderMajorVersion() {
        return loaderMajorVersion;
    }

    final int getLoaderMinorVersion() {
        return loaderMinorVersion;
    }

    /** Writes the first size bytes of data at address; crypted tells the loader they are encrypted. */
    final void writeMemory(long address, byte[] data, long size, boolean crypted) throws STLinkException {
        device.writeMemory(handle, address, data, (int) size, crypted);
    }

    final void erase(long address, long size) throws STLinkException {
        device.erase(handle, address, size);
    }

    /** Writes value as one little-endian 32-bit word. */
    final void writeValue(long address, long value) throws STLinkException {
        // Only the low 32 bits of value are written. For example, 0x12345678 goes out as 78 56 34
        // 12.
        byte[] word = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
        writeMemory(address, word, word.length, false);
    }

    final void exitDfu(boolean restart) throws STLinkException {
        device.exitDfu(handle, restart);
    }

    @Override
    public final int getVersion() {
        // DeviceStatus sees the version read by initDfu, and 0 before initDfu has run.
        return dfuVersion;
    }

    @Override
    public final void read(byte[] buffer, int size) throws STLinkException {
        device.readParameters(handle, buffer, size);
    }
}
