package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.STLinkException;

/**
 * Holds 51 bytes of records, each a tag byte followed by its value. Offset 0xFF (-1) means a slot
 * is empty. build() edits this array in place and returns it, not a copy.
 */
public final class DeviceStatus {
    private byte[] buffer = new byte[51];
    // 0x50 -> P
    private int blockSize = -1;
    // 0x56 -> V
    private boolean locked = false;
    private boolean hasKey = false;
    private boolean ignored = false;
    private byte[] serialNumber = new byte[11];
    private byte[] name = new byte[16];
    private byte[] key = new byte[4];
    private boolean hidden = false;
    // 0x46 -> F
    private byte flag1 = 0;
    private byte flag2 = 0;
    // 0x44 -> D
    private byte deviceCode = -1;
    private byte targetState = -1;
    // 0x4c -> L
    private byte levelValue = -1;
    private boolean nameRemoved = false;
    // 0x43 -> C
    private byte aux = -1;
    // 0x4f -> O
    private byte option26 = -2;
    private boolean clearFlag26 = false;
    // 0x53 -> S
    private boolean flag28 = false;
    private boolean clearFlag28 = false;

    public DeviceStatus() {
        serialNumber[0] = 0x00;
        name[0] = 0x00;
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
     * This reads the buffer, not the deviceCode field, so a code set by setDeviceCode() shows here
     * only after build().
     */
    public final byte getDeviceCodeIfSet() {
        return buffer[22] == 0x44 ? buffer[23] : -1;
    }
    public final void setDeviceCode(byte deviceCode) {
        this.deviceCode = deviceCode;
    }
    public final byte getTargetState() {
        return targetState;
    }
    /**
     * The order of steps matters: each later step overwrites an earlier one. For example, lock()
     * clobbers the serial tag, markIgnored() beats a key, setName() beats removeName(), and the
     * clear flags beat option26 and flag28.
     */
    public final byte[] build() {
        if (this.blockSize != -1) {
            buffer[0] = 0x50;
            // The value is half the block size, truncated to a byte. For example, 100 gives 50,
            // and 512 gives 256, which wraps to 0.
            buffer[1] = (byte) (this.blockSize / 2);
        }

        if (serialNumber[0] != 0x00) {
            buffer[2] = 0x56;
            System.arraycopy(serialNumber, 0, buffer, 3, 11);
        } else if (hidden) {
            // The filler is written only when no 0x56 record exists, so an existing serial is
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
            // setKey() sets hasKey, so the key written here also persists into later build()
            // calls.
            setKey("0815");
        } else if (buffer[2] == 0x56 && buffer[3] == 0x4E && buffer[4] == 0x4F && buffer[5] == 0x44
                && buffer[6] == 0x45 && buffer[7] == 0x5F && buffer[8] == 0x46 && buffer[9] == 0x34
                && buffer[10] == 0x31 && buffer[11] == 0x33 && buffer[12] == 0x5A
                && buffer[13] == 0x48) {
            buffer[15] = 0x42;
            setKey("0742");
        }

        if (locked) {
            // This runs after the serial step, so lock() always wins over any serial or filler.
            buffer[2] = (byte) 0xFFFFFFFF;
        }

        if (ignored) {
            buffer[15] = 0x20;
        } else if (hasKey) {
            buffer[15] = 0x42;
            System.arraycopy(key, 0, buffer, 16, 4);
        }

        // If no 0x46 record was read, the old value byte is discarded before the bits are merged.
        // Otherwise the existing bits are kept.
        if (buffer[20] != 0x46) {
            buffer[21] = 0x00;
        }

        if (flag1 == 1) {
            buffer[21] |= 1;
        }

        if (flag1 == 2) {
            buffer[21] &= 0xFFFFFFFE;
        }

        if (flag2 == 1) {
            buffer[21] |= 2;
        }

        if (flag2 == 2) {
            buffer[21] &= 0xFFFFFFFD;
        }

        // When both flag bits end up clear, the whole pair is erased instead of storing a zero
        // value.
        if (buffer[21] == 0x00) {
            buffer[20] = (byte) 0xFFFFFFFF;
            buffer[21] = (byte) 0xFFFFFFFF;
        } else {
            buffer[20] = 0x46;
        }
        if (deviceCode != -1) {
            buffer[22] = 0x44;
            buffer[23] = deviceCode;
        }

        // For levelValue, -1 means leave the record unchanged and 0 means erase it.
        if (levelValue == 0) {
            buffer[24] = (byte) 0xFFFFFFFF;
            buffer[25] = (byte) 0xFFFFFFFF;
        } else if (levelValue != -1) {
            buffer[24] = 0x4C;
            buffer[25] = levelValue;
        } else if (buffer[24] == -1) {
            if (buffer[2] == 0x56 && buffer[3] == 0x53 && buffer[4] == 0x54 && buffer[5] == 0x4C
                    && buffer[6] == 0x49 && buffer[7] == 0x4E && buffer[8] == 0x4B && buffer[9] == 0x5F
                    && buffer[10] == 0x56 && buffer[11] == 0x33 && buffer[12] == 0x53) {
                buffer[24] = 0x4C;
                buffer[25] = 0x03;
            }
        }
        if (nameRemoved) {
            buffer[34] = -1;
        }

        if (name[0] != 0) {
            buffer[34] = 0x52;
            System.arraycopy(name, 0, buffer, 35, 16);
        }

        if (aux != -1) {
            buffer[32] = 0x43;
            buffer[33] = aux;
        }

        // For option26, -2 means leave the record unchanged and -1 means erase it.
        if (option26 != -2) {
            if (option26 != -1) {
                buffer[26] = 0x4F;
                buffer[27] = option26;
            } else {
                buffer[26] = -1;
            }
        }

        if (clearFlag26) {
            buffer[26] = -1;
        }

        if (flag28) {
            buffer[28] = 0x53;
        }

        if (clearFlag28) {
            buffer[28] = -1;
        }
        return buffer;
    }
    /**
     * Takes the low byte of each char. Input longer than 11 is cut, and shorter input is padded
     * with spaces. An empty string therefore yields 11 spaces, which counts as set because
     * serialNumber[0] is non-zero.
     */
    public final void setSerialNumber(String serialNumberStr) {
        char[] snArray = serialNumberStr.toCharArray();

        for (int i = 0; i < 11; ++i) {
            if (i < snArray.length) {
                serialNumber[i] = (byte) snArray[i];
            } else {
                serialNumber[i] = 0x20;
            }
        }
    }
    public final void lock() {
        locked = true;
    }
    /**
     * Zero-pads to 16 bytes. An empty string leaves name[0] at 0, so build() writes no 0x52
     * record.
     */
    public final void setName(String nameStr) {
        char[] nameArray = nameStr.toCharArray();

        for (int i = 0; i < 16; ++i) {
            if (i < nameArray.length) {
                name[i] = (byte) nameArray[i];
            } else {
                name[i] = 0;
            }
        }
    }
    public final void removeName() {
        nameRemoved = true;
    }
    public final void markIgnored() {
        ignored = true;
    }
    /**
     * Even an empty string sets hasKey and yields four 0x30 bytes. Only the low byte of each char
     * is kept, and chars past the fourth are dropped.
     */
    public final void setKey(String keyStr) {
        hasKey = true;
        char[] keyArray = keyStr.toCharArray();
        int keyLength = keyArray.length;

        if (keyLength > 4) {
            keyLength = 4;
        }

        for (int i = 0; i < keyLength; ++i) {
            key[i] = (byte) keyArray[i];
        }

        // pad the remaining key bytes with '0'
        for (int i = keyLength; i < 4; ++i) {
            key[i] = 0x30;
        }
    }

    public final void setBlockSize(int blockSize) {
        //0x50
        this.blockSize = blockSize;
    }
    public final void setFlag1(boolean flag1) {
        if (flag1) {
            this.flag1 = 1;
        } else {
            this.flag1 = 2;
        }
    }
    final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    public final void setFlag2(boolean flag2) {
        if (flag2) {
            this.flag2 = 1;
        } else {
            this.flag2 = 2;
        }
    }
    public final void setTargetState(byte targetState) {
        this.targetState = targetState;
    }
    public final void setLevelValue(byte levelValue) {
        this.levelValue = levelValue;
    }
    public final void setAux(byte aux) {
        this.aux = aux;
    }
    /**
     * The mask is ORed in only for real values. The -1 and -2 sentinels pass through unchanged, so
     * they keep their erase and unchanged meanings.
     */
    public final void setOption26Masked(byte option26, byte mask) {
        if (option26 != -1 && option26 != -2) {
            this.option26 = (byte) (option26 | mask);
        } else {
            this.option26 = option26;
        }
    }
    public final void setOption26(byte option26) {
        this.option26 = option26;
    }

    public final byte getOption26() {
        return option26;
    }

    /**
     * This reads the buffer, so it reflects the last read() or build(), not setOption26().
     */
    public final byte getOption26Value() {
        return buffer[26] == 0x4F ? buffer[27] : -1;
    }

    public final void requestClearFlag26() {
        clearFlag26 = true;
    }
    public final void setFlag28(boolean flag28) {
        this.flag28 = flag28;
    }
    public final void setClearFlag28(boolean clearFlag28) {
        this.clearFlag28 = clearFlag28;
    }
}
