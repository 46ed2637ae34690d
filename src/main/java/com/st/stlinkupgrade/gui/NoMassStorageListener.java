/*
 * On an action, rewrites the target type label from the selected probe's firmware type, using
 * variant 2 of formatDeviceType; for type 9 that variant names a firmware without mass storage,
 * with two VCPs and a bridge.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.FirmwareUpgrader;

final class NoMassStorageListener implements ActionListener {
    private MainFrame myFrame;

    NoMassStorageListener(MainFrame frame) {
        myFrame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        FirmwareUpgrader device = (FirmwareUpgrader) myFrame.deviceComboBox.getSelectedItem();
        myFrame.targetTypeLabel.setText(MainFrame.formatDeviceType(device.getFirmwareType(), 2));
    }
}
