package com.st.stlinkupgrade.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ChangeTypeListener implements ItemListener {
    private MainFrame myFrame;

    ChangeTypeListener(MainFrame frame) {
        myFrame = frame;
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // The mass storage radio buttons follow the check box state on each toggle.
        myFrame.setMassStorageVisible(myFrame.changeTypeCheckBox.isSelected());
        // Repacks, so the window widens to the radio buttons beside the box.
        myFrame.setChangeTypeVisible(true, true);
    }
}
