/*
 * Handles the Upgrade click. For the selected device, it applies the chosen protection mode and
 * MCO option bytes, disables the window's controls and queues an ExitUpgradeWorker that programs
 * the firmware in the background. The worker's done() re-enables refresh and the device list, so
 * the two classes together bracket one upgrade.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import com.st.stlinkupgrade.core.FirmwareUpgrader;

final class UpgradeButtonListener implements ActionListener {
    /**
     * Package-private so that ExitUpgradeWorker can reach the window through this listener.
     */
    final MainFrame mainFrame;

    UpgradeButtonListener(MainFrame frame) {
        mainFrame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        if (mainFrame.statusLabel != null) {
            mainFrame.statusLabel.setText("");
        }

        // The index is also the upgrader's device index, because reloadDeviceList fills the box in
        // upgrader order; -1 means no selection, and the click then does nothing.
        final int selectedIndex = mainFrame.deviceComboBox.getSelectedIndex();

        if (selectedIndex >= 0) {
            FirmwareUpgrader device = mainFrame.deviceManager.getDevice(selectedIndex);
            mainFrame.deviceManager.selectDevice(selectedIndex, 0);

            if (device != null) {
                int firmwareType = device.getFirmwareType();

                // Apply mass storage / change type changes
                if ((firmwareType == 5 || firmwareType == 9)) {
                    if (mainFrame.changeTypeCheckBox.isSelected()) {
                        // Apply new type if applicable
                        if (device.isSecured()) {
                            if (mainFrame.noMassStorageRadio.isSelected()) {
                                device.setProtectionMode(FirmwareUpgrader.MSC_OFF);
                            }

                            if (mainFrame.withMassStorageRadio.isSelected()) {
                                device.setProtectionMode(FirmwareUpgrader.MSC_CUSTOM);
                            }
                        }
                    }
                }

                // Apply MCO option bits
                if (mainFrame.defaultMcoRadio.isVisible() && mainFrame.defaultMcoRadio.isSelected()) {
                    device.setOptionBits((byte) 0xFF, (byte) 0x00);
                } else if (mainFrame.hseMcoRadio.isVisible() && mainFrame.hseMcoRadio.isSelected()) {
                    device.setOptionBits((byte) 0x02, (byte) 0x20);
                } else if (mainFrame.offMcoRadio.isVisible() && mainFrame.offMcoRadio.isSelected()) {
                    device.setOptionBits((byte) 0x00, (byte) 0x00);
                } else {
                    device.setOptionBits((byte) 0xFE, (byte) 0x00);
                }
            }

            mainFrame.upgradeButton.setEnabled(false);
            mainFrame.setMassStorageVisible(false);
            // Passing false hides the controls without repacking while the upgrade starts.
            mainFrame.setChangeTypeVisible(false, false);
            mainFrame.setMcoVisible(false, false);

            // These stay disabled until ExitUpgradeWorker.done re-enables refresh and the device
            // list; open comes back only after a zero programming result.
            mainFrame.openButton.setEnabled(false);
            mainFrame.refreshButton.setEnabled(false);
            mainFrame.deviceComboBox.setEnabled(false);
            final ExitUpgradeWorker worker = new ExitUpgradeWorker(this,
                    selectedIndex);
            // The worker is handed to ExecuteWorkerRunnable on the event queue rather than started
            // inside this handler.
            SwingUtilities.invokeLater(new ExecuteWorkerRunnable(this, worker));
        }
    }
}
