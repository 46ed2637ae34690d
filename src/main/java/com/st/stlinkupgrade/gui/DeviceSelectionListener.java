/*
 * Whenever the device combo box fires an action, shows the details of whichever probe it now
 * selects, cast to FirmwareUpgrader.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.FirmwareUpgrader;

final class DeviceSelectionListener implements ActionListener {
    private MainFrame myFrame;

    DeviceSelectionListener(MainFrame frame) {
        myFrame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        myFrame.showDevice((FirmwareUpgrader) myFrame.deviceComboBox.getSelectedItem());
    }
}
