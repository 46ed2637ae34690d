package com.st.stlinkupgrade.gui;

/**
 * Starts the upgrade worker; posted to the event dispatch thread by UpgradeButtonListener.
 */
final class ExecuteWorkerRunnable implements Runnable {
    private ExitUpgradeWorker worker;

    /**
     * The listener is not kept; starting the worker needs only the worker.
     */
    ExecuteWorkerRunnable(UpgradeButtonListener listener, ExitUpgradeWorker worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        worker.execute();
    }
}
