/*
 * Programs the firmware of the device at a fixed combo-box index off the event thread, then
 * updates the main window from the result. doInBackground returns programFirmware's result for
 * that device. done(), which SwingWorker runs on the event dispatch thread, reads that result back
 * and hides the upgrade progress bar. On a zero result only, it exits upgrade mode, copies the
 * target labels into the current labels and logs the outcome. It then re-enables the refresh
 * button and device list that UpgradeButtonListener disabled before starting it.
 */
package com.st.stlinkupgrade.gui;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

final class ExitUpgradeWorker extends SwingWorker {
    private int selectedIndex;
    private UpgradeButtonListener upgradeListener;

    ExitUpgradeWorker(UpgradeButtonListener listener, int selectIndex) {
        super();
        this.upgradeListener = listener;
        this.selectedIndex = selectIndex;
    }

    @Override
    public final void done() {
        // Starting from a nonzero value means that when get() throws, the result is not zero and
        // the exit-upgrade branch below is skipped.
        long result = 52L;

        try {
            result = (Long) this.get();
        } catch (InterruptedException | ExecutionException ex) {
            this.upgradeListener.mainFrame.deviceManager.log3("Can't get result from programming task");
        }

        // Programming finished, hide the progress bar
        this.upgradeListener.mainFrame.upgradeProgressBar.setVisible(false);

        if (result == 0L) {
            // Exit upgrade mode if everything went fine
            long exitUpdateResult;
            // Reached only after a zero programming result; the device is looked up again by the
            // same index that doInBackground used.
            exitUpdateResult = this.upgradeListener.mainFrame.deviceManager.exitUpgradeMode(this.upgradeListener.mainFrame.deviceManager.getDevice(this.selectedIndex));

            this.upgradeListener.mainFrame.upgradeButton.setEnabled(false);
            this.upgradeListener.mainFrame.setMassStorageVisible(false);
            this.upgradeListener.mainFrame.setChangeTypeVisible(false, false);
            this.upgradeListener.mainFrame.setMcoVisible(false, false);

            this.upgradeListener.mainFrame.openButton.setEnabled(true);
            // The current-firmware labels take the target texts directly instead of rereading the
            // device.
            this.upgradeListener.mainFrame.firmwareVersionLabel.setText(this.upgradeListener.mainFrame.targetFirmwareLabel.getText());
            this.upgradeListener.mainFrame.typeLabel.setText(this.upgradeListener.mainFrame.targetTypeLabel.getText());

            if (exitUpdateResult != 0L) {
                if (exitUpdateResult == 4L) {
                    // Lose device while exiting upgrade mode
                    this.upgradeListener.mainFrame.deviceManager.log3("ST-Link device lost when exiting upgrade mode.");
                } else {
                    // Other errors
                    this.upgradeListener.mainFrame.deviceManager.log3("Failure exiting upgrade mode (Error " + exitUpdateResult + ").");
                }
            } else {
                this.upgradeListener.mainFrame.deviceManager.log3("Upgrade successful.");
            }
        }

        // Re-enable the controls disabled when the upgrade was triggered
        this.upgradeListener.mainFrame.refreshButton.setEnabled(true);
        this.upgradeListener.mainFrame.deviceComboBox.setEnabled(true);
    }

    @Override
    protected final Object doInBackground() {
        // Runs on the worker thread; the returned value is what done() reads back through get()
        // and casts to Long.
        return this.upgradeListener.mainFrame.deviceManager.programFirmware(upgradeListener.mainFrame.deviceManager.getDevice(this.selectedIndex));
    }
}
