/*
 * Holds one value fixed at construction and, when run, sets the upgrade progress bar to it.
 */
package com.st.stlinkupgrade.gui;

final class ProgressValueRunnable implements Runnable {
    private MainFrame myFrame;
    private int value;

    ProgressValueRunnable(MainFrame frame, int value) {
        myFrame = frame;
        this.value = value;
    }

    @Override
    public final void run() {
        myFrame.upgradeProgressBar.setValue(value);
    }
}
