/*
 * Handles the open button: it clears the status line, then, if a device is selected, shows an
 * indeterminate progress bar, hides the change-type group and queues an OpenDeviceRunnable
 * carrying a DeviceOpenTask for that device.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import com.st.stlinkupgrade.core.FirmwareUpgrader;

final class OpenButtonListener implements ActionListener {
    private MainFrame myFrame;

    OpenButtonListener(MainFrame frame) {
        myFrame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent arg0) {
        if (myFrame.statusLabel != null) {
            myFrame.statusLabel.setText("");
        }

        // Null when the list is empty or has no selection, and the click then does nothing
        // further.
        FirmwareUpgrader device = (FirmwareUpgrader) myFrame.deviceComboBox.getSelectedItem();

        if (device != null) {
            myFrame.openProgressBar.setIndeterminate(true);
            myFrame.openProgressBar.setVisible(true);

            myFrame.setMassStorageVisible(false);
            myFrame.setChangeTypeVisible(false, true);

            DeviceOpenTask openTask = new DeviceOpenTask(myFrame, device,
                device.getLabel());

            // invokeLater defers the open until this handler has returned.
            SwingUtilities.invokeLater(new OpenDeviceRunnable(myFrame,
                    openTask));
        }
    }
}
