/*
 * Starts the program in this JVM with no arguments, finds its visible MainFrame, and drives the
 * window's buttons and combo box, checking labels, visibility and the probes file the program
 * updates. Every touch of a Swing component goes through onEdt, and every wait through waitUntil,
 * which polls on the event thread, because opening and upgrading finish in background workers.
 * Each test selects its own probes copy through the probes.file system property before the window
 * starts. The closing test runs the window in a child JVM, because the close handler ends the
 * process.
 */
package com.st.stlinkupgrade.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.StlinkDeviceAccess;
import com.st.stlinkupgrade.Probes;
import com.st.stlinkupgrade.app.StlinkUpgrader;
import com.st.stlinkupgrade.core.DeviceStatus;
import com.st.stlinkupgrade.core.FirmwareUpgrader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window's jobs, started through start() with no arguments, on the default probes. */
class MainWindowTest {
    /**
     * A fresh directory per test keeps each probes copy apart.
     */
    @TempDir
    Path dir;
    private Probes probes;
    /**
     * Stays null in tests that never call start, which closeWindow checks before disposing.
     */
    private MainFrame frame;

    @BeforeEach
    void copyProbes() throws IOException {
        probes = new Probes(dir);
    }

    @AfterEach
    void closeWindow() throws Exception {
        if (frame != null) {
            onEdt(frame::dispose);
        }
    }

    /**
     * Runs call on the event thread, blocks until it ends and returns its result; an exception
     * from call comes back wrapped by task.get().
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void onEdt(Runnable run) throws Exception {
        SwingUtilities.invokeAndWait(run);
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 seconds, then asserts once more so a condition
     * still false fails with timed out.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !onEdt(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(onEdt(condition), "timed out");
    }

    /** Starts the program with no arguments and returns its window once it shows. */
    static MainFrame startWindow() throws Exception {
        // The window may not yet be visible when start returns, so the frame is found by polling.
        new StlinkUpgrader().start(new String[0]);
        // A one-element array lets the lambda hand back the frame it found.
        MainFrame[] shown = new MainFrame[1];
        waitUntil(() -> {
            // Disposed frames are not visible, so windows closed after earlier tests are passed
            // over.
            shown[0] = (MainFrame) Arrays.stream(Frame.getFrames())
                    .filter(f -> f instanceof MainFrame && f.isVisible()).findFirst().orElse(null);
            return shown[0] != null;
        });
        return shown[0];
    }

    /** Selects the probe at index and opens it in update mode. */
    static void open(MainFrame frame, int index) throws Exception {
        // Selecting and clicking in one event-thread task makes the click act on the new
        // selection.
        onEdt(() -> {
            frame.deviceComboBox.setSelectedIndex(index);
            frame.openButton.doClick();
        });
        // DeviceOpenTask.done() hides the open progress bar, so waiting for it to hide waits for
        // the open to finish.
        waitUntil(() -> !frame.openProgressBar.isVisible());
    }

    private void start() throws Exception {
        // Set before starting so the program reads this test's copy of the probes file.
        System.setProperty("probes.file", probes.file().toString());
        frame = startWindow();
    }

    private void upgrade() throws Exception {
        onEdt(() -> frame.upgradeButton.doClick());
        // The upgrade runs in the background, so the status label reaching the success text marks
        // its end.
        waitUntil(() -> frame.statusLabel.getText().equals("Upgrade successful."));
    }

    /**
     * Searches the component tree depth first for a JLabel with exactly this text.
     */
    private static boolean showsLabel(Container container, String text) {
        for (Component component : container.getComponents()) {
            if ((component instanceof JLabel && text.equals(((JLabel) component).getText()))
                    || (component instanceof Container && showsLabel((Container) component, text))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void deviceListShowsTheProbesByName() throws Exception {
        // Marking V3MSC01 in use gives its entry the (in use) suffix; the other names carry none.
        probes.set("V3MSC01.inUse", "true");
        start();
        assertEquals("[ST-LINK/V2, ST-LINK/V2-1, STLINK-V3, STLINK-V3 (in use), ST-LINK/V2]", onEdt(() -> {
            String[] names = new String[frame.deviceComboBox.getItemCount()];
            Arrays.setAll(names, i -> frame.deviceComboBox.getItemAt(i).toString());
            return Arrays.toString(names);
        }));
        // Index 2 is V3BRIDGE01, whose serial then shows as a label somewhere in the window.
        assertTrue(onEdt(() -> {
            frame.deviceComboBox.setSelectedIndex(2);
            return showsLabel(frame, "V3BRIDGE01");
        }));
    }

    /**
     * Index 3 is V3MSC01; after the probes list shrinks to three, refresh rebuilds the combo box
     * and reselects the same probe by its label.
     */
    @Test
    void refreshFollowsTheProbesFileAndKeepsTheSelection() throws Exception {
        start();
        onEdt(() -> frame.deviceComboBox.setSelectedIndex(3));
        probes.set("probes", "V2JTAG01 V3MSC01 BLANK01");
        onEdt(() -> frame.refreshButton.doClick());
        assertEquals(3, (int) onEdt(frame.deviceComboBox::getItemCount));
        assertEquals("V3MSC01", onEdt(() -> ((FirmwareUpgrader) frame.deviceComboBox.getSelectedItem()).getLabel()));
    }

    /**
     * Probe 0, V2JTAG01, opens at V2J21S0 with target V2J37S0, and shows neither the change-type
     * box nor the MCO radios. The probe at index 4 has a type the program cannot upgrade, so the
     * status says so and the button stays disabled.
     */
    @Test
    void openShowsTheCurrentAndTargetFirmware() throws Exception {
        start();
        open(frame, 0);
        assertTrue(onEdt(frame.upgradeButton::isEnabled));
        assertEquals("V2J21S0", onEdt(frame.firmwareVersionLabel::getText));
        assertEquals("STM32 Debugger", onEdt(frame.typeLabel::getText));
        assertEquals("V2J37S0", onEdt(frame.targetFirmwareLabel::getText));
        assertFalse(onEdt(frame.changeTypeCheckBox::isVisible));
        assertFalse(onEdt(frame.defaultMcoRadio::isVisible));

        open(frame, 4);
        assertEquals("Unknown firmware type. Don't know how to upgrade.", onEdt(frame.statusLabel::getText));
        assertFalse(onEdt(frame.upgradeButton::isEnabled));
    }

    @Test
    void upgradeProgramsAndShowsTheNewVersion() throws Exception {
        start();
        open(frame, 0);
        upgrade();
        assertEquals("V2J37S0", onEdt(frame.firmwareVersionLabel::getText));
        // The bar ends full: its value equals a maximum above zero.
        assertTrue(onEdt(() -> frame.upgradeProgressBar.getMaximum() > 0
                && frame.upgradeProgressBar.getValue() == frame.upgradeProgressBar.getMaximum()));
        assertEquals("2.37.0.0.0.0", probes.get("V2JTAG01", "version"));
        assertEquals("application", probes.get("V2JTAG01", "mode"));
    }

    /**
     * Builds a second access and FirmwareUpgrader on the running program's device manager,
     * bypassing the window, and records the size of each write to the image address 0x08004000;
     * exactly one such write is expected.
     */
    @Test
    void upgradeWritesOnlyTheBytesOfTheImage() throws Exception {
        // The started program takes the messages and progress of a probe driven directly here.
        start();
        List<Integer> imageWrites = new ArrayList<>();
        StlinkDeviceAccess access = new StlinkDeviceAccess(frame.deviceManager) {
            @Override
            public void writeMemory(int handle, long address, byte[] data, int size, boolean encrypted)
                    throws STLinkException {
                if (address == 0x08004000L) {
                    imageWrites.add(size);
                }
                super.writeMemory(handle, address, data, size, encrypted);
            }
        };
        access.countDevices(0);
        FirmwareUpgrader probe = new FirmwareUpgrader(frame.deviceManager, access, new DeviceStatus());
        probe.connect("V2JTAG01", false, 0, false, false);
        probe.performUpgrade();
        // f2_1.bin holds 170 bytes, padded to a multiple of 4
        assertEquals(List.of(172), imageWrites);
    }

    /**
     * Probe 1, V21MSC01, shows the change-type box with its radios hidden until the box is ticked;
     * choosing no mass storage relabels the target, and the upgrade stores that mode.
     */
    @Test
    void changeTypeWritesTheChosenMassStorageMode() throws Exception {
        start();
        open(frame, 1);
        assertTrue(onEdt(frame.changeTypeCheckBox::isVisible));
        assertFalse(onEdt(frame.noMassStorageRadio::isVisible));
        onEdt(() -> frame.changeTypeCheckBox.doClick());
        assertTrue(onEdt(frame.noMassStorageRadio::isVisible));
        onEdt(() -> frame.noMassStorageRadio.doClick());
        assertEquals("STM32 Debug+VCP", onEdt(frame.targetTypeLabel::getText));
        upgrade();
        // 'D' 'V' at offsets 22 and 23: mass storage off
        assertEquals("4456", probes.get("V21MSC01", "parameters").substring(44, 48));
    }

    /**
     * With the locked option record in its block, the same probe can still be upgraded, but the
     * change-type box stays hidden.
     */
    @Test
    void changeTypeNeedsASecuredProbe() throws Exception {
        probes.set("V21MSC01.parameters", "ff".repeat(22) + "4457");
        start();
        open(frame, 1);
        assertTrue(onEdt(frame.upgradeButton::isEnabled));
        assertFalse(onEdt(frame.changeTypeCheckBox::isVisible));
    }

    /**
     * Probe 3, V3MSC01, opens with the default MCO radio chosen and visible; picking HSE changes
     * the MCO record the upgrade writes.
     */
    @Test
    void mcoChoiceIsWrittenOnUpgrade() throws Exception {
        start();
        open(frame, 3);
        assertTrue(onEdt(() -> frame.defaultMcoRadio.isVisible() && frame.defaultMcoRadio.isSelected()));
        onEdt(() -> frame.hseMcoRadio.doClick());
        upgrade();
        // 'O' with HSE/3 at offsets 26 and 27
        assertEquals("4f22", probes.get("V3MSC01", "parameters").substring(52, 56));
    }

    /**
     * Bytes 0x4F 0x13 at 26 and 27 match none of the three radios, so none is selected while the
     * radios still show.
     */
    @Test
    void mcoBytesOfNoKnownSettingShowOther() throws Exception {
        probes.set("V3MSC01.parameters", "ff".repeat(26) + "4f13");
        start();
        open(frame, 3);
        assertFalse(onEdt(() -> frame.defaultMcoRadio.isSelected() || frame.hseMcoRadio.isSelected()
                || frame.offMcoRadio.isSelected()));
        assertTrue(onEdt(frame.defaultMcoRadio::isVisible));
    }

    /**
     * The close handler disconnects each device and calls System.exit, which would end this test
     * JVM, hence the child process. The printed closing shows the probe was in DFU mode before the
     * close; application mode afterwards shows the close took it out.
     */
    @Test
    void closingTheWindowEndsTheProgramAndLeavesUpgradeMode() throws Exception {
        String output = probes.run(CloseAfterOpen.class);
        assertTrue(output.contains("closing"), output);
        assertEquals("application", probes.get("V2JTAG01", "mode"));
    }

    /**
     * formatVersion picks fields per firmware type: type 9 gives V3J7M3B5S1, type 8 shows the jtag
     * number after M as V3M7S1, and type 6 the swv number after A. A null version gives Unknown
     * and an unset one reads as zeros.
     */
    @Test
    void versionsAndTypesAreFormattedPerFirmwareType() {
        FirmwareVersion version = new FirmwareVersion();
        version.stlinkVersion = 3;
        version.jtagVersion = 7;
        version.swvVersion = 1;
        version.mscVersion = 3;
        version.bridgeVersion = 5;
        assertEquals("Unknown", MainFrame.formatVersion(9, null));
        assertEquals("V0J0S0", MainFrame.formatVersion(1, version));
        assertEquals("V3J7M3", MainFrame.formatVersion(7, version));
        assertEquals("V3M7S1", MainFrame.formatVersion(8, version));
        assertEquals("V3J7M3B5S1", MainFrame.formatVersion(9, version));
        assertEquals("V3J7A1", MainFrame.formatVersion(6, version));
        assertEquals("V3J7M1", MainFrame.formatVersion(5, version));
        assertEquals("V3J7S1", MainFrame.formatVersion(2, version));

        // The second argument picks a label variant: for type 5, 3 includes mass storage and 4
        // leaves it out; type 0 gives a single space and type 10 gives Unknown.
        assertEquals(" ", MainFrame.formatDeviceType(0, 0));
        assertEquals("STM32 Debug+VCP", MainFrame.formatDeviceType(5, 4));
        assertEquals("STM32 Debug+Mass storage+VCP", MainFrame.formatDeviceType(5, 3));
        assertEquals("STM8/STM32 Debug+2VCP+Bridge", MainFrame.formatDeviceType(9, 2));
        assertEquals("STM8/STM32 Debug+Mass storage+VCP+Bridge", MainFrame.formatDeviceType(9, 1));
        assertEquals("Unknown", MainFrame.formatDeviceType(10, 0));
    }

    /** Run in a child JVM: opens the first probe in update mode, then closes the window. */
    static final class CloseAfterOpen {
        /**
         * Opens probe 0, prints closing only if the probes file shows it in DFU mode, then posts a
         * window-closing event whose handler ends this JVM.
         */
        public static void main(String[] args) throws Exception {
            MainFrame frame = startWindow();
            open(frame, 0);
            Properties probes = new Properties();
            // Reads the file named by the probes.file property that Probes.run passes to the child
            // JVM.
            try (Reader in = new FileReader(System.getProperty("probes.file"))) {
                probes.load(in);
            }
            if ("dfu".equals(probes.getProperty("V2JTAG01.mode"))) {
                System.out.println("closing");
            }
            onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        }
    }
}
