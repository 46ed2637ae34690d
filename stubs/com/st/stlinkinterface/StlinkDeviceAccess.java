/*
 * Stand-in for the probe maker's native USB library and for the probes it reaches, which can't be
 * had here. The probes are described in a properties file (see README.md): the one that the system
 * property probes.file names, written back whenever a probe's state changes, or else the default
 * probes.properties beside this class. A probe keeps its flash in memory. When it restarts out of
 * its DFU loader it takes its firmware type, version and parameter block from the option area last
 * written, as a real probe does at reset; a probe with no firmware stays in its loader.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StlinkDeviceAccess implements DeviceEnumerator {
    private static final long FLASH_BASE = 0x08000000L;
    private static final int HEADER_MARKER = 0xA50027D3;
    private static final int BLANK = 0xFF;

    private final StlinkInterface ui;
    private final String probesFile = System.getProperty("probes.file");
    private List<Probe> probes = new ArrayList<>();
    private final Map<Integer, Probe> handles = new HashMap<>();
    private int nextHandle = 1;

    public StlinkDeviceAccess(StlinkInterface ui) {
        this.ui = ui;
    }

    public boolean init() {
        return countDevices(0) != -1;
    }

    /** Enumerates the probes afresh from the probes file; -1 when it can't be read. */
    public long countDevices(int iface) {
        Properties description = new Properties();
        try (InputStream in = probesFile != null ? new FileInputStream(probesFile)
                : StlinkDeviceAccess.class.getResourceAsStream("probes.properties")) {
            description.load(in);
            List<Probe> found = new ArrayList<>();
            for (String id : description.getProperty("probes", "").trim().split("[\\s,]+")) {
                if (!id.isEmpty()) {
                    // A probe that is open keeps the state it has in memory.
                    found.add(handles.values().stream().filter(p -> p.id.equals(id)).findFirst()
                            .orElse(new Probe(id, description)));
                }
            }
            probes = found;
            return probes.size();
        } catch (IOException | RuntimeException e) {
            ui.log3("Can not read the probes: " + e);
            return -1;
        }
    }

    public void close() {
        handles.clear();
    }

    @Override
    public long getDeviceCount() {
        return probes.size();
    }

    @Override
    public long getDeviceInfo(int iface, int index, STLinkDevInfo info) {
        if (index < 0 || index >= probes.size()) {
            return 0;
        }
        Probe probe = probes.get(index);
        info.m_enumUniqueID = probe.id;
        info.m_deviceUsed = probe.inUse;
        info.m_productId = probe.productId;
        return 1;
    }

    @Override
    public String getPlatformName() {
        return System.getProperty("os.name");
    }

    @Override
    public int openDevice(int iface, int index, boolean exclusive) throws STLinkException {
        if (index < 0 || index >= probes.size()) {
            throw new STLinkException(4);
        }
        // A probe that another program uses can't be opened.
        if (probes.get(index).inUse) {
            throw new STLinkException(28);
        }
        handles.put(nextHandle, probes.get(index));
        return nextHandle++;
    }

    @Override
    public void closeDevice(int handle) {
        handles.remove(handle);
    }

    @Override
    public FirmwareVersion getVersion(int handle) {
        Probe probe = handles.get(handle);
        if (probe == null) {
            return null;
        }
        FirmwareVersion version = new FirmwareVersion();
        version.productId = probe.productId;
        version.stlinkVersion = probe.version[0];
        version.jtagVersion = probe.version[1];
        version.swvVersion = probe.version[2];
        version.mscVersion = probe.version[3];
        version.bridgeVersion = probe.version[4];
        version.auxVersion = probe.version[5];
        return version;
    }

    @Override
    public int getCurrentMode(int handle) throws STLinkException {
        return probe(handle).dfu ? DFU_MODE : 0;
    }

    @Override
    public void goToUsbLoader(int handle) throws STLinkException {
        probe(handle).dfu = true;
        save();
    }

    @Override
    public byte[] getDfuInfo(int handle) throws STLinkException {
        Probe probe = loader(handle);
        return ByteBuffer.allocate(6 + probe.uid.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) probe.dfuVersion).putShort((short) probe.flashKiB).putShort((short) probe.deviceId)
                .put((byte) probe.type).put(probe.uid).array();
    }

    @Override
    public byte[] getLoaderInfo(int handle) throws STLinkException {
        Probe probe = loader(handle);
        return new byte[] {(byte) probe.loader[0], (byte) probe.loader[1], (byte) probe.loader[2]};
    }

    @Override
    public void readParameters(int handle, byte[] buffer, int size) throws STLinkException {
        System.arraycopy(loader(handle).parameters, 0, buffer, 0, size);
    }

    /** The loader decrypts encrypted data before programming it; this stand-in keeps it as sent. */
    @Override
    public void writeMemory(int handle, long address, byte[] data, int size, boolean encrypted) throws STLinkException {
        Probe probe = loader(handle);
        System.arraycopy(data, 0, probe.flash, probe.offset(address, size), size);
    }

    @Override
    public void erase(int handle, long address, long size) throws STLinkException {
        Probe probe = loader(handle);
        int offset = probe.offset(address, size);
        Arrays.fill(probe.flash, offset, offset + (int) size, (byte) 0xFF);
    }

    @Override
    public void exitDfu(int handle, boolean restart) throws STLinkException {
        if (restart) {
            loader(handle).restart();
            save();
        }
    }

    private Probe probe(int handle) throws STLinkException {
        Probe probe = handles.get(handle);
        if (probe == null) {
            throw new STLinkException(4);
        }
        return probe;
    }

    /** The probe of an open handle, refusing a loader command while it runs its application. */
    private Probe loader(int handle) throws STLinkException {
        Probe probe = probe(handle);
        if (!probe.dfu) {
            throw new STLinkException(33);
        }
        return probe;
    }

    /** Writes the probes' state back to the probes file, when one was named. */
    private void save() {
        if (probesFile == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(probesFile, "ISO-8859-1")) {
            out.println("probes=" + String.join(" ", probes.stream().map(p -> p.id).toList()));
            for (Probe p : probes) {
                out.println(p.id + ".productId=0x" + Integer.toHexString(p.productId & 0xFFFF));
                out.println(p.id + ".inUse=" + p.inUse);
                out.println(p.id + ".mode=" + (p.dfu ? "dfu" : "application"));
                out.println(p.id + ".type=" + (p.type == BLANK ? "" : (char) p.type));
                out.println(p.id + ".version=" + join(p.version));
                out.println(p.id + ".dfuVersion=" + p.dfuVersion);
                out.println(p.id + ".loader=" + join(p.loader));
                out.println(p.id + ".flashKiB=" + p.flashKiB);
                out.println(p.id + ".deviceId=0x" + Integer.toHexString(p.deviceId));
                out.println(p.id + ".uid=" + HexFormat.of().formatHex(p.uid));
                out.println(p.id + ".parameters=" + HexFormat.of().formatHex(p.parameters));
            }
        } catch (IOException e) {
            ui.log3("Can not write the probes: " + e);
        }
    }

    private static String join(int[] numbers) {
        return String.join(".", Arrays.stream(numbers).mapToObj(Integer::toString).toList());
    }

    /** One simulated probe. */
    private static final class Probe {
        final String id;
        final short productId;
        final boolean inUse;
        boolean dfu;
        /** The firmware type letter, BLANK for none. */
        int type;
        /** stlink, jtag, swv, msc, bridge and aux versions. */
        int[] version;
        final int dfuVersion;
        /** The loader's major version, minor version and flags. */
        final int[] loader;
        final int flashKiB;
        final int deviceId;
        final byte[] uid;
        final byte[] parameters = new byte[51];
        final byte[] flash;

        Probe(String id, Properties description) {
            this.id = id;
            productId = (short) (int) Integer.decode(value(description, "productId"));
            inUse = Boolean.parseBoolean(description.getProperty(id + ".inUse"));
            dfu = "dfu".equalsIgnoreCase(description.getProperty(id + ".mode", "").trim());
            String letter = description.getProperty(id + ".type", "").trim();
            type = letter.isEmpty() ? BLANK : letter.charAt(0);
            version = numbers(value(description, "version"), 6);
            dfuVersion = Integer.parseInt(value(description, "dfuVersion"));
            loader = numbers(value(description, "loader"), 3);
            flashKiB = Integer.parseInt(value(description, "flashKiB"));
            deviceId = Integer.decode(value(description, "deviceId"));
            uid = HexFormat.of().parseHex(value(description, "uid"));
            Arrays.fill(parameters, (byte) 0xFF);
            byte[] given = HexFormat.of().parseHex(description.getProperty(id + ".parameters", "").trim());
            System.arraycopy(given, 0, parameters, 0, Math.min(given.length, parameters.length));
            // Loader flag bit 0 marks a micro with 128 KiB, whatever size it reports.
            flash = new byte[((loader[2] & 1) == 1 ? Math.max(flashKiB, 128) : flashKiB) << 10];
            Arrays.fill(flash, (byte) 0xFF);
        }

        private String value(Properties description, String key) {
            String value = description.getProperty(id + "." + key);
            if (value == null) {
                throw new IllegalArgumentException("probe " + id + " has no " + key);
            }
            return value.trim();
        }

        private static int[] numbers(String dotted, int count) {
            int[] numbers = new int[count];
            String[] parts = dotted.split("\\.");
            for (int i = 0; i < count && i < parts.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
            return numbers;
        }

        int offset(long address, long size) throws STLinkException {
            long offset = address - FLASH_BASE;
            if (offset < 0 || offset + size > flash.length) {
                throw new STLinkException(33);
            }
            return (int) offset;
        }

        /** Starts the firmware described by the option area, if its header carries the marker. */
        void restart() {
            int header = dfuVersion >= 3 ? 0x800C : flash.length - 4;
            int options = dfuVersion >= 3 ? 0x10000 : 0x3C00;
            ByteBuffer memory = ByteBuffer.wrap(flash).order(ByteOrder.LITTLE_ENDIAN);
            if (memory.getInt(header) == HEADER_MARKER) {
                type = flash[options + 32] & 0xFF;
                if (dfuVersion >= 3) {
                    int[] layout = {0, 2, 1, 3, 4, 5};
                    for (int i = 0; i < 6; i++) {
                        version[i] = flash[options + 1016 + layout[i]] & 0xFF;
                    }
                } else {
                    int high = flash[options + 1022] & 0xFF;
                    int low = flash[options + 1023] & 0xFF;
                    version = new int[] {high >> 4, ((high & 0x0F) << 2) | (low >> 6), low & 0x3F, 0, 0, 0};
                }
                System.arraycopy(flash, options + 48, parameters, 0, parameters.length);
            }
            dfu = type == BLANK;
        }
    }
}
