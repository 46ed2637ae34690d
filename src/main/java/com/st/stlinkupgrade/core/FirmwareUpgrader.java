/*
 * Connects to one USB probe found through a DeviceEnumerator, switches it into its loader, works
 * out which firmware type it carries and which versions it should get, then writes a bundled image
 * and an option block into its flash. connect must run first: it opens the DfuDevice and fills
 * flashSize, bootloaderOffset, firmwareType, alternateLayout, legacyFlag, protectionMode,
 * optionByte, deviceInfo and targetInfo, setting ready only when every check passes.
 * performUpgrade then reads those fields, streams the image through writeStream and writeChunk,
 * and reports progress and messages to the StlinkUpgrader listener. disconnect and resetDevice
 * leave loader mode and close the link.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.DeviceEnumerator;
import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkinterface.MessageLogger;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.app.StlinkUpgrader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Implements MessageLogger by forwarding each message to the listener's log3, so every text this
 * class reports reaches the listener.
 */
public final class FirmwareUpgrader implements MessageLogger {

    /**
     * Link to the device, created once in the constructor from the enumerator and never replaced;
     * every flash, mode and version call below goes through it.
     */
    private DfuDevice stLink;
    private String label = "";
    /**
     * Set only at the very end of a fully successful connect; cleared at the start of connect and
     * by resetDevice.
     */
    private boolean ready;
    /**
     * True while performUpgrade is writing flash, readable through isUpgrading.
     */
    private boolean upgrading;
    private FirmwareVersion deviceInfo;
    private FirmwareVersion targetInfo;
    private DeviceEnumerator device;
    private StlinkUpgrader listener;
    /**
     * Firmware type detected by connect from the firmware id byte: 1 means blank, 0 means no id
     * matched, and 2 to 9 select the image and the version numbers used by createFirmwareInfo and
     * performUpgrade.
     */
    private int firmwareType;
    private String deviceName = "ST-Link";
    private boolean inUse;
    /**
     * Option store read from the device in connect and again in performUpgrade; its stored
     * mass-storage mode and MCO values feed protectionMode and optionByte, and its build() output
     * goes into the option block.
     */
    private DeviceStatus options;
    /**
     * MCO byte written back through setMcoByte during performUpgrade; 0xff and 0xfe are kept
     * whole, any other value is split by getOptionHigh and getOptionLow.
     */
    private byte optionByte;
    /**
     * Set when the firmware id is one of the shifted letters C, D, L, O or U; performUpgrade then
     * adds 2 to the type code so the same letter is written back.
     */
    private boolean alternateLayout;
    /**
     * Set by connect for version 2 firmwares with jtag version 1 to 0x1b (type other than 8) and
     * for version 15 with jtag 0x3f; below DFU version 3 it makes performUpgrade write a second
     * copy of the option block.
     */
    private boolean legacyFlag;
    /**
     * Type chosen through requestFirmwareType and read only by performUpgrade; connect's parameter
     * of the same name shadows it and does not change it.
     */
    private int requestedType;
    /**
     * Holds NO_MODE or one of the MSC_ codes; taken from the stored mass-storage byte in connect,
     * settable through setProtectionMode, and turned back into a stored byte ('W', 'V', 'M' or
     * 0xff) in performUpgrade.
     */
    private int protectionMode;
    private boolean secured = false;
    private boolean needsReset = false;
    private int state = 0;

    /**
     * Flash size in KB as read from the device, forced to 128 when DFU version 2 reports loader
     * flag bit 0; it bounds the image size and, below DFU version 3, places the marker area in the
     * last 16 bytes of flash.
     */
    private int flashSize = 0;
    /**
     * Bytes reserved before the image: 20 << 10 = 20480 when DFU version 2 reports loader flag bit
     * 1, else 0; subtracted from the room available for the image.
     */
    private int bootloaderOffset = 0;

    public static final int BOARD_V1 = 1;
    static final int BOARD_V2 = 2;
    public static final int BOARD_V3 = 3;

    /**
     * Mass-storage protection codes; optionToCode maps the stored bytes 0xff, 'V', 'M' and 'W' to
     * MSC_ON, MSC_OFF, MSC_CUSTOM and MSC_ALWAYS_OFF.
     */
    static final int MSC_ON = 1;
    public static final int MSC_OFF = 2;
    public static final int MSC_CUSTOM = 3;
    static final int MSC_ALWAYS_OFF = 4;

    static final int NO_MODE = 0;

    // size of the blocks written to flash
    private static final int FLASH_CHUNK_SIZE = 3072;

    /**
     * Maps a USB product id to a board generation: 0x3744 gives BOARD_V1, the four listed ids give
     * BOARD_V3, and any other id falls back to BOARD_V2; for example 0x374e gives BOARD_V3 and
     * 0x3748 gives BOARD_V2.
     */
    static public int classifyBoard(short productId) {
        switch (productId) {
            case (short) 0x3744:
                return BOARD_V1;
            case (short) 0x374d:
            case (short) 0x374e:
            case (short) 0x374f:
            case (short) 0x3753:
                return BOARD_V3;
            default:
                return BOARD_V2;
        }
    }

    public FirmwareUpgrader(
            StlinkUpgrader listener,
            DeviceEnumerator device,
            DeviceStatus options) {
        // 0xfe is one of the two values getOptionHigh and getOptionLow return unchanged; connect
        // replaces it with the option store's MCO value.
        this.optionByte = (byte) 0xfe;
        this.alternateLayout = false;
        this.legacyFlag = false;
        this.listener = listener;
        this.device = device;
        this.stLink = new DfuDevice(this.device);
        this.firmwareType = 0;
        this.requestedType = 0;
        this.options = options;
        this.ready = false;
        this.upgrading = false;
        this.inUse = false;
        this.protectionMode = 0;
        this.secured = false;
        this.needsReset = false;
    }

    /**
     * Leaves loader mode only when connect switched the device into it (upgradeMode) and the
     * device still reports DFU mode, pausing 1 ms before resetDevice. Errors are logged with their
     * code in hex and never thrown, and close is attempted whether or not the reset step ran or
     * failed.
     */
    public final void disconnect() {
        if (this.stLink != null && this.stLink.isOpen()) {
            if (this.upgradeMode) {
                try {
                    this.stLink.readMode();
                    if (this.stLink.isInDfuMode()) {
                        try {
                            Thread.sleep(1L);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(StlinkUpgrader.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        this.resetDevice(true);
                    }
                } catch (STLinkException e) {
                    this.logMessage("Error when leaving upgrade mode: 0x" + Long.toHexString(e.getErrorCode()));
                }
            }
        }
        try {
            this.stLink.close();
        } catch (STLinkException e) {
            this.logMessage("Error during close: 0x" + Long.toHexString(e.getErrorCode()));
        }
    }

    @Override
    public final void logMessage(String message) {
        this.listener.log3(message);
    }

    /**
     * Returns null while the link is closed, so deviceInfo from an earlier connection is not
     * returned after disconnect.
     */
    public final FirmwareVersion getDeviceInfo() {
        if (this.stLink.isOpen()) {
            return this.deviceInfo;
        }
        return null;
    }

    public final FirmwareVersion getTargetInfo() {
        return this.targetInfo;
    }

    public final int getFirmwareType() {
        return this.firmwareType;
    }

    public final int getProtectionMode() {
        return this.protectionMode;
    }

    public final void setProtectionMode(int protectionMode) {
        this.protectionMode = protectionMode;
    }

    /**
     * True for the two codes that turn mass storage off, MSC_OFF and MSC_ALWAYS_OFF; MSC_ON,
     * MSC_CUSTOM and NO_MODE give false.
     */
    public static boolean isMassStorageProtection(int option) {
        return option == MSC_OFF || option == MSC_ALWAYS_OFF;
    }

    /**
     * Accepts only types 0, 1 and 3; 0 and 1 are the values createFirmwareInfo and performUpgrade
     * replace with the detected type.
     */
    public static boolean isUpgradableType(int type) {
        return type == 3 || type == 1 || type == 0;
    }

    public final boolean isSecured() {
        return this.secured;
    }

    public final boolean isNeedsReset() {
        return this.needsReset;
    }

    /**
     * Set only when goToUsbLoader succeeds in connect; disconnect uses it to decide whether to
     * reset the device out of loader mode.
     */
    private boolean upgradeMode = false;

    /**
     * Runs the whole detection sequence, logging a message and throwing STLinkException with a
     * numeric code on each failure: 20 for a null or unknown id, 50 when the device is not in DFU
     * mode, 52 for unsupported or mismatched hardware and firmware, 53 when already up to date
     * without forceProg, or open's own code. ready is cleared at entry and set only at the end, so
     * any throw, or the early return when the options can't be read, leaves it false. isTypeSet
     * and requestedType carry the caller's choice of type; doLog adds a loader version line.
     */
    @SneakyThrows
    public final void connect(String ST_LINK_V2_name, boolean isTypeSet, int requestedType, boolean forceProg, boolean doLog) throws STLinkException {
        STLinkDevInfo devInfo = new STLinkDevInfo();
        int devIdx; // Index of the ST-Link probe used

        this.ready = false;

        // A null id fails with the same code as an id that matches no enumerated device.
        if (ST_LINK_V2_name == null) {
            throw new STLinkException(20L);
        }

        // Scans the enumerator for the entry whose unique id equals the name; on a match devIdx
        // keeps that index and devInfo its details, otherwise devIdx ends at the device count.
        for (devIdx = 0; devIdx < this.device.getDeviceCount(); devIdx++) {
            if (this.device.getDeviceInfo(0, devIdx, devInfo) == 1L && devInfo.m_enumUniqueID.equals(ST_LINK_V2_name)) {
                break;
            }
        }

        if (devIdx >= this.device.getDeviceCount()) {
            this.logMessage("Can not find device on system with ID = " + ST_LINK_V2_name);
            throw new STLinkException(20L);
        }

        /* Open the chosen device */
        try {
            // Opens with the flag true first and, on any failure, retries once with false; only
            // the second failure is reported and rethrown.
            this.stLink.open(0, devIdx, true);
        } catch (STLinkException e) {
            /* retry with the flag cleared */
            try {
                this.stLink.open(0, devIdx, false);
            } catch (STLinkException error) {
                // 27 is reported as an unsupported board, with a board suffix added only for
                // product id 0x3744, and 28 as denied access; every other code is shown in hex
                // with this object's toString, which includes "(in use)" after setInUse(true).
                if (error.getErrorCode() == 27L) {
                    String URL = "";
                    if (devInfo.m_productId == 0x3744) {
                        URL = " (ST-Link/V1";
                        if (device.getPlatformName() != null) {
                            URL += " on " + device.getPlatformName();
                        }
                        URL += ")";
                    }
                    this.logMessage("ST-Link board not supported on the current platform" + URL);
                } else if (error.getErrorCode() == 28L) {
                    this.logMessage("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
                } else {
                    this.logMessage("Error connecting to device " + this.toString() + " (error 0x" + Long.toHexString(error.getErrorCode()) + "); check the USB connection and refresh the device list");
                }
                throw error;
            }
        }

        // The versions are read before the mode so the check below can decide whether the device
        // may be sent to its loader automatically.
        FirmwareVersion slInfo = this.stLink.getVersionInfo();
        this.stLink.readMode();

        // The automatic switch happens only outside DFU mode and when the reported version is
        // above 2, or exactly 2 with jtag version at least 0x12 or swv version at least 7; version
        // 2 with jtag 0x11 and swv 6 is not switched and must already be in DFU mode.
        if (!this.stLink.isInDfuMode() && (slInfo.stlinkVersion > 2 || slInfo.stlinkVersion == 2 && (slInfo.jtagVersion >= 0x12 || slInfo.swvVersion >= 7))) {
            /* automatically switch the ST-Link to its USB loader */
            try {
                this.stLink.goToUsbLoader();
                this.upgradeMode = true;
            } catch (STLinkException error) {
                // A failed switch is only logged here; the mode re-read below decides whether
                // connect can continue. Code 51 is ignored without a message.
                switch ((int) error.getErrorCode()) {
                    case 2:
                        this.logMessage("ST-Link DLL error. Check software installation.");
                        break;
                    case 4:
                        this.logMessage("No ST-Link found after GoToUsbLoader command. Wait for the end of USB enumeration then try again.");
                        break;
                    case 50:
                        this.logMessage("Error in GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
                        break;
                    case 33:
                        this.logMessage("Error after GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
                        break;
                    case 51:
                        break;
                    case 28:
                        this.logMessage("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
                        break;
                    case 29:
                        this.logMessage("Error during ST-Link devices enumeration. Check the USB connection and refresh the device list.");
                        break;
                    default:
                        this.logMessage("Unexpected error during opening (" + error.getErrorCode() + ").");
                        break;
                }
            }

            /* refresh the mode after the switch */
            this.stLink.readMode();
        }

        // Reaching this point outside DFU mode closes the link through disconnect before throwing
        // 50.
        if (!this.stLink.isInDfuMode()) {
            this.logMessage("ST-Link is not in the DFU mode. Please restart it.");
            this.disconnect();
            throw new STLinkException(50L);
        }
        // initDfu runs before the flash size, device id and loader queries below.
        this.stLink.initDfu();

        this.flashSize = this.stLink.getFlashSize();

        // Flash sizes are in KB: DFU versions up to 2 need at least 64 and version 3 or above
        // needs at least 512 plus device id 0x452; anything else throws 52 before any write.
        if ((this.stLink.getDfuVersion() <= 2 && this.flashSize < 64)
                || (this.stLink.getDfuVersion() >= 3 && this.flashSize < 512)) {
            this.logMessage("Unexpected flash size for ST-Link micro. Don't know how to upgrade.");
            throw new STLinkException(52L);
        } else if (this.stLink.getDfuVersion() >= 3 && this.stLink.getDeviceId() != 0x452) {
            this.logMessage("Unexpected device ID for ST-Link micro. Don't know how to upgrade.");
            throw new STLinkException(52L);
        }

        // Only DFU version 2 reads the loader flags here: bit 0 forces flashSize to 128 whatever
        // was reported, and bit 1 sets bootloaderOffset.
        if (this.stLink.getDfuVersion() == 2) {
            this.stLink.readLoaderInfo();
            if ((this.stLink.getLoaderFlags() & 0x01) == 0x01) {
                this.flashSize = 128;
            }
            if ((this.stLink.getLoaderFlags() & 0x02) == 0x02) {
                this.bootloaderOffset = 20 << 10;
            } else {
                this.bootloaderOffset = 0;
            }
        }

        if (doLog) {
            if (this.stLink.getDfuVersion() >= 2) {
                this.stLink.readLoaderInfo();
                this.logMessage("DFU v" + this.stLink.getDfuVersion() + ", (v"
                        + this.stLink.getLoaderMajorVersion() + "." + this.stLink.getLoaderMinorVersion()
                        + " flags:" + this.stLink.getLoaderFlags() + ")");
            } else {
                this.logMessage("DFU v" + this.stLink.getDfuVersion());
            }
        }

        // A failure here logs and returns without throwing, so the caller gets no exception while
        // ready stays false and firmwareType, deviceInfo and targetInfo are not updated.
        try {
            this.options.read(this.stLink);
        } catch (STLinkException error) {
            this.logMessage("Error getting previous values of parameters (USB max current, volume name).");
            return;
        }

        // The stored mass-storage byte gives the starting protectionMode; 'W', for example, gives
        // MSC_ALWAYS_OFF.
        this.protectionMode = FirmwareUpgrader.optionToCode(this.options.getStoredMscMode());
        this.secured = this.options.isOtherDevice();
        this.options.setHidden(false);

        this.alternateLayout = false;

        // The case labels fall through: each shifted letter (C, D, L, O, U) sets alternateLayout
        // and then takes the type of the letter two below it, so 'C' and 'A' both give type 6 but
        // only 'C' sets alternateLayout. An id of 0xff gives type 1; an id matching no case leaves
        // firmwareType as it was, which from the constructor is 0.
        switch ((byte) this.stLink.firmwareId) {
            case (byte) 0xff:
                this.firmwareType = 1;
                break;
            case 'C':
                this.alternateLayout = true;
            case 'A':
                this.firmwareType = 6;
                break;
            case 'D':
                this.alternateLayout = true;
            case 'B':
                this.firmwareType = 5;
                break;
            case 'E':
                this.firmwareType = 7;
                break;
            case 'F':
                this.firmwareType = 9;
                break;
            case 'G':
                this.firmwareType = 8;
                break;
            case 'L':
                this.alternateLayout = true;
            case 'J':
                this.firmwareType = 2;
                break;
            case 'O':
                this.alternateLayout = true;
            case 'M':
                this.firmwareType = 4;
                break;
            case 'U':
                this.alternateLayout = true;
            case 'S':
                this.firmwareType = 3;
                break;
        }

        // Product id 0x374B with jtag version 63 is treated as type 5 whatever its id byte said.
        if (this.stLink.getVersionInfo().productId == 0x374B
                && this.stLink.getVersionInfo().jtagVersion == 63) {
            this.firmwareType = 5;
        }

        // Product id 0x3748 is accepted only with DFU version 1 or 2.
        if (this.stLink.getVersionInfo().productId == 0x3748
                && this.stLink.getDfuVersion() != 1
                && this.stLink.getDfuVersion() != 2) {
            this.logMessage("Old firmware loader detected on ST-Link/V2.\r\n" + "For full operation (especially SWV support), please contact ST for upgrading.");
            throw new STLinkException(52L);
        }

        // Type 0 here means the id byte matched no case above.
        if (this.firmwareType == 0) {
            this.logMessage("The content of the ST-Link is corrupt.");
            throw new STLinkException(52L);
        }

        this.deviceInfo = this.stLink.getVersionInfo();

        // A blank device has its version fields zeroed, so the up-to-date comparison below finds
        // every target newer; its type must then come from the caller, and any requested type
        // other than 0 becomes firmwareType.
        if (this.firmwareType == 1) {
            deviceInfo.stlinkVersion = 0;
            deviceInfo.jtagVersion = 0;
            deviceInfo.swvVersion = 0;
            deviceInfo.mscVersion = 0;
            deviceInfo.bridgeVersion = 0;
            deviceInfo.auxVersion = 0;

            /* when ST-Link is blank, we can only upgrade if user gave the type */
            if (!isTypeSet) {
                this.logMessage("Unknown firmware type. Don't know how to upgrade.");
                throw new STLinkException(52L);
            } else if (requestedType == 0) {
                /* when ST-Link is blank & auto wanted, we can only tell user to select a type */
                this.logMessage("ST-Link is blank. You must choose which firmware to program.");
                throw new STLinkException(52L);
            } else {
                /* when ST-Link is blank, then we take the type given by the user */
                this.firmwareType = requestedType;
            }
        } else if (isTypeSet) {
            /* when ST-Link is ok, don't allow changing the type except with explicit order */
            if ((this.firmwareType != requestedType)
                    && (requestedType != 0)
                    && (deviceInfo.jtagVersion != 0x3f)) {
                // A different requested type is refused unless it is 0 or the device reports jtag
                // version 0x3f.
                this.logMessage("The specified firmware type does not match the detected one: can not update.");
                throw new STLinkException(52L);
            }

            /* Check incompatible dynamic and static options */
            if (this.firmwareType == 9
                    || this.firmwareType == 5) {
                // For types 5 and 9 the option store's new mass-storage mode must be compatible
                // with the stored one: unless the new mode is 'W', a stored always-off mode, or
                // type 5 with isVnodeNone, is refused, and a stored 'V' can't move to 0xff. When
                // both checks pass, protectionMode follows the new mode.
                if (this.options.getMscMode() != 'W' && (this.protectionMode == MSC_ALWAYS_OFF || (this.firmwareType == 5 && this.options.isVnodeNone()))) {
                    this.logMessage("Cannot change dynamic option ST-Link that is already programmed with mscAllwaysOff option.");
                    throw new STLinkException(52L);
                }
                if (this.options.getMscMode() == (byte) 0xff && this.protectionMode == MSC_OFF) {
                    this.logMessage("Cannot change to "
                            + "mscOnOpt"
                            + " ST-Link that is already programmed with "
                            + "mscOffOpt"
                            + " option.");
                    throw new STLinkException(52L);
                }
                this.protectionMode = FirmwareUpgrader.optionToCode(this.options.getMscMode());
            }

        } else /* !isTypeSet */ {
            /* when ST-Link is ok, no type given, we make the choice of firmware for the user */

            /* Switch to MSC_ALWAYS_OFF if the current options require it */
            if (this.protectionMode != MSC_ALWAYS_OFF && this.firmwareType == 5 && this.options.isVnodeNone()) {
                // Without an explicit type, a type 5 device whose options report isVnodeNone is
                // moved to MSC_ALWAYS_OFF.
                this.protectionMode = MSC_ALWAYS_OFF;
            }
        }

        /* reset if target is changing from/to an option that requires it */
        this.needsReset = false;
        // needsReset is recomputed on each connect and is true only for type 7 when the options do
        // not report isVstlinkVm3.
        if ((!this.options.isVstlinkVm3() && this.firmwareType == 7)) {
            this.needsReset = true;
        }

        // An explicit type takes the MCO set by the options; otherwise the one stored on the probe
        // is used. This byte is written back in performUpgrade.
        if (isTypeSet) {
            optionByte = this.options.getMco();
        } else {
            optionByte = this.options.getStoredMco();
        }

        // targetInfo is built after firmwareType is final, so a blank device gets the versions of
        // the type the caller chose.
        this.targetInfo = createFirmwareInfo(this.firmwareType);

        // With an explicit type and no forceProg, the upgrade is refused when every version field
        // that the type defines is already at or above the target: jtag for type 2, swv for 3,
        // jtag and swv for 4, 5, 6 and 8, jtag and msc for 7, and jtag, msc, bridge and swv for 9.
        // A board-2 device at jtag 37 asked for type 2 (target jtag 37) gets code 53. Without an
        // explicit type this check is skipped.
        if (isTypeSet
                && null != this.deviceInfo
                && !forceProg
                && ((this.firmwareType == 2 && (this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion))
                || (this.firmwareType == 3 && (this.deviceInfo.swvVersion >= this.targetInfo.swvVersion))
                || ((this.firmwareType == 4 || this.firmwareType == 5 || this.firmwareType == 6 || this.firmwareType == 8)
                && ((this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion)
                && (this.deviceInfo.swvVersion >= this.targetInfo.swvVersion)))
                || (this.firmwareType == 7 && (this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion)
                && (this.deviceInfo.mscVersion >= this.targetInfo.mscVersion))
                || (this.firmwareType == 9 && (this.deviceInfo.jtagVersion >= this.targetInfo.jtagVersion)
                && (this.deviceInfo.mscVersion >= this.targetInfo.mscVersion)
                && (this.deviceInfo.bridgeVersion >= this.targetInfo.bridgeVersion)
                && (this.deviceInfo.swvVersion >= this.targetInfo.swvVersion)))) {

            this.logMessage("Detected firmware is up to date; use -force_prog to enforce reprogramming.");
            throw new STLinkException(53L);
        }

        // legacyFlag comes from the detected versions, not the target: version 2 with jtag 0x1b
        // and type 2 sets it, jtag 0x1c clears it, and jtag 0 (blank) never sets it.
        if (((this.deviceInfo.stlinkVersion == 2 && this.deviceInfo.jtagVersion < 0x1c && this.deviceInfo.jtagVersion != 0 && this.firmwareType != 8)
                || (this.deviceInfo.stlinkVersion == 15 && this.deviceInfo.jtagVersion == 0x3f))) {
            this.legacyFlag = true;
        } else {
            this.legacyFlag = false;
        }

        // Only a full pass through every check sets ready.
        this.ready = true;
    }

    /**
     * Builds the versions a type should end up with: types 0 and 1 are replaced by the detected
     * type, the board generation from the link's product id picks base jtag and swv numbers (and
     * for board 3, msc and bridge numbers), and the type decides which of those are used. For
     * example board 3 with type 9 yields jtag 7, swv 1, msc 3, bridge 5 and aux 0.
     */
    private FirmwareVersion createFirmwareInfo(int firmwareType) {
        FirmwareVersion firmwareInfo = new FirmwareVersion();
        int typeToUse = firmwareType;
        if (typeToUse == 1 || typeToUse == 0) {
            typeToUse = this.firmwareType;
        }

        int jtag = 0;
        int swv = 0;
        int mscMinor = 0;
        int mscBBVnodeMajor = 0;
        // When the link has no version info, vendor and product ids are left unset and the base
        // numbers stay 0, so only the fixed values of types 5, 6 and 8 are nonzero.
        if (this.stLink.getVersionInfo() != null) {
            firmwareInfo.vendorId = this.stLink.getVersionInfo().vendorId;
            firmwareInfo.productId = this.stLink.getVersionInfo().productId;

            // The default label shares the BOARD_V2 branch, so a result other than the three
            // constants still gets version 2 numbers.
            switch (FirmwareUpgrader.classifyBoard(firmwareInfo.productId)) {
                default:
                case BOARD_V2:
                    firmwareInfo.stlinkVersion = 2;
                    jtag = 37;
                    swv = 7;
                    break;
                case BOARD_V3:
                    firmwareInfo.stlinkVersion = 3;
                    jtag = 7;
                    swv = 1;
                    mscMinor = 3;
                    mscBBVnodeMajor = 5;
                    break;
                case BOARD_V1:
                    firmwareInfo.stlinkVersion = 1;
                    jtag = 13;
                    swv = 4;
                    break;
            }
        }

        // msc, bridge and aux start at 0; only types 7 and 9 set them.
        firmwareInfo.mscVersion = 0;
        firmwareInfo.bridgeVersion = 0;
        firmwareInfo.auxVersion = 0;

        /* version numbers expected for each firmware type */
        switch (typeToUse) {
            // When the detected type is itself 0 or 1, typeToUse keeps that value and both
            // versions are 0.
            case 0:
            case 1: /* blank */
                firmwareInfo.jtagVersion = 0;
                firmwareInfo.swvVersion = 0;
            break;

            case 2:
                firmwareInfo.jtagVersion = jtag;
                firmwareInfo.swvVersion = 0;
            break;

            case 3:
                firmwareInfo.jtagVersion = 0;
                firmwareInfo.swvVersion = swv;
            break;
            case 4:
                firmwareInfo.jtagVersion = jtag;
                firmwareInfo.swvVersion = swv;
            break;
            // Types 5 and 8 fix one field at 0x1b whatever the board, while the other field uses
            // the board's base number.
            case 5:
                firmwareInfo.jtagVersion = jtag;
                firmwareInfo.swvVersion = 0x1b;
                break;
            case 6:
                firmwareInfo.jtagVersion = jtag;
                firmwareInfo.swvVersion = 1;
                break;
            case 7:
                firmwareInfo.jtagVersion = jtag;
                firmwareInfo.swvVersion = 0;
                firmwareInfo.mscVersion = mscMinor;
                firmwareInfo.bridgeVersion = 0;
                firmwareInfo.auxVersion = 0;
                break;
            case 8:
                firmwareInfo.jtagVersion = 0x1b;
                firmwareInfo.swvVersion = swv;
                break;
            case 9:
                firmwareInfo.jtagVersion = jtag;
                firmwareInfo.swvVersion = swv;
                firmwareInfo.mscVersion = mscMinor;
                firmwareInfo.bridgeVersion = mscBBVnodeMajor;
                firmwareInfo.auxVersion = 0;
                break;
        }

        return firmwareInfo;
    }

    /**
     * Replaces targetInfo without changing firmwareType, so performUpgrade writes these versions
     * into the version bytes while still choosing the image from the type.
     */
    public final void selectTargetFirmware(int type) {
        this.targetInfo = createFirmwareInfo(type);
    }

    /**
     * Reads the stream in pieces of up to FLASH_CHUNK_SIZE bytes and hands each to writeChunk at
     * base_addr plus the bytes already written, until size bytes are done. For example 7000 bytes
     * read in full pieces go to base, base + 3072 and base + 6144 as 3072, 3072 and 856 bytes. An
     * IOException is logged and turned into code 52.
     */
    private void writeStream(BufferedInputStream bufferedStream, long size, long base_addr, int block_size) throws STLinkException {
        long size_written = 0;

        byte[] msg = new byte[FLASH_CHUNK_SIZE];

        try {
            while (size_written < size) {
                int size_read = bufferedStream.read(msg);
                if (size_read != -1) { // data to send
                    // copyOf trims msg to the bytes actually read, so a short read does not send
                    // leftover bytes from the previous pass.
                    writeChunk(Arrays.copyOf(msg, size_read), base_addr + size_written, FLASH_CHUNK_SIZE);
                    size_written += size_read;
                }
            }
        } catch (IOException excep) {
            this.logMessage("Failure reading file: " + excep.getMessage());
            throw new STLinkException(52L);
        }
    }

    /**
     * Below DFU version 3 the data is encrypted into a buffer padded up to a multiple of 4 bytes
     * (3070 bytes become 3072, 3072 stay 3072) and writes are flagged as crypted; from version 3
     * the plain bytes are copied at their own length and written unflagged. Each slice of at most
     * block_size bytes is followed by one progress tick.
     */
    private void writeChunk(byte[] msg, long ca_base_addr, int block_size) throws STLinkException {

        byte[] cd_chunk_master_array;
        int chunk_size = block_size;
        byte key[] = new byte[16];
        boolean crypting;

        // Ensure data is a multiple of 4bytes
        cd_chunk_master_array = new byte[msg.length + ((-msg.length) & 3)];

        if (this.stLink.getDfuVersion() < 3) {
            FirmwareCrypto.deriveKey("<firmware-key>", key);
            FirmwareCrypto.encryptFirmware(msg, cd_chunk_master_array, key, msg.length);
            crypting = true;
        } else {
            cd_chunk_master_array = Arrays.copyOf(msg, msg.length);
            crypting = false; // Don't crypt on MKV3
        }

        long pos_cursor = 0;
        long write_size = cd_chunk_master_array.length;
        byte[] cd_temp;

        // A 7000-byte buffer with block_size 3072 goes out as 3072, 3072 and 856 bytes at offsets
        // 0, 3072 and 6144.
        while (write_size > 0) {
            if (write_size > chunk_size) {
                cd_temp = Arrays.copyOfRange(cd_chunk_master_array, (int) pos_cursor, (int) pos_cursor + chunk_size);
                this.stLink.writeMemory(ca_base_addr + pos_cursor, cd_temp, chunk_size, crypting);
                this.listener.incrementProgress();
                pos_cursor += chunk_size;
                write_size -= chunk_size;
            } else {
                cd_temp = Arrays.copyOfRange(cd_chunk_master_array, (int) pos_cursor, (int) pos_cursor + (int) write_size);
                this.stLink.writeMemory(ca_base_addr + pos_cursor, cd_temp, write_size, crypting);
                this.listener.incrementProgress();
                pos_cursor += write_size;
                write_size = 0;
            }
        }

    }

    /**
     * Programs in a fixed order: clears the 16-byte marker area, erases (DFU 3 and above) and
     * writes the image, writes the V1 data for board V1, writes the 1 KB option block, writes the
     * legacy copy when legacyFlag is set, and last writes the marker value. Missing data, a type
     * change, an empty or oversized image throw code 52; a write or option-read failure after
     * programming starts is only logged and returns normally with upgrading false. Uses flashSize,
     * targetInfo and the option store that connect filled.
     */
    public final void performUpgrade() throws STLinkException {
        byte[] buffer;
        byte typeCode = -1;
        int requestedType = this.requestedType;
        // Product id 0x3744 selects the V1 images for types 2, 3 and 4 and the extra V1 data
        // block.
        boolean doV1 = this.stLink.getVersionInfo().productId == 0x3744;

        String filename = null;
        byte[] optionBytesBuffer; // option buffer
        int dm = 0;
        int mode;
        // optioncount starts at 1016, so the 8 version bytes fill bytes 1016 to 1023 of the
        // 1024-byte option block.
        int optioncount = 1016;

        optionBytesBuffer = new byte[8];

        // A field value of 0 or 1 keeps the detected type; any other value must match it unless
        // the device is blank.
        if (requestedType == 1 || requestedType == 0) {
            requestedType = this.firmwareType;
        } else if (requestedType != this.firmwareType && this.firmwareType != 1) {
            this.logMessage("Can not change the type of firmware from " + this.firmwareType + " to " + requestedType);
            throw new STLinkException(52L);
        }

        // Store the version bytes of the target firmware
        if (this.stLink.getDfuVersion() < 3) {
            optionBytesBuffer[dm++] = (byte) 0xff;
            optionBytesBuffer[dm++] = (byte) 0xff;
            optionBytesBuffer[dm++] = (byte) 0xff;
            optionBytesBuffer[dm++] = (byte) 0xff;
            optionBytesBuffer[dm++] = (byte) 0xff;
            optionBytesBuffer[dm++] = (byte) 0xff;
            // Below DFU version 3 the versions are packed into 2 bytes: the board version in the
            // high nibble, the top 4 of 6 jtag bits in the low nibble, then the low 2 jtag bits
            // above 6 swv bits; version 2, jtag 37, swv 7 gives 0x29 then 0x47.
            optionBytesBuffer[dm++] = (byte) (((this.targetInfo.stlinkVersion << 4) & 0xf0) | ((this.targetInfo.jtagVersion >> 2) & 0x0f));
            optionBytesBuffer[dm++] = (byte) (((this.targetInfo.jtagVersion << 6) & 0xc0) | (this.targetInfo.swvVersion & 0x3f));
        } else {
            // From DFU version 3 each version gets a whole byte, followed by two zero bytes.
            optionBytesBuffer[dm++] = (byte) (this.targetInfo.stlinkVersion);
            optionBytesBuffer[dm++] = (byte) (this.targetInfo.swvVersion);
            optionBytesBuffer[dm++] = (byte) (this.targetInfo.jtagVersion);
            optionBytesBuffer[dm++] = (byte) (this.targetInfo.mscVersion);
            optionBytesBuffer[dm++] = (byte) (this.targetInfo.bridgeVersion);
            optionBytesBuffer[dm++] = (byte) (this.targetInfo.auxVersion);
            optionBytesBuffer[dm++] = 0;
            optionBytesBuffer[dm++] = 0;
        }

        // Types 5 to 9 have one image each; types 2, 3 and 4 choose between a V1 and a non-V1
        // image; any other type leaves filename null and ends in the "Can not find data" error.
        switch (requestedType) {
            case 2:
                if (doV1) {
                    filename = "f1_1.bin";
                } else {
                    filename = "f2_1.bin";
                }
                typeCode = 'J';
                break;
            case 3:
                if (doV1) {
                    filename = "f1_2.bin";
                } else {
                    filename = "f2_2.bin";
                }

                typeCode = 'S';
                break;
            case 5:
                filename = "f2_4.bin";
                typeCode = 'B';

                // A blank probe (firmware id 0xff) programmed as type 5, 7, 8 or 9 gets its options
                // marked hidden.
                if (this.stLink.firmwareId == 0xff) {
                    this.options.setHidden(true);
                }
                break;

            case 6:
                filename = "f2_5.bin";
                typeCode = 'A';
                break;
            case 7:
                filename = "f3_1.bin";
                typeCode = 'E';
                if (this.stLink.firmwareId == 0xff) {
                    this.options.setHidden(true);
                }
                break;
            case 8:
                filename = "f2_6.bin";
                typeCode = 'G';
                if (this.stLink.firmwareId == 0xff) {
                    this.options.setHidden(true);
                }
                break;
            case 9:
                filename = "f3_2.bin";
                typeCode = 'F';
                if (this.stLink.firmwareId == 0xff) {
                    this.options.setHidden(true);
                }
                break;

            case 4:
                if (doV1) {
                    filename = "f1_3.bin";
                } else {
                    filename = "f2_3.bin";
                }

                typeCode = 'M';
                break;
            default:
                break;
        }

        // Adding 2 turns A, B, J, M and S into C, D, L, O and U, the letters connect reads back as
        // the same type with alternateLayout set.
        if (this.alternateLayout) {
            typeCode += 2;
        }

        if (null != filename) {

            // File reading variables
            long naflash; // number of bytes of the firmware
            int read;
            long asize_send_now;

            naflash = 0;
            read = 0;
            BufferedInputStream fileStream = null;

            /* Open file stream */
            try {
                // The resource is read once byte by byte only to count its length into naflash; a
                // read error is logged and ends the count early.
                fileStream = new BufferedInputStream(this.getClass().getResourceAsStream(filename));

                while (true) {
                    try {
                        read = fileStream.read();
                    } catch (IOException excep) {
                        this.logMessage("Failure opening file " + filename + ": " + excep.getMessage());
                        read = -1;
                    }
                    if (read != -1) {
                        naflash++;
                    } else {
                        break;
                    }
                }
                fileStream.close();

                // Reopen the stream, otherwise reached EOF value stays and breaks writeStream
                fileStream = new BufferedInputStream(this.getClass().getResourceAsStream(filename));

            } catch (IOException excep) {
                this.logMessage("Failure getting firmware data");
            }

            // An empty or unreadable resource leaves naflash at 0 and throws 52 from the else
            // branch below.
            if (naflash != 0) {
                long excess;
                long loaderSize;

                // loaderSize also equals the image offset from flash start: 16384 = 0x4000 matches
                // the base 0x08004000 and 131072 = 0x20000 matches 0x08020000.
                if (this.stLink.getDfuVersion() >= 3) {
                    loaderSize = 131072L;
                } else {
                    loaderSize = 16384L;
                }

                // Room for the image is all flash but its last KB, minus the loader and
                // bootloaderOffset; 128 KB flash with DFU 2 gives 127 * 1024 - 16384 = 113664
                // bytes, or 93184 with the 20 KB offset.
                long maxfirm = ((this.flashSize - 1) << 10) - loaderSize - this.bootloaderOffset;

                // Check the compiled file is not greater than max firmware size
                if (naflash > maxfirm) {
                    // excess equals naflash minus maxfirm; a 115000-byte image against 113664
                    // bytes reports 1336.
                    excess = naflash - ((this.flashSize - 1) << 10) + loaderSize + this.bootloaderOffset;
                    this.logMessage("The up-to-date firmware is too big for this board (" + (excess) + " bytes in excess). Can't update.");
                    try {
                        fileStream.close();
                    } catch (IOException excep) {
                        this.logMessage("Failure closing file: " + excep.getMessage());
                    }
                    throw new STLinkException(52L);
                }

                // upgrading stays true until the last write or an early return clears it.
                this.upgrading = true;

                ////////////////////////////////////
                // Begin programming

                asize_send_now = naflash;

                long asteps;
                if (asize_send_now == 0) {
                    asteps = 0;
                } else {
                    // Progress ticks are the image size divided by FLASH_CHUNK_SIZE, rounded up;
                    // 10000 bytes gives 1 + 9999 / 3072 = 4.
                    asteps = 1 + (asize_send_now - 1)
                            / FLASH_CHUNK_SIZE; //Make a rough 
                    // estimation of how many progress bar ticks there will be needed.
                }

                long initsteps = 0;
                if (doV1) {
                    buffer = V1Extension.DATA;
                    initsteps = 2; // extra steps for the ST-Link/V1 data
                }

                // The maximum adds the V1 steps and 3 single ticks for the marker clear, the
                // option block and the marker write.
                this.listener.setProgressMax((int) (asteps + initsteps + 3)); //Make a rough estimation of how many progress bar ticks there will be needed. + 3 for Option Bytes sections

                ///////////////////////////////////////////////
                // Write Flash Memory
                long ca_base_addr;

                // The same buffer serves first as 16 bytes of 0xFF to clear the marker, then as
                // the option block, and last as the marker area, so the writes below depend on
                // this order.
                int obytes = 1024;
                byte[] cd_opt_buffer = new byte[obytes];

                // Fill the option buffer with 0xFF
                for (int i = 0; i < obytes; i++) {
                    cd_opt_buffer[i] = (byte) 0xFF;

                }
                if (this.stLink.getDfuVersion() >= 3) {
                    ca_base_addr = 0x0800800CL;
                } else {
                    // Below DFU version 3 the marker area is the last 16 bytes of flash; with 128
                    // KB, ca_base_addr is 0x0801FFFC and the write starts at 0x0801FFF0.
                    ca_base_addr = 0x08000000L + (this.flashSize << 10) - 4;
                }

                try {
                    // Clearing the marker before any image write means an upgrade stopped after
                    // this point leaves the 16 bytes as 0xFF rather than a marker.
                    this.stLink.writeMemory(ca_base_addr - 12L, cd_opt_buffer, 16L, true);
                    this.listener.incrementProgress();

                    if (this.stLink.getDfuVersion() >= 3) {
                        // Only DFU 3 and above erases explicitly, over naflash bytes from the
                        // image base.
                        ca_base_addr = 0x08020000L;
                        this.stLink.erase(ca_base_addr, naflash);
                    } else {
                        ca_base_addr = 0x08004000L;
                    }

                    this.writeStream(fileStream, naflash, ca_base_addr, FLASH_CHUNK_SIZE);

                    // The V1 data goes to 0x0800D000 after the image.
                    if (doV1) {
                        this.writeChunk(V1Extension.DATA, 0x0800D000L, FLASH_CHUNK_SIZE);
                    }
                } catch (STLinkException error) {
                    // A write failure here stops the upgrade without rethrowing and leaves the
                    // marker area cleared.
                    this.logMessage("Upgrade Error, Please try again.");
                    this.upgrading = false;
                    try {
                        fileStream.close();
                    } catch (IOException excep) {
                        this.logMessage("Failure closing file: " + excep.getMessage());
                    }
                    return;
                }

                if (null != fileStream) {
                    try {
                        fileStream.close();
                    } catch (IOException excep) {
                        this.logMessage("Failure closing file: " + excep.getMessage());
                        this.upgrading = false;
                        return;
                    }
                }

                // Order bytes correctly, crypt and save to target memory
                byte key[] = new byte[16];
                // The device UID is encrypted into the start of the option block, then byte 32
                // gets the type code, bytes from 48 the option store's build output, and bytes
                // 1016 to 1023 the version bytes.
                FirmwareCrypto.deriveKey("<options-key>", key);
                FirmwareCrypto.encryptDeviceId(this.stLink.deviceUid, cd_opt_buffer, key, this.stLink.deviceUid.length);
                cd_opt_buffer[32] = typeCode;
                cd_opt_buffer[optioncount++] = optionBytesBuffer[0];
                cd_opt_buffer[optioncount++] = optionBytesBuffer[1];
                cd_opt_buffer[optioncount++] = optionBytesBuffer[2];
                cd_opt_buffer[optioncount++] = optionBytesBuffer[3];
                cd_opt_buffer[optioncount++] = optionBytesBuffer[4];
                cd_opt_buffer[optioncount++] = optionBytesBuffer[5];
                cd_opt_buffer[optioncount++] = optionBytesBuffer[6];
                cd_opt_buffer[optioncount++] = optionBytesBuffer[7];
                try {
                    // The store is read again so build() starts from the current device values
                    // before the mass-storage mode and MCO byte are overridden.
                    this.options.read(this.stLink);
                } catch (STLinkException error) {
                    this.logMessage("Error getting previous values of parameters (USB max current, volume name).");
                    this.upgrading = false;
                    return;
                }
                // Inverse of optionToCode: MSC_ALWAYS_OFF, MSC_OFF and MSC_CUSTOM store 'W', 'V'
                // and 'M'; MSC_ON and NO_MODE store -1, which as a byte is 0xff and reads back as
                // MSC_ON.
                switch (this.protectionMode) {
                    case MSC_ALWAYS_OFF:
                        mode = 'W';
                        break;
                    case MSC_OFF:
                        mode = 'V';
                        break;
                    case MSC_CUSTOM:
                        mode = 'M';
                        break;
                    default:
                        mode = -1;
                        break;
                }
                this.options.setStoredMscMode((byte) mode);
                this.options.setMcoByte(this.optionByte);
                buffer = this.options.build();
                // The build output lands from offset 48; longer than 968 bytes, it would overwrite
                // the version bytes at 1016.
                System.arraycopy(buffer, 0, cd_opt_buffer, 48, buffer.length);
                if (this.stLink.getDfuVersion() >= 3) {
                    // Below DFU 3 the option block fills the 1 KB just under the image, 0x08003C00
                    // + 0x400 = 0x08004000; from DFU 3 it goes to 0x08010000.
                    ca_base_addr = 0x08010000L;

                } else {
                    ca_base_addr = 0x08003C00L;
                }
                try {
                    this.stLink.writeMemory(ca_base_addr, cd_opt_buffer, 1024L, true);
                } catch (STLinkException error) {
                    this.logMessage("Upgrade Error, Please try again.");
                    this.upgrading = false;
                    return;
                }

                this.listener.incrementProgress();

                // The legacy copy at 0x0801F800 always carries the shifted type letter: with
                // alternateLayout the code is already shifted, otherwise 2 is added, so 'J'
                // becomes 'L'. A value of 1 is then written at 0x0801F400.
                if (this.legacyFlag && this.stLink.getDfuVersion() < 3) {
                    long xba;
                    if (this.alternateLayout) {
                        cd_opt_buffer[32] = typeCode;
                    } else {
                        cd_opt_buffer[32] = ((byte) (typeCode + 2));
                    }
                    try {
                        xba = 0x0801F800L;
                        this.stLink.writeMemory(xba, cd_opt_buffer, 1024L, true);

                        xba = 0x0801F400L;
                        this.stLink.writeValue(xba, 1L);
                    } catch (STLinkException error) {
                        this.logMessage("Upgrade Error, Please try again.");
                        this.upgrading = false;
                        return;
                    }
                }

                /* Header of the parameter area: 12 places set to 0xFF, then a marker */
                for (int i = 0; i < 0xc; i++) {
                    // These 12 bytes held the encrypted UID while the option block was written;
                    // they become 0xFF for the marker area.
                    cd_opt_buffer[i] = (byte) 0xFF;

                }

                // magic number
                ByteBuffer byteBuffer = ByteBuffer.wrap(cd_opt_buffer);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // The value is stored little-endian in bytes 12 to 15, the last 4 of the 16 bytes
                // written below.
                byteBuffer.putInt(0xc, 0xA50027D3);
                if (this.stLink.getDfuVersion() >= 3) {
                    ca_base_addr = 0x0800800CL;
                } else {
                    ca_base_addr = 0x08000000L + (this.flashSize << 10) - 4;
                }

                try {
                    // This last write goes to the same address as the clearing write, after the
                    // image and option block are in place.
                    this.stLink.writeMemory(ca_base_addr - 12L, cd_opt_buffer, 16L, true);
                } catch (STLinkException error) {
                    this.logMessage("Upgrade Error, Please try again.");
                    this.upgrading = false;
                    return;
                }

                this.listener.incrementProgress();
                // On success upgrading goes false only here.
                this.upgrading = false;
            } else {
                throw new STLinkException(52L);
            }

        } else {
            this.logMessage("Can not find data for upgrade.");
            throw new STLinkException(52L);
        }

    }

    /**
     * Exits DFU through the link and refreshes deviceInfo; ready is cleared in the finally block
     * even when the exit fails, so isReady reports false until connect succeeds again. Does
     * nothing when the link is closed.
     */
    @SneakyThrows
    public final void resetDevice(boolean leaveReset) throws STLinkException {
        if (this.stLink != null && this.stLink.isOpen()) {
            try {
                this.stLink.exitDfu(true);
                this.deviceInfo = this.stLink.getVersionInfo();
            } finally {
                this.ready = false;
            }
        }
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isUpgrading() {
        return this.upgrading;
    }

    public final void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public final String toString() {
        if (this.inUse) {
            return deviceName + " (in use)";
        }
        return deviceName;
    }

    /**
     * Stores the type for performUpgrade and always returns 0; calling it before performUpgrade is
     * the only way to ask for a type other than the detected one.
     */
    public final long requestFirmwareType(int type) {
        this.requestedType = type;
        return 0;
    }

    /**
     * Bytes matching no case map to NO_MODE; 'X', for example, gives 0.
     */
    private static int optionToCode(byte optionByte) {
        int mode = NO_MODE;
        switch (optionByte) {
            case 'W':
                mode = MSC_ALWAYS_OFF;
                break;
            case 'V':
                mode = MSC_OFF;
                break;
            case (byte) 0xff:
                mode = MSC_ON;
                break;
            case 'M':
                mode = MSC_CUSTOM;
                break;
        }
        return mode;
    }

    /**
     * Masks 0xff and 0xfe replace the whole byte and ignore value; any other mask is ORed with
     * value, so mask 0x10 and value 0x03 store 0x13.
     */
    public final void setOptionBits(byte mask, byte value) {
        if (mask == (byte) 0xff || mask == (byte) 0xfe) {
            this.optionByte = mask;
        } else {
            this.optionByte = (byte) (value | mask);
        }
    }

    /**
     * For 0x13 this returns 0x10, the byte with its low nibble cleared; 0xff and 0xfe come back
     * unchanged.
     */
    public final byte getOptionHigh() {
        if (this.optionByte == (byte) 0xff || this.optionByte == (byte) 0xfe) {
            return this.optionByte;
        } else {
            return ((byte) (this.optionByte & ~0x0F));
        }
    }

    /**
     * For 0x13 this returns 0x03, keeping only the low 3 bits; 0xff and 0xfe come back unchanged.
     */
    public final byte getOptionLow() {
        if (this.optionByte == (byte) 0xff || this.optionByte == (byte) 0xfe) {
            return this.optionByte;
        } else {
            return ((byte) (this.optionByte & 0x07));
        }
    }

}
