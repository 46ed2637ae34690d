package com.st.stlinkupgrade.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Takes every device out of upgrade mode and ends the program when the window closes.
 */
final class WindowCloseListener extends WindowAdapter {
    private MainFrame myFrame;

    WindowCloseListener(MainFrame frame) {
        myFrame = frame;
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        // Every device is disconnected first, because nothing after System.exit runs.
        for (int i = 0; i < myFrame.deviceManager.getDeviceCount(); i++) {
            myFrame.deviceManager.getDevice(i).disconnect();
        }
        System.exit(0);
    }
}
