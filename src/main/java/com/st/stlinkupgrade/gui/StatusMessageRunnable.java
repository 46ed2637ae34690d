/*
 * Holds one message fixed at construction and, when run, shows it in the window's status label.
 */
package com.st.stlinkupgrade.gui;

final class StatusMessageRunnable implements Runnable {
    private MainFrame myFrame;
    private String text;

    StatusMessageRunnable(MainFrame frame, String text) {
        myFrame = frame;
        this.text = text;
    }

    @Override
    public final void run() {
        myFrame.statusLabel.setText(text);
    }
}
