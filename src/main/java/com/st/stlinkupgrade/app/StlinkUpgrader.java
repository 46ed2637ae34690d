package com.st.stlinkupgrade.app;

import com.st.stlinkinterface.StlinkDeviceAccess;
import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.StlinkInterface;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.core.DeviceStatus;
import com.st.stlinkupgrade.core.FirmwareUpgrader;
import com.st.stlinkupgrade.gui.MainFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Main class of STLinkUpgrade
 * 
 */
public class StlinkUpgrader implements StlinkInterface {

    /**
     * List of many possible ST-LINK devices connected. The list may be empty or
     * contain at least one object
     */
    private List<FirmwareUpgrader> devices = new ArrayList<>();
    /**
     * Number of devices found in a given computer at execution time
     */
    private long deviceCount = 0;
    /**
     * Object daved with settings for upgrade process
     */
    private DeviceStatus settings;
    /**
     * Interface class to STLink Devices
     */
    private StlinkDeviceAccess stlink;
    /**
     * Object to build and read command line parameters
     */
    private CommandOptions options;
    /**
     * Main screen object
     */
    protected MainFrame window;
    /**
     * Most included value for displaying installation progress
     */
    private int progressMax;
    /**
     * Current value for displaying installation progress
     */
    private int progress;

    public static void main(final String[] args) {
        new StlinkUpgrader().start(args);
    }

    /**
     * Main method of STLinkUpgrade. <br>
     * Makes call to start the program logics
     *
     * @param args Command arguments captured at \c main execution
     */
    public final void start(final String[] args) {
        // 0 success, 20 parameter or internal error, 52 no device or scan failure; other codes
        // come from STLinkException.
        long initResult = 0;

        // Must exist before StlinkDeviceAccess gets this object, because log3() reads
        // options.hasOptions().
        options = new CommandOptions();
        options.parse(args);

        stlink = new StlinkDeviceAccess(this);
        if (!stlink.init()) {
            System.exit(0);
        }

        settings = new DeviceStatus();

        scanDevices();

        // countDevices returns -1 on failure; the command is then not run.
        if (deviceCount == -1) {
            initResult = 52;
        }

        if (options.hasOptions()) {
            if (initResult == 0) {
                initResult = options.run(this, settings);
            }

            // Prints fixed version numbers in Properties format to stdout and skips all device
            // work.
            if (options.isDisplayLastJtagVer()) {
                Properties versions = new Properties();
                versions.setProperty("FIRMWARE_JTAG_STLINK_V1_LAST_VERSION", Integer.toString(13));
                versions.setProperty("FIRMWARE_JTAG_STLINK_V2_LAST_VERSION", Integer.toString(37));
                versions.setProperty("FIRMWARE_JTAG_STLINK_V3_LAST_VERSION", Integer.toString(7));
                try {
                    versions.store(System.out, "Versions");
                }
                catch (IOException e) {
                    log3("Failure displaying versions: " + e.getMessage());
                }
            }
            else {
                FirmwareUpgrader devicePtr = null;

                if (initResult == 0) {
                    if ((deviceCount != 0) && (devices.size() > 0)) {

                        // Without -sn the first scanned device is used.
                        if (options.serialNumber == null) {
                            devicePtr = devices.get(0);
                            if (deviceCount > 1) {
                                log3("Caution: " + deviceCount + " detected. The upgrade will apply to the first one in the list.");
                            }
                        }
                        else {
                            for (int i = 0; i < devices.size(); i++) {
                                // No break, so if several labels match, the last one wins.
                                if (options.serialNumber.equals(devices.get(i).getLabel())) {
                                    devicePtr = devices.get(i);
                                }
                            }

                            if (devicePtr == null) {
                                log3("No ST-Link found with serial num = " + options.serialNumber + ". Check the parameter.");
                                stlink.close();
                                System.exit(52);
                            }
                        }

                        initResult = configureDevice(devicePtr);

                        // 53 is treated like success for showing the detected version, but
                        // programming below needs 0.
                        if (((initResult == 0) || (initResult == 53)) && (devicePtr != null)) {
                            log3("Firmware version detected: " + MainFrame.formatVersion(devicePtr.getFirmwareType(),
                                    devicePtr.getDeviceInfo()));
                        }
                    }
                    else {
                        log3("No ST-Link detected");
                        initResult = 52;
                    }
                }

                if ((initResult == 0) && (devicePtr != null)) {
                    // A check-only option skips programming unless -force_prog is also given.
                    if ((!options.isCheckVer() && !options.isCheckDfuVer()) || options.isForceProg()) {
                        initResult = programFirmware(devicePtr);

                        if (initResult == 0) {
                            if (!options.hasOptions()) {
                                window.updateProgress(progressMax);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                    Logger.getLogger(StlinkUpgrader.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                window.updateProgress(-1);
                            } else {
                                log3("Upgrade is successful.");
                            }
                        }

                        // The reset is attempted whether or not programming succeeded, and its
                        // error, if any, replaces initResult.
                        long resetResult = exitUpgradeMode(devicePtr);
                        if (resetResult != 0) {
                            log3("Failure exiting upgrade mode" + " (Error " + resetResult + ").");
                            initResult = resetResult;
                        }
                    }
                }
                if (devicePtr != null) devicePtr.disconnect();
            }

            stlink.close();
            System.exit((int) initResult);
        } else {

            window = new MainFrame();
            // The window is created on this thread and then shown on the Swing event thread.
            SwingUtilities.invokeLater(new GuiLauncher(this));
        }
    }

    @Override
    public final void log3(final String message) {
        // Command line mode writes to stdout. In GUI mode, before the window exists, the message
        // also goes to a modal dialog; after that it goes to the status bar.
        if (options.hasOptions()) {
            System.out.println(message);
        } else {
            if (window == null) {
                System.out.println(message);
                JOptionPane.showMessageDialog(null, message);
            } else {
                window.showStatus(message);
            }
        }
    }

    /**
     * Has no effect in command line mode, where incrementProgress prints one dot per step.
     */
    public final void setProgressMax(final int maxValue) {
        if (!options.hasOptions()) {
            progressMax = maxValue;
            progress = 0;
            window.startProgress(maxValue);
            window.updateProgress(progress);
        }
    }

    public final void incrementProgress() {
        if (options.hasOptions()) {
            System.out.print('.');
        } else {
            progress++;
            // Clamped so extra increments never move the bar past its maximum.
            if (progress > progressMax) {
                progress = progressMax;
            }
            window.updateProgress(progress);
        }
    }

    /**
     * This methode performs USB disconnection and connects the device again with the
     * command line settings.
     * @param newDevice The device to reconnect
     * @return \c 0 on success, otherwise the error code
     */
    public final long configureDevice(final FirmwareUpgrader newDevice) {
        long result = 0;
        try {
            if (newDevice == null) {
                log3("Internal error when conected device (null object)");
                result = 20;
            } else {
                // Disconnects first so the device is reopened with the command-line firmware type
                // and flags. A STLinkException turns into its error code.
                newDevice.disconnect();
                newDevice.connect(newDevice.getLabel(), options.hasOptions(), options.getFirmwareType(),
                        options.isForceProg(), options.isCheckDfuVer());
            }
        } catch (STLinkException ex) {
            result = ex.getErrorCode();
        }

        return result;
    }

    /**
     * Detection resulting number of devices
     * @return The number of devices found at the last scan
     */
    public final long getDeviceCount() {
        return deviceCount;
    }

    /**
     * Asks a Firmware upgrader object in the list identified by index
     * @param index Requested entry in _devices vector_
     * @return The FirmwareUpgrader object
     */
    public final FirmwareUpgrader getDevice(final int index) {
        return devices.get(index);
    }

    public final long programFirmware(final FirmwareUpgrader ptr) {
        long result = 20;

        if (ptr != null) {
            try {
                ptr.performUpgrade();
                result = 0;
            } catch (STLinkException ex) {
                result = ex.getErrorCode();
            }
        } else {
            log3("Internal error: null pointer device in ProgramFirmware");
        }
        return result;
    }

    public final long selectDevice(final int index, final int labelNb) {
        long result = 20;
        boolean internalError = true;

        // Only the upper bound is checked here.
        if (devices.size() > index) {
            FirmwareUpgrader ptr = devices.get(index);

            if (ptr != null) {
                ptr.selectTargetFirmware(0);
                internalError = false;

                result = ptr.requestFirmwareType(0);
            }
        }
        // Logged only when no device exists at the index; a 20 returned by requestFirmwareType is
        // not logged.
        if (internalError && (result == 20)) {
            log3("Internal error: Bad device selection index (" + index + ")");
        }

        return result;
    }


    /**
     * Resets the device to leave upgrade mode and, in command line mode, shows the version read.
     * 
     * @param ptr The unique object considered
     * @return \c 0 on success, otherwise the error code
     */
    public final long exitUpgradeMode(final FirmwareUpgrader ptr) {
        long res = 20;

        if (ptr != null) {
            try {
                ptr.resetDevice(true);
                res = 0;
            } catch (STLinkException ex) {
                res = ex.getErrorCode();
            }

            if (res == 0) {
                if (options.hasOptions()) {
                    FirmwareVersion versionInfo = ptr.getDeviceInfo();

                    if (versionInfo != null) {
                        // ST-LINK V1/V2 use a dotted triple, for example 2, 30, 5 gives "2.30.5".
                        // Later versions list every component with its letter prefix.
                        if (versionInfo.stlinkVersion <= 2) {
                            log3("Version read: " + versionInfo.stlinkVersion + "." + versionInfo.jtagVersion + "." + versionInfo.swvVersion);
                        } else {
                            log3("Version read: V" + versionInfo.stlinkVersion + ".J" + versionInfo.jtagVersion + ".M" + versionInfo.mscVersion + ".B" + versionInfo.bridgeVersion + ".S" + versionInfo.swvVersion + ".P" + versionInfo.auxVersion);
                        }
                    } else {
                        log3("Error retrieving version after upgrade");
                    }
                }
            }
        }

        return res;
    }

    public final void scanDevices() {
        List<FirmwareUpgrader> usb = new ArrayList<>();

        // A result of -1 runs no iterations, so devices ends up empty.
        deviceCount = stlink.countDevices(0);

        FirmwareUpgrader newDevice;
        int deviceRank = 0;
        String deviceName;
        // Size of the previous list; only those entries are searched for already known devices.
        int size = devices.size();
        STLinkDevInfo info;

        for (int i = 0; i < deviceCount; i++) {
            boolean found = false;
            info = new STLinkDevInfo();

            long result = stlink.getDeviceInfo(0, i, info);
            // Entries whose info cannot be read (result other than 1) are left out of the new
            // list.
            if (result == 1) {
                // Keep already known devices, only refreshing their in-use state
                for (int j = 0; j < size; j++) {
                    // Matched by unique enumeration ID, so existing FirmwareUpgrader objects and
                    // their state survive a rescan.
                    if (info.m_enumUniqueID.equals(devices.get(j).getLabel())) {
                        usb.add(devices.get(j));
                        devices.get(j).setInUse(info.m_deviceUsed);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    newDevice = new FirmwareUpgrader(this, stlink, settings);

                    newDevice.setLabel(info.m_enumUniqueID);
                    // BOARD_V1 and BOARD_V3 name V1 and V3 boards. V2 and V2-1 are told apart by
                    // product ID, and anything else is labelled too recent.
                    deviceRank = FirmwareUpgrader.classifyBoard(info.m_productId);

                    if (deviceRank == FirmwareUpgrader.BOARD_V1) {
                        deviceName = "ST-LINK";
                    } else if (info.m_productId == 0x3748) {
                        deviceName = "ST-LINK/V2";
                    } else if ((info.m_productId == 0x374A) || (info.m_productId == 0x374B) || (info.m_productId == 0x3752)) {
                        deviceName = "ST-LINK/V2-1";
                    } else if (deviceRank == FirmwareUpgrader.BOARD_V3) {
                        deviceName = "STLINK-V3";
                    } else {
                        deviceName = "STLINK (too recent)";
                    }

                    newDevice.setInUse(info.m_deviceUsed);
                    newDevice.setDeviceName(deviceName);
                    usb.add(newDevice);
                }
            }
        }
        // Devices no longer enumerated are dropped here.
        devices = usb;
    }
}
