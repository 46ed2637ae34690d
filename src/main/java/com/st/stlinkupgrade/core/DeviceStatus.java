package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.STLinkException;

/**
 * Holds 51 bytes of records, each a tag byte followed by its value. Offset 0xFF (-1) means a slot
 * is empty. build() edits this array in place and returns it, not a copy.
 */
public final class DeviceStatus {
    private byte[] buffer = new byte[51];
    // 0x50 -> P
    private int usbMaxCurrent = -1;
    // 0x56 -> V
    private boolean volumeNameDeleted = false;
    private boolean hasRpn = false;
    private boolean rpnDeleted = false;
    private byte[] volumeName = new byte[11];
    private byte[] boardName = new byte[16];
    private byte[] rpn = new byte[4];
    private boolean hidden = false;
    // 0x46 -> F
    private byte dfuNoPowerOff = 0;
    private byte dfuStartTargetAfterEnum = 0;
    // 0x44 -> D
    private byte storedMscMode = -1;
    private byte mscMode = -1;
    // 0x4c -> L
    private byte shortcutMode = -1;
    private boolean boardNameDeleted = false;
    // 0x43 -> C
    private byte startupPerf = -1;
    // 0x4f -> O
    private byte mco = -2;
    private boolean mcoDeleted = false;
    // 0x53 -> S
    private boolean action1 = false;
    private boolean action2 = false;

    public DeviceStatus() {
        volumeName[0] = 0x00;
        boardName[0] = 0x00;
    }

    /**
     * Pre-fills every byte with -1 so that a null reader, or a reader with version below 2, leaves
     * an all-empty record set rather than stale data.
     */
    public final void read(DeviceConnection reader) throws STLinkException {
        for (int i = 0; i < 51; ++i) {
            buffer[i] = -1;
        }

        if (reader != null && reader.getVersion() >= 2) {
            reader.read(buffer, 51);
        }
    }

    public final boolean isVnodeNone() {
        if (buffer[2] == 0x56 && buffer[3] == 0x4E && buffer[4] == 0x4F && buffer[5] == 0x44
                && buffer[6] == 0x45 && buffer[7] == 0x5F && buffer[8] == 0x4E && buffer[9] == 0x4F
                && buffer[10] == 0x4E && buffer[11] == 0x45) {
            return true;
        }
        return false;
    }

    public final boolean isVstlinkVm3() {
        if (buffer[2] == 0x56 && buffer[3] == 0x53 && buffer[4] == 0x54 && buffer[5] == 0x4C
                && buffer[6] == 0x49 && buffer[7] == 0x4E && buffer[8] == 0x4B && buffer[9] == 0x5F
                && buffer[10] == 0x56 && buffer[11] == 0x33 && buffer[12] == 0x4D) {
            return true;
        }
        return false;
    }

    /**
     * This is true when the 0x44/0x57 pair is absent at offsets 22-23, unless isVnodeNone()
     * matches first.
     */
    public final boolean isOtherDevice() {
        if (isVnodeNone()) {
            return false;
        } else if (!(buffer[22] == 0x44 && buffer[23] == 0x57)) {
            return true;
        }
        return false;
    }

    /**
     * This reads the buffer, not the storedMscMode field, so a mode set by setStoredMscMode() shows
     * here only after build().
     */
    public final byte getStoredMscMode() {
        return buffer[22] == 0x44 ? buffer[23] : -1;
    }
    public final void setStoredMscMode(byte storedMscMode) {
        this.storedMscMode = storedMscMode;
    }
    public final byte getMscMode() {
        return mscMode;
    }
    /**
     * The order of steps matters: each later step overwrites an earlier one. For example,
     * deleteVolumeName() clobbers the volume tag, deleteRpn() beats an RPN, setBoardName() beats
     * deleteBoardName(), and deleteMco() and action2 beat the MCO and action1.
     */
    public final byte[] build() {
        if (this.usbMaxCurrent != -1) {
            buffer[0] = 0x50;
            // The value is half the current, truncated to a byte. For example, 100 gives 50,
            // and 500 gives 250, which wraps to -6.
            buffer[1] = (byte) (this.usbMaxCurrent / 2);
        }

        if (volumeName[0] != 0x00) {
            buffer[2] = 0x56;
            System.arraycopy(volumeName, 0, buffer, 3, 11);
        } else if (hidden) {
            // The filler is written only when no 0x56 record exists, so an existing volume name is
            // kept.
            if (buffer[2] != 0x56) {
                buffer[2] = 0x56;
                buffer[3] = 0x55;
                buffer[4] = 0x4E;
                buffer[5] = 0x44;
                buffer[6] = 0x45;
                buffer[7] = 0x46;
                buffer[8] = 0x49;
                buffer[9] = 0x4E;
                buffer[10] = 0x45;
                buffer[11] = 0x44;
                buffer[12] = 0x20;
                buffer[13] = 0x20;
            }
        } else if (buffer[15] != 0x42 && buffer[2] == 0x56 && buffer[3] == 0x44 && buffer[4] == 0x49
                && buffer[5] == 0x53 && buffer[6] == 0x5F && buffer[7] == 0x46 && buffer[8] == 0x37
                && buffer[9] == 0x34 && buffer[10] == 0x36 && buffer[11] == 0x4E && buffer[12] == 0x47) {
            // setRpn() sets hasRpn, so the RPN written here also persists into later build()
            // calls.
            setRpn("0815");
        } else if (buffer[2] == 0x56 && buffer[3] == 0x4E && buffer[4] == 0x4F && buffer[5] == 0x44
                && buffer[6] == 0x45 && buffer[7] == 0x5F && buffer[8] == 0x46 && buffer[9] == 0x34
                && buffer[10] == 0x31 && buffer[11] == 0x33 && buffer[12] == 0x5A
                && buffer[13] == 0x48) {
            buffer[15] = 0x42;
            setRpn("0742");
        }

        if (volumeNameDeleted) {
            // This runs after the volume step, so deleteVolumeName() always wins over any name or
            // filler.
            buffer[2] = -1;
        }

        if (rpnDeleted) {
            buffer[15] = 0x20;
        } else if (hasRpn) {
            buffer[15] = 0x42;
            System.arraycopy(rpn, 0, buffer, 16, 4);
        }

        // If no 0x46 record was read, the old value byte is discarded before the bits are merged.
        // Otherwise the existing bits are kept.
        if (buffer[20] != 0x46) {
            buffer[21] = 0x00;
        }

        if (dfuNoPowerOff == 1) {
            buffer[21] |= 1;
        }

        if (dfuNoPowerOff == 2) {
            buffer[21] &= ~1;
        }

        if (dfuStartTargetAfterEnum == 1) {
            buffer[21] |= 2;
        }

        if (dfuStartTargetAfterEnum == 2) {
            buffer[21] &= ~2;
        }

        // When both flag bits end up clear, the whole pair is erased instead of storing a zero
        // value.
        if (buffer[21] == 0x00) {
            buffer[20] = -1;
            buffer[21] = -1;
        } else {
            buffer[20] = 0x46;
        }
        if (storedMscMode != -1) {
            buffer[22] = 0x44;
            buffer[23] = storedMscMode;
        }

        // For shortcutMode, -1 means leave the record unchanged and 0 means erase it.
        if (shortcutMode == 0) {
            buffer[24] = -1;
            buffer[25] = -1;
        } else if (shortcutMode != -1) {
            buffer[24] = 0x4C;
            buffer[25] = shortcutMode;
        } else if (buffer[24] == -1) {
            if (buffer[2] == 0x56 && buffer[3] == 0x53 && buffer[4] == 0x54 && buffer[5] == 0x4C
                    && buffer[6] == 0x49 && buffer[7] == 0x4E && buffer[8] == 0x4B && buffer[9] == 0x5F
                    && buffer[10] == 0x56 && buffer[11] == 0x33 && buffer[12] == 0x53) {
                buffer[24] = 0x4C;
                buffer[25] = 0x03;
            }
        }
        if (boardNameDeleted) {
            buffer[34] = -1;
        }

        if (boardName[0] != 0) {
            buffer[34] = 0x52;
            System.arraycopy(boardName, 0, buffer, 35, 16);
        }

        if (startupPerf != -1) {
            buffer[32] = 0x43;
            buffer[33] = startupPerf;
        }

        // For mco, -2 means leave the record unchanged and -1 means erase it.
        if (mco != -2) {
            if (mco != -1) {
                buffer[26] = 0x4F;
                buffer[27] = mco;
            } else {
                buffer[26] = -1;
            }
        }

        if (mcoDeleted) {
            buffer[26] = -1;
        }

        if (action1) {
            buffer[28] = 0x53;
        }

        if (action2) {
            buffer[28] = -1;
        }
        return buffer;
    }
    /**
     * Takes the low byte of each char. Input longer than 11 is cut, and shorter input is padded
     * with spaces. An empty string therefore yields 11 spaces, which counts as set because
     * volumeName[0] is non-zero.
     */
    public final void setVolumeName(String volumeNameStr) {
        char[] volumeNameArray = volumeNameStr.toCharArray();

        for (int i = 0; i < 11; ++i) {
            if (i < volumeNameArray.length) {
                volumeName[i] = (byte) volumeNameArray[i];
            } else {
                volumeName[i] = 0x20;
            }
        }
    }
    public final void deleteVolumeName() {
        volumeNameDeleted = true;
    }
    /**
     * Zero-pads to 16 bytes. An empty string leaves boardName[0] at 0, so build() writes no 0x52
     * record.
     */
    public final void setBoardName(String boardNameStr) {
        char[] boardNameArray = boardNameStr.toCharArray();

        for (int i = 0; i < 16; ++i) {
            if (i < boardNameArray.length) {
                boardName[i] = (byte) boardNameArray[i];
            } else {
                boardName[i] = 0;
            }
        }
    }
    public final void deleteBoardName() {
        boardNameDeleted = true;
    }
    public final void deleteRpn() {
        rpnDeleted = true;
    }
    /**
     * Even an empty string sets hasRpn and yields four 0x30 bytes. Only the low byte of each char
     * is kept, and chars past the fourth are dropped.
     */
    public final void setRpn(String rpnStr) {
        hasRpn = true;
        char[] rpnArray = rpnStr.toCharArray();
        int rpnLength = rpnArray.length;

        if (rpnLength > 4) {
            rpnLength = 4;
        }

        for (int i = 0; i < rpnLength; ++i) {
            rpn[i] = (byte) rpnArray[i];
        }

        // pad the remaining RPN bytes with '0'
        for (int i = rpnLength; i < 4; ++i) {
            rpn[i] = 0x30;
        }
    }

    public final void setUsbMaxCurrent(int usbMaxCurrent) {
        //0x50
        this.usbMaxCurrent = usbMaxCurrent;
    }
    public final void setDfuNoPowerOff(boolean dfuNoPowerOff) {
        if (dfuNoPowerOff) {
            this.dfuNoPowerOff = 1;
        } else {
            this.dfuNoPowerOff = 2;
        }
    }
    final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    public final void setDfuStartTargetAfterEnum(boolean dfuStartTargetAfterEnum) {
        if (dfuStartTargetAfterEnum) {
            this.dfuStartTargetAfterEnum = 1;
        } else {
            this.dfuStartTargetAfterEnum = 2;
        }
    }
    public final void setMscMode(byte mscMode) {
        this.mscMode = mscMode;
    }
    public final void setShortcutMode(byte shortcutMode) {
        this.shortcutMode = shortcutMode;
    }
    public final void setStartupPerf(byte startupPerf) {
        this.startupPerf = startupPerf;
    }
    /**
     * The divisor is ORed in only for real sources. The -1 and -2 sentinels pass through unchanged,
     * so they keep their erase and unchanged meanings.
     */
    public final void setMco(byte source, byte divisor) {
        if (source != -1 && source != -2) {
            this.mco = (byte) (source | divisor);
        } else {
            this.mco = source;
        }
    }
    public final void setMcoByte(byte mco) {
        this.mco = mco;
    }

    public final byte getMco() {
        return mco;
    }

    /**
     * This reads the buffer, so it reflects the last read() or build(), not setMcoByte().
     */
    public final byte getStoredMco() {
        return buffer[26] == 0x4F ? buffer[27] : -1;
    }

    public final void deleteMco() {
        mcoDeleted = true;
    }
    public final void setAction1(boolean action1) {
        this.action1 = action1;
    }
    public final void setAction2(boolean action2) {
        this.action2 = action2;
    }
}
