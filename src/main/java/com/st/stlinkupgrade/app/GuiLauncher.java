package com.st.stlinkupgrade.app;

/**
 * Builds and shows the main window on the Swing event thread.
 */
final class GuiLauncher implements Runnable {
    private StlinkUpgrader upgrader;

    GuiLauncher(StlinkUpgrader upgrader) {
        this.upgrader = upgrader;
    }

    @Override
    public final void run() {
        // Swing components must be built on the event dispatch thread, so this must run there.
        upgrader.window.initialize(upgrader);
    }
}
