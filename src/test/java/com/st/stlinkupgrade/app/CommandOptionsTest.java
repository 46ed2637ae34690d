/*
 * Parses option strings with CommandOptions and runs them against a fresh DeviceStatus, checking
 * the return code and the parameter block the settings produce. A return of 20 marks a refused
 * command and 0 an accepted one; each test gets new instances, so no options carry over.
 */
package com.st.stlinkupgrade.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stlinkupgrade.core.DeviceStatus;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CommandOptionsTest {
    private final CommandOptions options = new CommandOptions();
    private final DeviceStatus status = new DeviceStatus();

    /**
     * Splits on single spaces, so every option and value must be one space-free token.
     */
    private long run(String command) {
        options.parse(command.split(" "));
        return options.run(null, status);
    }

    /**
     * Covers unknown options, bad values, the out-of-range currents 99 and 501, opposite flags
     * together, a setting with its own deletion, and options that do not suit the chosen firmware
     * type.
     */
    @ParameterizedTest
    @ValueSource(strings = {"-nosuch", "-dynOpt maybe", "-mco_hsi 9", "-usb_max_current abc", "-update -force_prog",
            "-volume NUCLEO1", "-jtag -volume DISK", "-jtag -swim", "-msvcp -audio", "-usb_max_current 99",
            "-usb_max_current 501", "-dfuNoPowerOff -dfuPowerOffNormal",
            "-dfuStartTargetAfterEnum -dfuDoNotStartTargetAfterEnum", "-volume DISK -deleteV", "-board B -deleteB",
            "-jtag -dynOpt mscOnOpt", "-rpn 12 -deleteRpn", "-d32_msc -shortcut rpnRule1", "-jtag -startup_perf high",
            "-jtag -shortcut v3mini", "-mco_delete -d32_msc -mco_hse 3", "-internal_action1 -internal_action2"})
    void refusesInvalidOrConflictingCommands(String command) {
        assertEquals(20, run(command));
    }

    /**
     * 100 and 500 are the accepted ends of the current range; the rpnRule1 shortcut, refused
     * alone, passes once -rpn is also given.
     */
    @ParameterizedTest
    @ValueSource(strings = {"-msvcp -volume NUCLEO1", "-usb_max_current 100", "-usb_max_current 500", "-msvcp -d32_msc",
            "-d8_d32_msc_br -dynOpt mscOffOpt", "-d32_msc -shortcut rpnRule1 -rpn 12", "-d32_msc -mco_hse 3",
            "-mco_pll 2", "-mco_hsi 1 -mco_delete"})
    void acceptsCompatibleCommands(String command) {
        assertEquals(0, run(command));
    }

    /**
     * Giving -volume without a type selects firmware type 5.
     */
    @Test
    void volumeWithoutTypeChoosesMassStorage() {
        assertEquals(0, run("-volume MYDISK"));
        assertEquals(5, options.getFirmwareType());
    }

    /**
     * In the expected block 300 is stored halved as 150, the volume name is padded with spaces to
     * 11 characters, and rpn 12 is padded with zeros to 1200.
     */
    @Test
    void settingsReachTheParameterBlock() {
        assertEquals(0, run("-msvcp -volume MYDISK -usb_max_current 300 -board BOARD -rpn 12 -dfuNoPowerOff -mco_pll 2"));
        byte[] block = status.build();
        assertEquals(0x50, block[0]);
        assertEquals((byte) 150, block[1]);
        assertEquals('V', block[2]);
        assertEquals("MYDISK     ", new String(block, 3, 11));
        assertEquals(0x42, block[15]);
        assertEquals("1200", new String(block, 16, 4));
        assertArrayEquals(new byte[] {0x46, 1}, Arrays.copyOfRange(block, 20, 22));
        assertArrayEquals(new byte[] {0x4f, 0x13}, Arrays.copyOfRange(block, 26, 28));
        assertEquals(0x52, block[34]);
        assertEquals("BOARD", new String(block, 35, 5));
    }
}
