package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

import welroren.secpki.bo.TrustedCA;

/**
 * Panel for the OCSP URL of the selected trust center. The URL entered here is written to the CA
 * and saved through the controller.
 */
public class OcspUrlPanel extends WizardPanel
{
    /**
     * trust CA of the user's organization which settings are to be changed
     */
    private TrustedCA trustCA = null;

    /**
     * "Speichern" button
     */
    private IconButton saveButton = new IconButton();

    /**
     * Title label
     */
    private JLabel titleLabel = new JLabel();

    /**
     * Bullet icon label
     */
    private ImageLabel iconLabel = new ImageLabel();

    /**
     * Hint label
     */
    private JLabel hintLabel = new JLabel();
    
    /**
     * OCSP URL label
     */
    private JLabel ocspLabel = new JLabel();

    /**
     * text field with an OCSP URL
     */
    private JTextField ocspUrlField = new JTextField();

    /**
     * Routes clicks on the save button to onSaveClicked. Events from any other source are ignored.
     */
    class SaveButtonListener implements ActionListener
    {

        /**
         * Invoked when the user presses the "Speichern" button to save the
         * OCSP URL.
         * 
         * @param e
         *            the action event, its source is checked
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == saveButton)
            {
                onSaveClicked(e);
            }
        }
    }

    // -----------------------------------------------------------
    /**
     * Constructs a new panel.
     */
    public OcspUrlPanel()
    {
        super();
    }

    /**
     * Sets layout, some members and adds the subcomponents.
     */
    @Override
    public void onOpen()
    {
        super.onOpen();

        // With a null layout, every component needs setBounds below. A component added without
        // bounds has zero size and does not show.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        {
            // set attributes for panel's components
            add(saveButton);
            saveButton.setText("Speichern");
            saveButton.setOpaque(true);
            saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            saveButton.setBackground(Color.lightGray);
            saveButton.setBounds(492, 468, 120, 16);
            add(titleLabel);
            titleLabel.setForeground(Color.black);
            titleLabel.setFont(new java.awt.Font("Dialog", 1, 12));
            titleLabel.setBounds(15, 30, 500, 24);
            add(iconLabel);
            iconLabel.setBounds(0, 37, 13, 11);
            hintLabel
                    .setText("Hier sollte nur dann eine URL eingetragen werden, wenn diese in den Benutzerzertifikaten des Trustcenters fehlt.");
            hintLabel.setBounds(15, 224, 800, 24);
            hintLabel.setForeground(Color.black);
            hintLabel.setFont(new java.awt.Font("Dialog", 0, 12));
            add(hintLabel);
            ocspLabel.setText("OCSP URL:");
            add(ocspLabel);
            ocspLabel.setForeground(Color.black);
            ocspLabel.setFont(new java.awt.Font("Dialog", 0, 12));
            ocspLabel.setBounds(15, 254, 80, 24);
            add(ocspUrlField);
            ocspUrlField.setBounds(96, 254, 500, 24);
        }

        // set icons for panel's common components
        iconLabel.setIconResolver(getProcessMgr().getSecPkiClient()
                .getResources());
        iconLabel.setNormalIconPath("gfx/pfeil.gif");
        saveButton.setResolver(getProcessMgr().getSecPkiClient()
                .getResources());
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");

        // register the listener of the save button
        SaveButtonListener handleSaveClicked = new SaveButtonListener();
        saveButton.addActionListener(handleSaveClicked);
    }

    /**
     * Refreshes the content of this panel.
     */
    @Override
    public void onShow()
    {
        onResize();
    }

    /**
     * Shows the OCSP URL of the current CA. The CA is retrieved from the
     * application controller.
     */
    @Override
    public void onResize()
    {
        // disable the buttons until the data population is finished
        Cursor oldCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        saveButton.setEnabled(false);
        getBackButton().setEnabled(false);
        trustCA = getController().getSelectedCa();
        titleLabel.setText("Dienstadressen des OCSP-Servers des Trustcenters '"
                + trustCA.getName() + "':");
        ocspUrlField.setEnabled(true);
        // Shows the URL currently stored on the CA. The field is enabled so it can be edited right
        // away.
        ocspUrlField.setText(trustCA.getOcspUrl());
        ocspUrlField.requestFocus();
        saveButton.setEnabled(true);
        getBackButton().setEnabled(true);
        setCursor(oldCursor);
    }

    /**
     * Writes the entered OCSP URL to the current CA and passes it to the
     * controller for saving
     */
    private final void saveOcspUrl()
    {
        // The CA object is changed before the controller call. No URL list is passed, and the flag
        // is false.
        trustCA.setOcspUrl(ocspUrlField.getText());
        getController().saveCaCheckSettings(trustCA, null, false, null);
    }

    /**
     * Checks that an OCSP URL has been entered.
     */
    @Override
    public boolean isNextEnabled()
    {
        // An empty field blocks saving. checkNotEmpty is given the wording used for this field in
        // its message.
        return checkNotEmpty(ocspUrlField.getText(),
                "die URL zur Überprüfung eines Zertifikates");
    }

    /**
     * Returns the controller of this panel
     * 
     * @return the controller of this panel
     */
    public CaAdminPages getController()
    {
        return (CaAdminPages) super.getProcessMgr();
    }

    /**
     * Invoked when the user presses the "Speichern" button to save the user
     * selection.
     * 
     * @param event
     *            parameter of this method is ignored
     */
    final void onSaveClicked(ActionEvent event)
    {
        // Nothing is saved and the panel stays open while the OCSP URL field is empty.
        if (isNextEnabled())
        {
            // disable the buttons until the URL is saved
            Cursor oldCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            saveButton.setEnabled(false);
            getBackButton().setEnabled(false);
            saveOcspUrl();
            saveButton.setEnabled(true);
            getBackButton().setEnabled(true);
            setCursor(oldCursor);
            // After saving, the view returns to the CA menu.
            selectProcess("CAMenu");
        }
    }

}
