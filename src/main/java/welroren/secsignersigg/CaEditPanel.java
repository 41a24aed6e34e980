/*
 * Form for the name and description of the trust center held as the selected CA in the
 * CaAdminPages process manager. onOpen builds the fixed-position controls and wires the save
 * button. onShow fills the form from the selected CA, or clears it when that CA has no id. onSave
 * validates the form, writes both fields back into that same CA object, stores it through the
 * process manager and then switches to another process.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

import welroren.secpki.bo.TrustedCA;

public class CaEditPanel extends BottomButtonsLayout {

    JTextField nameField = new JTextField();
    JTextField descriptionField = new JTextField();
    IconButton saveButton = new IconButton();
    JLabel nameLabel = new JLabel();
    JLabel descriptionLabel = new JLabel();
    JLabel titleLabel = new JLabel();
    ImageLabel arrowIcon = new ImageLabel();

    @Override
    public void onOpen() {
        super.onOpen();
        // With a null layout every component keeps the pixel bounds set below: labels start at x
        // 15, inputs at x 108, and the rows sit at y 72 and y 108, 36 pixels apart.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);
        add(nameField);
        nameField.setBounds(108, 72, 480, 24);
        add(descriptionField);
        descriptionField.setBounds(108, 108, 480, 24);
        saveButton.setText("Speichern");
        saveButton.setActionCommand("Speichern");
        saveButton.setContentAreaFilled(true);
        saveButton.setOpaque(true);
        saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(saveButton);
        saveButton.setBackground(Color.lightGray);
        saveButton.setBounds(528, 467, 80, 16);
        nameLabel.setText("Name:");
        add(nameLabel);
        nameLabel.setForeground(Color.black);
        // Font style 0 is Font.PLAIN; the title label below uses 1, which is Font.BOLD.
        nameLabel.setFont(new Font("Dialog", 0, 12));
        nameLabel.setBounds(15, 72, 100, 24);
        descriptionLabel.setText("Beschreibung:");
        add(descriptionLabel);
        descriptionLabel.setForeground(Color.black);
        descriptionLabel.setFont(new Font("Dialog", 0, 12));
        descriptionLabel.setBounds(15, 108, 100, 24);
        titleLabel.setText("Anlegen eines neuen Trustcenters:");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", 1, 12));
        titleLabel.setBounds(15, 30, 500, 24);
        arrowIcon.setText("jsecIconLabel");
        add(arrowIcon);
        arrowIcon.setBounds(0, 36, 13, 11);
        // Icons are looked up by path through the signer context's resources, so getProcessMgr
        // must already return a manager when onOpen runs.
        arrowIcon.setIconResolver(getProcessMgr().getSignerContext().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
        saveButton.setResolver(getProcessMgr().getSignerContext().getResources());
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");
        // One listener instance serves the button, and it forwards to onSave only for events whose
        // source is saveButton.
        SaveActionListener listener = new SaveActionListener();
        saveButton.addActionListener(listener);
    }

    @Override
    public void onShow() {
        // The selected CA must be non-null here because its id is read directly; a null id means
        // the object has not been stored yet, so the form starts empty in create mode.
        TrustedCA trustedCa = getContext().getSelectedCa();
        // an existing trust center is edited, otherwise a new one is created
        if(null != trustedCa.getId()) {
            nameField.setText(trustedCa.getName());
            descriptionField.setText(trustedCa.getDescription());
            titleLabel.setText("Bearbeiten des Trustcenters '" + trustedCa.getName() + "':");
        } else {
            nameField.setText("");
            descriptionField.setText("");
            titleLabel.setText("Anlegen eines neuen Trustcenters:");
        }
        nameField.requestFocus();
    }

    @Override
    public boolean isNextEnabled() {
        // The name is checked first, so with both fields empty the method returns false at the
        // name check and never checks the description.
        if(!checkNotEmpty(nameField.getText(), "den Namen eines TrustCenters"))
            return false;
        if(!checkNotEmpty(descriptionField.getText(), "die Beschreibung eines TrustCenters"))
            return false;
        else
            return true;
    }

    public CaAdminPages getContext() {
        // Throws ClassCastException if the process manager is not a CaAdminPages.
        return (CaAdminPages)super.getProcessMgr();
    }

    final void onSave(ActionEvent actionevent) {
        if(isNextEnabled()) {
            Cursor cursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Save and Next are disabled and the wait cursor is shown for the length of the
            // synchronous saveCaCheckSettings call, and then all three are restored.
            saveButton.setEnabled(false);
            getNextButton().setEnabled(false);
            // The fields are written into the object returned by getSelectedCa, and that same
            // object is passed to saveCaCheckSettings.
            TrustedCA trustedca = getContext().getSelectedCa();
            trustedca.setName(nameField.getText());
            trustedca.setDescription(descriptionField.getText());
            getContext().saveCaCheckSettings(trustedca, null, false, null);
            saveButton.setEnabled(true);
            getNextButton().setEnabled(true);
            setCursor(cursor);
            // The id is read after the save, so the branch follows whatever id the save leaves on
            // the object: a null id selects CASurvey, otherwise CAMenu.
            if(null == trustedca.getId())
                selectProcess("CASurvey");
            else
                selectProcess("CAMenu");
        }
    }

    class SaveActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent actionevent) {
            if(actionevent.getSource() == saveButton)
                onSave(actionevent);
        }

    }
}
