/*
 * Handles refresh by remembering the selected device's label, rescanning, rebuilding the combo box
 * and reselecting that label, with selectDevice falling back to the first device.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.FirmwareUpgrader;

final class RefreshButtonListener implements ActionListener {
    private MainFrame myFrame;

    RefreshButtonListener(MainFrame frame) {
        myFrame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        if (myFrame.statusLabel != null) {
            myFrame.statusLabel.setText("");
        }

        // The label is read before scanDevices and reloadDeviceList replace the list entries.
        FirmwareUpgrader device = (FirmwareUpgrader) myFrame.deviceComboBox.getSelectedItem();
        String serial;

        if (device == null) {
            serial = null;
        } else {
            serial = device.getLabel();
        }

        myFrame.deviceManager.scanDevices();
        myFrame.reloadDeviceList();
        myFrame.selectDevice(serial);
    }
}
