package com.st.stlinkupgrade.gui;

import javax.swing.SwingWorker;

import com.st.stlinkupgrade.core.FirmwareUpgrader;

/**
 * This runs configureDevice off the event dispatch thread. done() hides the open progress bar and
 * shows the device again, found by its label.
 */
final class DeviceOpenTask extends SwingWorker<Long, Void> {
    private MainFrame myFrame;
    private FirmwareUpgrader device;
    private String label;

    DeviceOpenTask(MainFrame frame, FirmwareUpgrader device, String label) {
        super();
        this.myFrame = frame;
        this.device = device;
        this.label = label;
    }

    @Override
    protected final Long doInBackground() {
        // Runs on a worker thread, so the window stays responsive while the probe is configured.
        return this.myFrame.deviceManager.configureDevice(this.device);
    }

    @Override
    public final void done() {
        // done runs on the event dispatch thread after configureDevice returns or throws.
        this.myFrame.openProgressBar.setVisible(false);
        // The device is found again by its label, not by this object.
        this.myFrame.selectDevice(this.label);
    }
}
