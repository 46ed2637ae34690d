/*
 * Feeds DeviceStatus fake parameter blocks through a stub DeviceConnection and checks the bytes
 * build() returns, record by record. Each test reads a block, changes settings, then compares
 * slices of the built block. Several tests pair a setting with its deletion to show which of the
 * two the built block keeps, and unset bytes read as 0xFF, -1 as a signed byte.
 */
package com.st.stlinkupgrade.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stlinkinterface.STLinkException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DeviceStatusTest {
    private final DeviceStatus status = new DeviceStatus();

    /** Reads a parameter block of 51 bytes, all 0xFF but the given records. */
    private void read(int version, int offset, int... record) throws STLinkException {
        // The stub writes only the record bytes at offset and leaves every other byte of buffer as
        // DeviceStatus supplied it.
        status.read(new DeviceConnection() {
            @Override
            public int getVersion() {
                return version;
            }

            @Override
            public void read(byte[] buffer, int size) {
                for (int i = 0; i < record.length; i++) {
                    buffer[offset + i] = (byte) record[i];
                }
            }
        });
    }

    /**
     * Slices build() from from, inclusive, to to, exclusive; records(2, 14) is the 12 bytes of the
     * volume record.
     */
    private byte[] records(int from, int to) {
        return Arrays.copyOfRange(status.build(), from, to);
    }

    /**
     * A version 1 loader gives no block: build() is 51 bytes of 0xFF and the record at 22 is
     * ignored, while version 2 reads the same record back as stored mode W.
     */
    @Test
    void loadersBelowVersionTwoGiveAnEmptyBlock() throws STLinkException {
        read(1, 22, 0x44, 'W');
        byte[] empty = new byte[51];
        Arrays.fill(empty, (byte) 0xFF);
        assertArrayEquals(empty, status.build());
        assertTrue(status.isOtherDevice());

        read(2, 22, 0x44, 'W');
        assertEquals('W', status.getStoredMscMode());
        assertFalse(status.isOtherDevice());
    }

    @Test
    void deletingTheVolumeNameWinsOverIt() throws STLinkException {
        read(2, 0);
        status.setVolumeName("AB");
        assertEquals("VAB         ", new String(records(2, 14)));
        // Deleting turns only the marker at byte 2 into 0xFF.
        status.deleteVolumeName();
        assertEquals(-1, records(2, 3)[0]);
    }

    /**
     * setRpn pads 7 to 7000 and cuts 123456 to 1234, each after the marker B at byte 15; deletion
     * leaves a space where the marker was.
     */
    @Test
    void rpnIsPaddedOrCutToFourAndItsDeletionWins() throws STLinkException {
        read(2, 0);
        status.setRpn("7");
        assertEquals("B7000", new String(records(15, 20)));
        status.setRpn("123456");
        assertEquals("B1234", new String(records(15, 20)));
        status.deleteRpn();
        assertEquals(' ', records(15, 16)[0]);
    }

    /**
     * The stored bit 0x02 survives when setDfuNoPowerOff adds 0x01, giving 0x03; once both flags
     * are false the two bytes become 0xFF rather than a 0x46 0x00 record.
     */
    @Test
    void dfuBitsMergeWithTheStoredRecordAndAnEmptyOneIsErased() throws STLinkException {
        read(2, 20, 0x46, 0x02);
        status.setDfuNoPowerOff(true);
        assertArrayEquals(new byte[] {0x46, 0x03}, records(20, 22));

        status.setDfuNoPowerOff(false);
        status.setDfuStartTargetAfterEnum(false);
        assertArrayEquals(new byte[] {-1, -1}, records(20, 22));
    }

    /**
     * Mode 1 replaces the stored 2; mode 0 writes no 0x4C 0x00 record but erases it.
     */
    @Test
    void shortcutZeroErasesItsRecord() throws STLinkException {
        read(2, 24, 0x4C, 0x02);
        status.setShortcutMode((byte) 1);
        assertArrayEquals(new byte[] {0x4C, 0x01}, records(24, 26));
        status.setShortcutMode((byte) 0);
        assertArrayEquals(new byte[] {-1, -1}, records(24, 26));
    }

    /**
     * The stored name X is deleted to 0xFF, yet a later setBoardName writes the marker R and BOARD
     * over it.
     */
    @Test
    void boardNameWinsOverItsDeletion() throws STLinkException {
        read(2, 34, 0x52, 'X');
        status.deleteBoardName();
        assertEquals(-1, records(34, 35)[0]);
        status.setBoardName("BOARD");
        assertEquals("RBOARD", new String(records(34, 40)));
    }

    /**
     * setMco(2, 0x20) combines both arguments into 0x22 at byte 27 after the marker 0x4F, and
     * action 1 puts 0x53 at byte 28. After deleteMco only the marker becomes 0xFF and 0x22 stays;
     * with action 2 set, byte 28 reads 0xFF.
     */
    @Test
    void mcoTakesTheDivisorAndDeletionsWin() throws STLinkException {
        read(2, 0);
        status.setMco((byte) 2, (byte) 0x20);
        status.setAction1(true);
        assertArrayEquals(new byte[] {0x4F, 0x22, 0x53}, records(26, 29));

        status.deleteMco();
        status.setAction2(true);
        assertArrayEquals(new byte[] {-1, 0x22, -1}, records(26, 29));
    }

    /**
     * With hidden set, a stored volume record comes back unchanged; reading a block with no volume
     * record afterwards still yields the marker V at byte 2, so the hidden setting outlasts a new
     * read.
     */
    @Test
    void hiddenKeepsAStoredVolumeName() throws STLinkException {
        read(2, 2, 'V', 'A', 'B');
        status.setHidden(true);
        assertEquals("VAB", new String(records(2, 5)));

        read(2, 0);
        assertEquals('V', records(2, 3)[0]);
    }
}
