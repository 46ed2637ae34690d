/*
 * Builds the ST-Link upgrade window and keeps its controls in step with the device selected in the
 * combo box. initialize must run first: it stores the upgrader, creates each control with its
 * listener, fills the device list, lays out the panels, hides the optional groups and fixes the
 * window's size limits. The listener and worker classes of this package read and write the
 * protected fields directly, and they call selectDevice and the visibility setters. showDevice
 * turns a FirmwareUpgrader's state into button states, labels and the change-type and MCO groups.
 * The static format methods turn firmware type codes into label text, and updateProgress and
 * showStatus queue their changes on the event dispatch thread.
 */
package com.st.stlinkupgrade.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import com.st.stlinkinterface.FirmwareVersion;
import com.st.stlinkupgrade.app.StlinkUpgrader;
import com.st.stlinkupgrade.core.FirmwareUpgrader;

/** MainFrame - main window of the ST-Link upgrade tool. */
public final class MainFrame extends JFrame {
    // Upgrader that enumerates and programs the connected devices
    protected StlinkUpgrader deviceManager;

    // GUI controls
    protected JButton openButton;
    /**
     * Enabled only when showDevice finds the selected device ready and not upgrading;
     * UpgradeButtonListener disables it again while an upgrade runs.
     */
    protected JButton upgradeButton;
    protected JButton refreshButton;
    protected JLabel firmwareVersionLabel;
    protected JLabel typeLabel;
    protected JLabel targetFirmwareLabel;
    protected JLabel targetTypeLabel;
    private JLabel stlinkIdLabel;
    /**
     * Item i is upgrader device i, as filled by reloadDeviceList; UpgradeButtonListener relies on
     * that to map the selected index back to a device.
     */
    protected JComboBox deviceComboBox;
    protected boolean initialized = true;
    /**
     * Shown while a device is upgrading, and hidden by ExitUpgradeWorker when programming ends.
     */
    protected JProgressBar upgradeProgressBar;
    protected JProgressBar openProgressBar;
    protected JLabel statusLabel;
    /**
     * UpgradeButtonListener checks this box before applying a mass-storage mode;
     * setChangeTypeVisible unchecks it whenever the controls are hidden.
     */
    protected JCheckBox changeTypeCheckBox;
    protected JRadioButton noMassStorageRadio;
    protected JRadioButton withMassStorageRadio;

    /**
     * These spacers are hidden and shown together with their control groups, so a hidden group
     * leaves no empty gap in the BoxLayout.
     */
    private Component massStorageSpacer;
    private Component changeTypeSpacer;
    private Component mcoSpacer;
    private Component mcoBottomSpacer;
    private JLabel mcoOutputLabel;
    private JPanel mcoOptionsPanel;
    protected JRadioButton defaultMcoRadio;
    protected JRadioButton hseMcoRadio;
    protected JRadioButton offMcoRadio;
    /**
     * setMcoVisible shows this radio only while it is already selected, which showDevice does for
     * option bytes that match none of the other three choices.
     */
    private JRadioButton otherMcoRadio;

    /**
     * Basic method for initializing GUI.
     */
    public final void initialize(StlinkUpgrader upgrader) {
        // Must be set first, because the look-and-feel fallback, reloadDeviceList and the device
        // count check below all go through it.
        deviceManager = upgrader;

        addWindowListener(new WindowCloseListener(this));

        setTitle("STLinkUpgrade 3.3.5");
        try {
            // Set before any component is created, since Swing components take the look and feel
            // that is current when they are built.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            deviceManager.log3("Kept default look and feel");
        }

        // Set the window icon
        URL icon;
        // getResource returns null when the icon is missing, and the default window icon then
        // stays.
        if ((icon = getClass().getResource("icon.png")) != null) {
            setIconImage(new ImageIcon(icon).getImage());
        }

        // Created and register callback for all GUI controls
        openButton = new JButton();
        openButton.setText("Open in update mode");
        openButton.addActionListener(new OpenButtonListener(this));

        upgradeButton = new JButton();
        upgradeButton.setText("Upgrade");
        upgradeButton.addActionListener(new UpgradeButtonListener(this));

        refreshButton = new JButton();
        refreshButton.setText("Refresh device list");
        refreshButton.addActionListener(new RefreshButtonListener(this));

        JLabel currentFirmwareLabel = new JLabel("Current Firmware: ");
        JLabel versionLabel = new JLabel("Version: ");
        JLabel typeLabel = new JLabel("Type: ");
        firmwareVersionLabel = new JLabel("");
        this.typeLabel = new JLabel("");

        JLabel updateToLabel = new JLabel("Update to Firmware: ");
        targetFirmwareLabel = new JLabel("");
        targetTypeLabel = new JLabel("");

        JLabel stlinkLabel = new JLabel("ST-Link ID: ");
        stlinkIdLabel = new JLabel("");

        changeTypeCheckBox = new JCheckBox("Change Type (Require last USB driver from ST website, else do not use!)");
        changeTypeCheckBox.setSelected(false);
        changeTypeCheckBox.addItemListener(new ChangeTypeListener(this));

        deviceComboBox = new JComboBox();
        // Filled before DeviceSelectionListener is attached, so the items added here do not reach
        // that listener.
        reloadDeviceList();
        deviceComboBox.addActionListener(new DeviceSelectionListener(this));
        deviceComboBox.setMinimumSize(new Dimension(150, 0));
        deviceComboBox.setMaximumSize(new Dimension(500, 30));
        deviceComboBox.setPreferredSize(new Dimension(280, 30));

        // Selecting index 0 after attaching the listener lets it react to the first device. At
        // this point the progress bars, status label, radios and spacers below are still null,
        // which the null checks in showStatus, the visibility setters and showDevice allow for.
        if (deviceComboBox.getItemCount() > 0) {
            deviceComboBox.setSelectedIndex(0);
        }

        upgradeProgressBar = new JProgressBar();
        // Stays hidden until startProgress or showDevice reveals it.
        upgradeProgressBar.setVisible(false);

        openProgressBar = new JProgressBar();
        openProgressBar.setMaximumSize(new Dimension(30, 15));
        openProgressBar.setVisible(false);

        statusLabel = new JLabel("");

        // The two mass-storage radios share a group, so selecting one clears the other.
        ButtonGroup noMassStorageRadioButtonGroup = new ButtonGroup();
        noMassStorageRadio = new JRadioButton("no mass storage");
        noMassStorageRadioButtonGroup.add(noMassStorageRadio);
        noMassStorageRadio.addActionListener(new NoMassStorageListener(this));
        withMassStorageRadio = new JRadioButton("with mass storage");
        noMassStorageRadioButtonGroup.add(withMassStorageRadio);
        withMassStorageRadio.addActionListener(new WithMassStorageListener(this));

        mcoOutputLabel = new JLabel("MCO Output:");
        // The four MCO choices share one group, so selecting one clears the others.
        ButtonGroup mcoButtonGroup = new ButtonGroup();
        defaultMcoRadio = new JRadioButton("Default (HSI/2 8MHz)");
        mcoButtonGroup.add(defaultMcoRadio);
        hseMcoRadio = new JRadioButton("HSE/3 (8.33MHz)");
        mcoButtonGroup.add(hseMcoRadio);
        offMcoRadio = new JRadioButton("Off");
        mcoButtonGroup.add(offMcoRadio);
        otherMcoRadio = new JRadioButton("Other");
        mcoButtonGroup.add(otherMcoRadio);

        // Layout
        JPanel deviceListContainer = new JPanel();
        deviceListContainer.setLayout(new BoxLayout(deviceListContainer, BoxLayout.X_AXIS));
        deviceListContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        deviceListContainer.add(deviceComboBox);
        deviceListContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        deviceListContainer.add(refreshButton);
        deviceListContainer.add(Box.createRigidArea(new Dimension(5, 0)));

        deviceListContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel openContainer = new JPanel();
        openContainer.setLayout(new BoxLayout(openContainer, BoxLayout.X_AXIS));
        openContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        openContainer.add(openButton);
        openContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        openContainer.add(openProgressBar);
        openContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel stlinkIDPanel = new JPanel();
        stlinkIDPanel.setLayout(new BoxLayout(stlinkIDPanel, BoxLayout.X_AXIS));
        stlinkIDPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        stlinkIDPanel.add(stlinkLabel);
        stlinkIDPanel.add(stlinkIdLabel);
        stlinkIDPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel currentFirmwarePanel = new JPanel();
        currentFirmwarePanel.setLayout(new BoxLayout(currentFirmwarePanel, BoxLayout.X_AXIS));
        currentFirmwarePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        currentFirmwarePanel.add(currentFirmwareLabel);
        currentFirmwarePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel currentVersionPanel = new JPanel();
        currentVersionPanel.setLayout(new BoxLayout(currentVersionPanel, BoxLayout.X_AXIS));
        currentVersionPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        currentVersionPanel.add(versionLabel);
        currentVersionPanel.add(firmwareVersionLabel);
        currentVersionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel typeContainer = new JPanel();
        typeContainer.setLayout(new BoxLayout(typeContainer, BoxLayout.X_AXIS));
        typeContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        typeContainer.add(typeLabel);
        typeContainer.add(this.typeLabel);
        typeContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel radioButtonContainer = new JPanel();
        radioButtonContainer.setLayout(new BoxLayout(radioButtonContainer, BoxLayout.Y_AXIS));
        radioButtonContainer.add(noMassStorageRadio);
        radioButtonContainer.add(withMassStorageRadio);

        JPanel changeTypeContainer = new JPanel();
        changeTypeContainer.setLayout(new BoxLayout(changeTypeContainer, BoxLayout.X_AXIS));

        // The 48-pixel height keeps the row height for the change-type line, and
        // setChangeTypeVisible hides this spacer along with the checkbox.
        massStorageSpacer = Box.createRigidArea(new Dimension(5, 48));
        changeTypeContainer.add(massStorageSpacer);
        changeTypeContainer.add(changeTypeCheckBox);
        changeTypeContainer.add(radioButtonContainer);

        changeTypeContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        mcoOptionsPanel = new JPanel();
        // 2 by 2 grid: default and HSE on the first row, off and other on the second.
        mcoOptionsPanel.setLayout(new GridLayout(2, 2));
        mcoOptionsPanel.add(defaultMcoRadio);
        mcoOptionsPanel.add(hseMcoRadio);
        mcoOptionsPanel.add(offMcoRadio);
        mcoOptionsPanel.add(otherMcoRadio);

        JPanel mcoContainer = new JPanel();
        mcoContainer.setLayout(new BoxLayout(mcoContainer, BoxLayout.X_AXIS));

        mcoSpacer = Box.createRigidArea(new Dimension(5, 48));
        mcoContainer.add(mcoSpacer);
        // A preferred height of zero leaves the height to the layout, while 300 pixels sets the
        // label's width next to the options grid.
        mcoOutputLabel.setPreferredSize(new Dimension(300, 0));
        mcoContainer.add(mcoOutputLabel);
        mcoContainer.add(mcoOptionsPanel);

        mcoContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel updateToContainer = new JPanel();
        updateToContainer.setLayout(new BoxLayout(updateToContainer, BoxLayout.X_AXIS));
        updateToContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        updateToContainer.add(updateToLabel);
        updateToContainer.add(targetFirmwareLabel);
        updateToContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        updateToContainer.add(targetTypeLabel);
        updateToContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel upgradeContainer = new JPanel();
        upgradeContainer.setLayout(new BoxLayout(upgradeContainer, BoxLayout.X_AXIS));
        upgradeContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        upgradeContainer.add(upgradeButton);
        upgradeContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        upgradeContainer.add(upgradeProgressBar);
        upgradeContainer.add(Box.createRigidArea(new Dimension(5, 0)));
        upgradeContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel statusContainer = new JPanel();
        statusContainer.setLayout(new BoxLayout(statusContainer, BoxLayout.X_AXIS));
        statusContainer.add(Box.createRigidArea(new Dimension(5, 30)));
        statusContainer.add(statusLabel);

        statusContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Load image for logo
        JLabel stLogoLabel = null;
        // try-with-resources closes the stream. A missing resource gives null, and the window is
        // then built without a logo.
        try (final InputStream myStream = getClass().getResourceAsStream("stm32.jpg")) {
            if (myStream != null) {
                final BufferedImage myImg = ImageIO.read(myStream);
                if (myImg != null) {
                    // A width of 300 with height -1 makes getScaledInstance keep the image's
                    // aspect ratio.
                    Image newImg = myImg.getScaledInstance(300, -1, Image.SCALE_SMOOTH);
                    stLogoLabel = new JLabel(new ImageIcon(newImg));
                }
            }
        } catch (IOException ex) {
            deviceManager.log3("Failure loading image.");
        }

        // Create device list and stlink id container
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(Box.createRigidArea(new Dimension(0, 10)));
        top.add(deviceListContainer);
        top.add(Box.createRigidArea(new Dimension(0, 10)));
        top.add(openContainer);
        top.add(Box.createRigidArea(new Dimension(0, 10)));
        top.add(stlinkIDPanel);
        top.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Create bigger container for device list/stlink id and logo
        JPanel fullTop = new JPanel();
        fullTop.setLayout(new BorderLayout());
        fullTop.add(top, BorderLayout.CENTER);
        // Without a logo, the top area holds only the device controls.
        if (stLogoLabel != null) {
            stLogoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            fullTop.add(stLogoLabel, BorderLayout.EAST);
        }

        // Create Information container
        JPanel information = new JPanel();
        information.setLayout(new BoxLayout(information, BoxLayout.Y_AXIS));

        information.add(Box.createRigidArea(new Dimension(0, 10)));
        information.add(currentFirmwarePanel);
        information.add(Box.createRigidArea(new Dimension(0, 10)));
        information.add(typeContainer);
        information.add(Box.createRigidArea(new Dimension(0, 10)));
        information.add(changeTypeContainer);

        changeTypeSpacer = Box.createRigidArea(new Dimension(0, 10));
        information.add(changeTypeSpacer);

        information.add(mcoContainer);
        mcoBottomSpacer = Box.createRigidArea(new Dimension(0, 10));
        information.add(mcoBottomSpacer);

        information.add(currentVersionPanel);

        information.add(Box.createRigidArea(new Dimension(0, 10)));
        information.add(updateToContainer);
        information.add(Box.createRigidArea(new Dimension(0, 10)));
        information.add(upgradeContainer);
        information.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Add all containers in frame
        JPanel frameContent = new JPanel();
        frameContent.setLayout(new BorderLayout());
        frameContent.add(fullTop, BorderLayout.NORTH);
        frameContent.add(information, BorderLayout.SOUTH);

        JPanel mainFrame = new JPanel();
        mainFrame.setLayout(new BorderLayout());
        // Content sits at NORTH and the status line at SOUTH, with CENTER left empty, so extra
        // height from resizing goes between them.
        mainFrame.add(frameContent, BorderLayout.NORTH);
        mainFrame.add(statusContainer, BorderLayout.SOUTH);
        add(mainFrame);

        // Disable some controls by default
        upgradeButton.setEnabled(false);
        // The change-type and MCO calls pass true, so each one repacks the window through
        // packKeepingWidth.
        setMassStorageVisible(false);
        setChangeTypeVisible(false, true);
        setMcoVisible(false, true);

        // The open button is usable only when the upgrader found at least one device.
        if (deviceManager.getDeviceCount() > 0) {
            openButton.setEnabled(true);
        } else {
            openButton.setEnabled(false);
        }

        // The first pack lays the labels out; before that, getSize returns zero.
        pack();

        // Give the version and update-to labels the same width
        Dimension versionLabelSize = versionLabel.getSize();
        Dimension updateToLabelSize = updateToLabel.getSize();
        // For example, label widths of 60 and 130 both become 130, so the current version text and
        // the target firmware text start at the same x position.
        int maxWidth = Math.max(versionLabelSize.width, updateToLabelSize.width);
        Dimension newSize1 = new Dimension(maxWidth, versionLabelSize.height);
        Dimension newSize2 = new Dimension(maxWidth, updateToLabelSize.height);
        versionLabel.setSize(newSize1);
        versionLabel.setMaximumSize(newSize1);
        updateToLabel.setSize(newSize2);
        updateToLabel.setMaximumSize(newSize2);

        // The second pack applies the new maximum sizes.
        pack();

        // Force minimum size to disallow some container to disappear
        final Dimension remSize = getSize();
        // The packed size becomes the minimum, so no container can be squeezed away, and the
        // window may grow by at most 200 by 50 pixels.
        setMinimumSize(remSize);
        setMaximumSize(new Dimension(remSize.width + 200, remSize.height + 50));

        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Repacks after controls are shown or hidden, letting the height follow the content while the
     * width stays at least the current width. For example, hiding the MCO rows in a 600-pixel-wide
     * window packs it shorter but still 600 wide. The new height then becomes the minimum height,
     * and the old minimum width is restored.
     */
    private void packKeepingWidth() {
        // Saved because the minimum size is overwritten before pack.
        int sizeBefore = getMinimumSize().width;
        int currentWidth = getWidth();

        // Sharp lower bound to get actual minimal height
        setMinimumSize(new Dimension(currentWidth, 0));
        // pack cannot make the window narrower than currentWidth, and the zero minimum height lets
        // the window shrink vertically to its preferred height.
        pack();

        // Restore previous minimum size (allow less flexibility)
        setMinimumSize(new Dimension(sizeBefore, getSize().height));
    }

    /**
     * Show/hide the mass storage radio buttons, deselecting them when hidden.
     *
     * @param visible
     *            Set to true to show the mass storage radio buttons.
     */
    public final void setMassStorageVisible(boolean visible) {
        // The null check covers calls made before initialize has created the radios.
        if (noMassStorageRadio != null) {
            noMassStorageRadio.setVisible(visible);
            withMassStorageRadio.setVisible(visible);
            if (!visible) {
                noMassStorageRadio.setSelected(false);
                withMassStorageRadio.setSelected(false);
            }
        }
    }

    /**
     * Show/hide all the Change Type controls.
     *
     * @param visible
     *            Set to true to show Change Type controls.
     * @param packWindows
     *            Set to true to repack the window afterwards.
     */
    public final void setChangeTypeVisible(boolean visible, boolean packWindows) {
        // Unchecking the box when it is hidden means UpgradeButtonListener, which reads isSelected
        // without checking visibility, applies no protection mode for a device whose controls are
        // not shown.
        if (changeTypeCheckBox != null) {
            changeTypeCheckBox.setVisible(visible);

            if (!visible) {
                changeTypeCheckBox.setSelected(false);
            }
        }

        // The null checks on the spacers cover calls made before initialize has created them.
        if (massStorageSpacer != null) {
            massStorageSpacer.setVisible(visible);
        }

        if (changeTypeSpacer != null) {
            changeTypeSpacer.setVisible(visible);
        }

        // UpgradeButtonListener and ExitUpgradeWorker pass false, so hiding the controls there
        // does not resize the window.
        if (packWindows) {
            packKeepingWidth();
        }
    }

    /**
     * Show/hide all the MCO output controls. The "Other" option is only shown
     * while it is selected.
     *
     * @param visible
     *            Set to true to show MCO controls.
     * @param packWindow
     *            Set to true to repack the window afterwards.
     */
    public final void setMcoVisible(boolean visible, boolean packWindow) {
        if (mcoOutputLabel != null) {
            mcoOutputLabel.setVisible(visible);
        }

        if (mcoOptionsPanel != null) {
            mcoOptionsPanel.setVisible(visible);
        }

        if (defaultMcoRadio != null) {
            defaultMcoRadio.setVisible(visible);
        }

        if (hseMcoRadio != null) {
            hseMcoRadio.setVisible(visible);
        }

        if (offMcoRadio != null) {
            offMcoRadio.setVisible(visible);
        }

        if (otherMcoRadio != null) {
            // Other is visible only when the group is visible and Other is selected, so the user
            // cannot pick it directly.
            if (otherMcoRadio.isSelected() && visible) {
                otherMcoRadio.setVisible(true);
            } else {
                otherMcoRadio.setVisible(false);
            }
        }

        if (mcoSpacer != null) {
            mcoSpacer.setVisible(visible);
        }

        if (mcoBottomSpacer != null) {
            mcoBottomSpacer.setVisible(visible);
        }

        if (packWindow) {
            packKeepingWidth();
        }
    }

    /**
     * Update device combobox.
     */
    protected final void reloadDeviceList() {
        // Rebuilds the list from scratch, so item i matches deviceManager.getDevice(i); with zero
        // devices the box ends up empty.
        deviceComboBox.removeAllItems();

        for (int i = 0; i < deviceManager.getDeviceCount(); i++) {
            deviceComboBox.addItem(deviceManager.getDevice(i));
        }
    }

    /**
     * Select a device in device combobox from device's stlink ID.
     *
     * @param deviceId
     *            Device's stlink ID
     */
    protected final void selectDevice(String deviceId) {
        // Select the same device when scanning again.
        FirmwareUpgrader device = null;

        // A null id skips the search and goes straight to the first-device fallback, with no
        // status message.
        if (deviceId != null) {
            for (int i = 0; i < deviceManager.getDeviceCount(); i++) {
                FirmwareUpgrader curDevice = deviceManager.getDevice(i);

                // The loop does not stop at a match, so if two devices share a label, the later
                // one is selected.
                if (deviceId.equals(curDevice.getLabel())) {
                    deviceComboBox.setSelectedIndex(i);
                    device = curDevice;
                }
            }
        }

        // Fall back, select first device if device can't be found
        if (device == null) {
            // For example, if id A is no longer present but two devices are listed, index 0 is
            // selected and a not-found status is shown.
            if (deviceComboBox.getItemCount() > 0) {
                deviceComboBox.setSelectedIndex(0);
                device = (FirmwareUpgrader) deviceComboBox.getSelectedItem();

                if (deviceId != null) {
                    showStatus("Device " + deviceId + " not found. Selecting first one in the list.");
                }
            }
        }

        // Say that we can't find device if user added or removed a device
        if (device == null && deviceId != null) {
            // Reached with an id only when the list is empty, because otherwise the fallback would
            // have chosen the first item.
            showStatus("Device " + deviceId + " not found. No device connected.");
        }

        // Show device information in main window
        showDevice(device);
    }

    /**
     * Show device informations in main window.
     *
     * @param device
     *            Device displayed on main window
     */
    protected final void showDevice(FirmwareUpgrader device) {
        // A null device clears every label and disables open and upgrade, and setSelectedIndex(-1)
        // leaves the combo box with no selection.
        if (device == null) {
            // Disable controls when no device is selected
            deviceComboBox.setSelectedIndex(-1);
            openButton.setEnabled(false);
            upgradeButton.setEnabled(false);
            firmwareVersionLabel.setText("");
            targetFirmwareLabel.setText("");
            typeLabel.setText("");
            targetTypeLabel.setText("");
            stlinkIdLabel.setText("");

            setMassStorageVisible(false);
            setChangeTypeVisible(false, true);
            setMcoVisible(false, true);

            if (upgradeProgressBar != null) {
                upgradeProgressBar.setVisible(false);
            }

            return;
        }

        // Enable open button if device isn't already upgrading
        if (device.isUpgrading()) {
            // While an upgrade runs, the progress bar stays visible and the device cannot be
            // reopened.
            openButton.setEnabled(false);

            if (upgradeProgressBar != null) {
                upgradeProgressBar.setVisible(true);
            }
        } else {
            openButton.setEnabled(true);

            if (upgradeProgressBar != null) {
                upgradeProgressBar.setVisible(false);
            }
        }

        stlinkIdLabel.setText(device.getLabel());

        // Enable upgrade button if device open was successful and device isn't
        // already upgrading
        if (device.isReady() && !device.isUpgrading()) {
            upgradeButton.setEnabled(true);
        } else {
            upgradeButton.setEnabled(false);
        }

        // Target and current labels use the same firmware type but different info objects; a null
        // info shows Unknown.
        targetFirmwareLabel.setText(formatVersion(device.getFirmwareType(),
                device.getTargetInfo()));

        firmwareVersionLabel.setText(formatVersion(device.getFirmwareType(),
                device.getDeviceInfo()));

        typeLabel.setText(formatDeviceType(device.getFirmwareType(),
                device.getProtectionMode()));

        // Both type labels come from the same protection mode, so they read alike until
        // ExitUpgradeWorker copies the target text after a successful upgrade.
        targetTypeLabel.setText(formatDeviceType(device.getFirmwareType(),
                device.getProtectionMode()));

        // Show Change Type controls only for secured devices that can be upgraded.
        if (device.isSecured() && upgradeButton.isEnabled()) {
            // Secured and available
            int type = device.getFirmwareType();
            // These must stay the firmware types UpgradeButtonListener checks before applying a
            // protection mode. The radio captions come from MSC_OFF and MSC_CUSTOM, the modes that
            // listener passes to setProtectionMode.
            if (type == 9 || type == 5) {
                // Firmware types that can change type
                setChangeTypeVisible(true, true);

                // The captions are built with the same formatDeviceType call as the type labels,
                // so each radio reads like the type label would under that mode.
                noMassStorageRadio.setText(formatDeviceType(type, FirmwareUpgrader.MSC_OFF));
                withMassStorageRadio.setText(formatDeviceType(type, FirmwareUpgrader.MSC_CUSTOM));
            } else {
                // Other firmware types
                setChangeTypeVisible(false, true);
            }
        } else {
            // Not secured or not upgradable
            setChangeTypeVisible(false, true);
        }

        // Type 1 still passes through the rest of this method; formatVersion and formatDeviceType
        // give it fixed placeholder text.
        if (device.getFirmwareType() == 1) {
            showStatus("Unknown firmware type. Don't know how to upgrade.");
        }

        // Show/hide MCO controls depending on the device
        if (!device.isNeedsReset()) {
            // No MCO settings for this device
            setMcoVisible(false, true);
        } else {
            // Preselect the MCO option matching the current option bytes
            byte opt1 = device.getOptionLow();
            byte opt2 = device.getOptionHigh();
            defaultMcoRadio.setSelected(false);
            hseMcoRadio.setSelected(false);
            offMcoRadio.setSelected(false);
            otherMcoRadio.setSelected(false);

            // Checked in order, and the first match wins. Only the HSE test also looks at the high
            // byte. These are the low bytes UpgradeButtonListener writes for default, off and HSE,
            // and anything else selects Other.
            if (opt1 == (byte) 0xFF) {
                defaultMcoRadio.setSelected(true);
            } else if (opt1 == (byte) 0x00) {
                offMcoRadio.setSelected(true);
            } else if (opt1 == (byte) 0x02 && opt2 == (byte) 0x20) {
                hseMcoRadio.setSelected(true);
            } else {
                otherMcoRadio.setSelected(true);
            }

            // Called after the selection is set, because setMcoVisible decides whether Other is
            // visible from its selected state.
            setMcoVisible(true, true);
        }
    }

    /**
     * Builds the version text for a firmware type from the FirmwareVersion fields. For example,
     * type 7 with stlinkVersion 2, jtagVersion 37 and mscVersion 26 gives V2J37M26, while type 8
     * puts jtagVersion after the M letter.
     */
    public static String formatVersion(int fwType, FirmwareVersion version) {
        if (version == null) {
            return "Unknown";
        } else if (fwType == 1 || fwType == 0) {
            return "V0J0S0";
        } else if (fwType == 7) { // STM32 + Mass Storage + VCP
            return "V" + version.stlinkVersion + "J" + version.jtagVersion + "M" + version.mscVersion;
        } else if (fwType == 8) { // STM8 + Mass Storage + VCP
            return "V" + version.stlinkVersion + "M" + version.jtagVersion + "S" + version.swvVersion;
        } else if (fwType == 9) { // STM8/STM32 + VCP + Bridge
            return "V" + version.stlinkVersion + "J" + version.jtagVersion + "M" + version.mscVersion
                    + "B" + version.bridgeVersion + "S" + version.swvVersion;
        } else { // Standard Debugger
            // The remaining types give V, J and then a letter chosen by type before swvVersion: A
            // for 6, M for 5 and S otherwise. For example, type 2 with 2, 29 and 18 gives
            // V2J29S18.
            return "V" + version.stlinkVersion + "J" + version.jtagVersion
                    + ((fwType == 6 ? 'A' : ((fwType == 5 ? 'M' : 'S'))))
                    + version.swvVersion;
        }
    }

    /**
     * Maps a firmware type, and for types 5 and 9 also the protection mode, to the caption used by
     * the type labels and mass-storage radios; types outside 0 to 9 give Unknown.
     */
    public static String formatDeviceType(int fwType, int pomMode) {
        if (fwType == 1 || fwType == 0) { // Unknown
            return " ";
        }

        if (fwType == 2) { // STM32 Debug
            return "STM32 Debugger";
        }

        if (fwType == 3) { // STM8 Debug
            return "STM8 Debugger";
        }

        if (fwType == 4) { // STM8 + STM32 Debug
            return "STM8/STM32 Debugger";
        }

        if (fwType == 5) { // STM32 Debug + VCP, with or without mass storage
            // When isMassStorageProtection is true, the caption leaves mass storage out; type 9
            // below follows the same rule.
            if (FirmwareUpgrader.isMassStorageProtection(pomMode)) {
                return "STM32 Debug+VCP";
            } else {
                return "STM32 Debug+Mass storage+VCP";
            }
        } else if (fwType == 6) { // Debug + Audio
            return "STM32 Debugger+Audio";
        } else if (fwType == 7) { // STM32 + Mass Storage + VCP
            return "STM32 Debug+Mass storage+VCP";
        } else if (fwType == 8) { // STM8 + Mass Storage + VCP
            return "STM8 Debug+Mass storage+VCP";
        } else if (fwType == 9) { // STM8 + STM32 + VCP + Bridge, with or without mass storage
            if (FirmwareUpgrader.isMassStorageProtection(pomMode)) {
                return "STM8/STM32 Debug+2VCP+Bridge";
            } else {
                return "STM8/STM32 Debug+Mass storage+VCP+Bridge";
            }
        }

        return "Unknown";
    }

    /**
     * Sets the bar directly rather than through invokeLater, resetting the value to 0 and
     * switching off indeterminate mode before showing it.
     */
    public final void startProgress(int max) {
        if (upgradeProgressBar != null) {
            upgradeProgressBar.setMaximum(max);
            upgradeProgressBar.setValue(0);
            upgradeProgressBar.setIndeterminate(false);
            upgradeProgressBar.setVisible(true);
        }
    }

    public final void updateProgress(int value) {
        if (upgradeProgressBar != null) {
            // Queues the new value on the event dispatch thread through ProgressValueRunnable, and
            // skips it before initialize has created the bar.
            SwingUtilities.invokeLater(new ProgressValueRunnable(this, value));
        }
    }

    public final void showStatus(String text) {
        if (statusLabel != null) {
            // Queues the text on the event dispatch thread through StatusMessageRunnable; before
            // the status label exists, the message is dropped.
            SwingUtilities.invokeLater(new StatusMessageRunnable(this, text));
        }
    }
}
