package com.st.stlinkupgrade.gui;

/**
 * Starts the open task; posted to the event dispatch thread by OpenButtonListener.
 */
final class OpenDeviceRunnable implements Runnable {
    private DeviceOpenTask openTask;

    /**
     * The frame is not kept; starting the task needs only the task.
     */
    OpenDeviceRunnable(MainFrame frame, DeviceOpenTask task) {
        openTask = task;
    }

    @Override
    public final void run() {
        openTask.execute();
    }
}
