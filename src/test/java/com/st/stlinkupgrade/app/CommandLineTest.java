/*
 * Runs StlinkUpgrader's main in a separate JVM against a fresh copy of the default probes file for
 * each test, then checks both the printed output and the probe state the run wrote back into that
 * file. Every run in a test reads and rewrites the same copy, so steps build on each other: a
 * later run sees the version, mode, type and parameters an earlier one stored. Parameter blocks
 * read back as hex strings, two characters per byte, so byte n of the block starts at character
 * 2n.
 */
package com.st.stlinkupgrade.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stlinkupgrade.Probes;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line jobs, run through main in a child JVM on the default probes. */
class CommandLineTest {
    /**
     * JUnit makes a new empty directory for each test, so every test starts from an unmodified
     * probes copy.
     */
    @TempDir
    Path dir;
    private Probes probes;

    @BeforeEach
    void copyProbes() throws IOException {
        probes = new Probes(dir);
    }

    private String run(String... args) throws Exception {
        return probes.run(StlinkUpgrader.class, args);
    }

    /**
     * Checks containment rather than equality because the output holds other lines too; the whole
     * output becomes the failure message.
     */
    private static void assertShows(String expected, String output) {
        assertTrue(output.contains(expected), output);
    }

    @Test
    void displayLastJtagVerPrintsTheLastVersions() throws Exception {
        String output = run("-displayLastJtagVer");
        assertShows("FIRMWARE_JTAG_STLINK_V1_LAST_VERSION=13", output);
        assertShows("FIRMWARE_JTAG_STLINK_V2_LAST_VERSION=37", output);
        assertShows("FIRMWARE_JTAG_STLINK_V3_LAST_VERSION=7", output);
    }

    /**
     * With no -sn and five probes in the file, the run warns about the count and reports the first
     * probe, V2JTAG01; its mode and version in the file stay as they were, showing nothing was
     * written.
     */
    @Test
    void checkVerShowsTheVersionAndProgramsNothing() throws Exception {
        String output = run("-checkVer");
        assertShows("Caution: 5 detected.", output);
        assertShows("Firmware version detected: V2J21S0", output);
        assertFalse(output.contains("Upgrade is successful."), output);
        assertEquals("application", probes.get("V2JTAG01", "mode"));
        assertEquals("2.21.0.0.0.0", probes.get("V2JTAG01", "version"));
    }

    @Test
    void checkDfuVerAlsoShowsTheLoader() throws Exception {
        String output = run("-sn", "V3BRIDGE01", "-checkDfuVer");
        assertShows("DFU v3, (v3.1 flags:0)", output);
        assertShows("Firmware version detected: V3J6M2B4S1", output);
    }

    /**
     * The first run takes V2JTAG01 from 2.21 to 2.37 and exits 0; the second finds 2.37 already
     * current, exits 53 and programs nothing; only adding -force_prog makes the third run program
     * again.
     */
    @Test
    void jtagUpgradesAnOlderV2OnceUnlessForced() throws Exception {
        String output = run("-sn", "V2JTAG01", "-jtag");
        assertShows("....Upgrade is successful.", output);
        assertShows("Version read: 2.37.0", output);
        assertEquals("2.37.0.0.0.0", probes.get("V2JTAG01", "version"));
        assertEquals(0, probes.exitCode());

        output = run("-sn", "V2JTAG01", "-jtag");
        assertShows("Detected firmware is up to date; use -force_prog to enforce reprogramming.", output);
        assertEquals(53, probes.exitCode());
        assertFalse(output.contains("Upgrade is successful."), output);

        assertShows("Upgrade is successful.", run("-sn", "V2JTAG01", "-jtag", "-force_prog"));
    }

    /**
     * The serial is given in lower case and still reaches V21MSC01, whose type letter afterwards
     * is B.
     */
    @Test
    void msvcpWritesVolumeAndCurrentIntoTheParameterBlock() throws Exception {
        String output = run("-sn", "v21msc01", "-msvcp", "-volume", "MYDISK", "-usb_max_current", "300");
        assertShows("Version read: 2.37.27", output);
        // 'P' with half the current, then 'V' with the volume padded to 11 characters
        assertTrue(probes.get("V21MSC01", "parameters").startsWith("5096" + "56" + "4d594449534b" + "2020202020"));
        assertEquals("B", probes.get("V21MSC01", "type"));
    }

    /**
     * A blank probe stays in DFU mode under -checkVer; only a run that names a firmware type
     * programs it, which leaves the matching type letter and application mode.
     */
    @Test
    void blankProbeIsProgrammedOnlyWithAType() throws Exception {
        assertShows("ST-Link is blank. You must choose which firmware to program.", run("-sn", "BLANK01", "-checkVer"));
        assertEquals("dfu", probes.get("BLANK01", "mode"));

        assertShows("Version read: 2.0.7", run("-sn", "BLANK01", "-swim"));
        assertEquals("S", probes.get("BLANK01", "type"));
        assertEquals("application", probes.get("BLANK01", "mode"));

        // Blank again: mass storage firmware marks the options hidden with the filler volume record
        probes.set("BLANK01.type", "");
        probes.set("BLANK01.mode", "dfu");
        assertShows("Version read: 2.37.27", run("-sn", "BLANK01", "-msvcp"));
        // Characters 4 to 27 are bytes 2 to 13 of the block: the 12-byte volume record that
        // follows the two bytes of the current record.
        assertEquals("56" + "554e444546494e45442020", probes.get("BLANK01", "parameters").substring(4, 28));
    }

    /**
     * The stored fields 3.7.1.3.5.0 print as V3.J7.M3.B5.S1.P0, so the file holds them in another
     * order than the message shows them: the 1 printed after S comes third and the 3 printed after
     * M fourth.
     */
    @Test
    void v3IsReprogrammedWhenForced() throws Exception {
        assertShows("Version read: V3.J7.M3.B5.S1.P0", run("-sn", "V3BRIDGE01", "-d8_d32_msc_br", "-force_prog"));
        assertEquals("3.7.1.3.5.0", probes.get("V3BRIDGE01", "version"));
    }

    /**
     * Conflicting types exit 20, an unknown serial and a non-numeric number each give their own
     * text, and emptying the probes list leaves nothing to find, so the run exits 52.
     */
    @Test
    void mistakesGiveTheirMessages() throws Exception {
        assertShows("Parameter error: must choose between jtag, swim", run("-jtag", "-swim"));
        assertEquals(20, probes.exitCode());
        assertShows("No ST-Link found with serial num = NOSUCH. Check the parameter.", run("-sn", "NOSUCH"));
        assertShows("A wrong string was given as number: abc", run("-usb_max_current", "abc"));
        probes.set("probes", "");
        assertShows("No ST-Link detected", run("-checkVer"));
        assertEquals(52, probes.exitCode());
    }

    /**
     * A type J probe refuses a -swim upgrade and keeps its type. The second half stores the option
     * record at bytes 22 and 23 after 22 bytes of 0xff; the same upgrade is refused until -dynOpt
     * names that same option.
     */
    @Test
    void connectRefusesAnotherTypeOrADynamicOptionLockedOff() throws Exception {
        assertShows("The specified firmware type does not match the detected one: can not update.",
                run("-sn", "V2JTAG01", "-swim"));
        assertEquals("J", probes.get("V2JTAG01", "type"));

        // 'D' 'W' in the parameter block: programmed with mscAlwaysOff
        probes.set("V21MSC01.parameters", "ff".repeat(22) + "4457");
        assertShows("Cannot change dynamic option ST-Link that is already programmed with mscAllwaysOff option.",
                run("-sn", "V21MSC01", "-msvcp"));
        assertShows("Upgrade is successful.", run("-sn", "V21MSC01", "-msvcp", "-dynOpt", "mscAlwaysOff"));
    }

    /**
     * Hex characters 44 to 47 are bytes 22 and 23 of the block.
     */
    @Test
    void theOptionAreaCarriesTheChosenMscMode() throws Exception {
        run("-sn", "V21MSC01", "-msvcp", "-dynOpt", "mscOffOpt");
        // 'D' 'V' at offsets 22 and 23
        assertEquals("4456", probes.get("V21MSC01", "parameters").substring(44, 48));
    }
}
