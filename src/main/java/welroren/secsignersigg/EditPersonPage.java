/*
 * Edits the personal data of the Person attached to the user id held by UserAdminPage. onOpen
 * builds a fixed grid of label and text-field rows plus three icon buttons that share one
 * listener. onShow delegates to onResize, which copies the Person's values into the fields, or
 * attaches an empty Person if there is none. Saving runs validateInput, which checks both names
 * and parses the birth date into the birthDate field. saveData then copies every field back into
 * the Person, and assignPerson submits it before the UserIdMenu is displayed. The birthDate field
 * carries the parsed date between onResize, validateInput and saveData.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import welroren.user.bo.Person;

/**
 * Layout for edit person data
 */
public class EditPersonPage
        extends BottomButtonsLayout {

    @Override
    public void onOpen() {
        super.onOpen();
        // Null layout with absolute bounds: each row puts a 90-pixel-wide label at x 15 and its
        // text field at x 108, and rows step down by 36 pixels, from y 60 for the first name to y
        // 348 for the department.
        setLayout(null);
        this.setBackground(new Color(241, 245, 245));

        setSize(630, 507);
        this.add(iconLabel);
        iconLabel.setBounds(0, 36, 13, 11);

        headingLabel.setText("Bitte ergänzen Sie folgende persönliche Angaben:");
        this.add(headingLabel);
        headingLabel.setForeground(Color.black);
        // Font style 1 is bold, used for the heading and for the text typed into fields; style 0,
        // plain, is used for the field labels.
        headingLabel.setFont(new Font("Dialog", 1, 12));
        headingLabel.setBounds(15, 30, 595, 24);

        firstNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        firstNameLabel.setText("Vorname:");
        this.add(firstNameLabel);
        firstNameLabel.setForeground(Color.black);
        firstNameLabel.setFont(new Font("Dialog", 0, 12));
        firstNameLabel.setBounds(15, 60, 90, 24);
        this.add(firstNameField);
        firstNameField.setFont(new Font("Dialog", 1, 12));
        firstNameField.setBounds(108, 60, 256, 24);

        lastNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        lastNameLabel.setText("Nachname:");
        this.add(lastNameLabel);
        lastNameLabel.setForeground(Color.black);
        lastNameLabel.setFont(new Font("Dialog", 0, 12));
        lastNameLabel.setBounds(15, 96, 90, 24);
        this.add(lastNameField);
        lastNameField.setFont(new Font("Dialog", 1, 12));
        lastNameField.setBounds(108, 96, 256, 24);

        birthNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        birthNameLabel.setText("Geburtsname:");
        this.add(birthNameLabel);
        birthNameLabel.setForeground(Color.black);
        birthNameLabel.setFont(new Font("Dialog", 0, 12));
        birthNameLabel.setBounds(15, 132, 90, 24);
        this.add(birthNameField);
        birthNameField.setFont(new Font("Dialog", 1, 12));
        birthNameField.setBounds(108, 132, 256, 24);

        birthDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
        birthDateLabel.setText("Geburtsdatum:");
        this.add(birthDateLabel);
        birthDateLabel.setForeground(Color.black);
        birthDateLabel.setFont(new Font("Dialog", 0, 12));
        birthDateLabel.setBounds(15, 168, 90, 24);
        this.add(birthDateField);
        birthDateField.setFont(new Font("Dialog", 1, 12));
        // The birth date field is only 120 pixels wide, leaving room for the format hint to its
        // right.
        birthDateField.setBounds(108, 168, 120, 24);

        birthDateHintLabel.setHorizontalAlignment(SwingConstants.LEFT);
        birthDateHintLabel.setText("(Format: dd.mm.yyyy)");
        this.add(birthDateHintLabel);
        birthDateHintLabel.setForeground(Color.black);
        birthDateHintLabel.setFont(new Font("Dialog", 0, 12));
        // The hint starts at y 157, 11 pixels above the date row at y 168.
        birthDateHintLabel.setBounds(247, 157, 144, 24);

        birthPlaceLabel.setHorizontalAlignment(SwingConstants.LEFT);
        birthPlaceLabel.setText("Geburtsort:");
        this.add(birthPlaceLabel);
        birthPlaceLabel.setForeground(Color.black);
        birthPlaceLabel.setFont(new Font("Dialog", 0, 12));
        birthPlaceLabel.setBounds(15, 204, 90, 24);
        this.add(birthPlaceField);
        birthPlaceField.setFont(new Font("Dialog", 1, 12));
        birthPlaceField.setBounds(108, 204, 256, 24);

        nationalityLabel.setHorizontalAlignment(SwingConstants.LEFT);
        nationalityLabel.setText("Nationalität:");
        this.add(nationalityLabel);
        nationalityLabel.setForeground(Color.black);
        nationalityLabel.setFont(new Font("Dialog", 0, 12));
        nationalityLabel.setBounds(15, 240, 90, 24);
        this.add(nationalityField);
        nationalityField.setFont(new Font("Dialog", 1, 12));
        nationalityField.setBounds(108, 240, 256, 24);

        emailLabel.setHorizontalAlignment(SwingConstants.LEFT);
        emailLabel.setText("EMail:");
        this.add(emailLabel);
        emailLabel.setForeground(Color.black);
        emailLabel.setFont(new Font("Dialog", 0, 12));
        emailLabel.setBounds(15, 276, 90, 24);
        this.add(emailField);
        emailField.setFont(new Font("Dialog", 1, 12));
        emailField.setBounds(108, 276, 495, 24);

        orgLabel.setHorizontalAlignment(SwingConstants.LEFT);
        orgLabel.setText("Firma:");
        this.add(orgLabel);
        orgLabel.setForeground(Color.black);
        orgLabel.setFont(new Font("Dialog", 0, 12));
        orgLabel.setBounds(15, 312, 90, 24);
        this.add(orgField);
        orgField.setFont(new Font("Dialog", 1, 12));
        orgField.setBounds(108, 312, 495, 24);

        unitLabel.setHorizontalAlignment(SwingConstants.LEFT);
        unitLabel.setText("Abteilung:");
        this.add(unitLabel);
        unitLabel.setForeground(Color.black);
        unitLabel.setFont(new Font("Dialog", 0, 12));
        unitLabel.setBounds(15, 348, 90, 24);
        this.add(unitField);
        unitField.setFont(new Font("Dialog", 1, 12));
        unitField.setBounds(108, 348, 495, 24);

        manageAddressesButton.setText("Adressen pflegen");
        // This button and the extended data button both carry the command "OK"; the listener tells
        // them apart by event source, so the commands do not decide which handler runs.
        manageAddressesButton.setActionCommand("OK");
        manageAddressesButton.setContentAreaFilled(true);
        manageAddressesButton.setOpaque(true);
        manageAddressesButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(manageAddressesButton);
        manageAddressesButton.setBounds(419, 467, 109, 18);

        saveButton.setText("speichern");
        saveButton.setActionCommand("Speichern");
        saveButton.setContentAreaFilled(true);
        saveButton.setOpaque(true);
        saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(saveButton);
        saveButton.setBounds(540, 467, 70, 18);

        extendedDataButton.setText("Weitere Daten");
        extendedDataButton.setActionCommand("OK");
        extendedDataButton.setContentAreaFilled(true);
        extendedDataButton.setOpaque(true);
        extendedDataButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(extendedDataButton);
        extendedDataButton.setBounds(300, 467, 109, 18);

        saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");
        manageAddressesButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        manageAddressesButton.setIconKey("gfx/b_adressen_pfl_off.gif");
        manageAddressesButton.setRolloverKey("gfx/b_adressen_pfl_on.gif");
        extendedDataButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        extendedDataButton.setIconKey("gfx/b_extpersondata_off.gif");
        extendedDataButton.setRolloverKey("gfx/b_extpersondata_on.gif");
        iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        iconLabel.setNormalIconPath("gfx/pfeil.gif");

        // Register the ActionListener.
        ButtonActionListener lSymAction = new ButtonActionListener();
        saveButton.addActionListener(lSymAction);

        manageAddressesButton.addActionListener(lSymAction);

        extendedDataButton.addActionListener(lSymAction);
    }

    /**
     * Page will be shown
     */
    @Override
    public void onShow() {
        onResize();
    }

    /**
     * Load person entity and set values to GUI elements
     */
    @Override
    public void onResize() {
        Cursor cursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Precondition: UserAdminPage must already hold a user id; only its Person may be null.
        Person p = getUserAdminPage().getUserId().getPerson();

        if (p != null) {
            firstNameField.setText(p.getFirstName());
            lastNameField.setText(p.getLastName());
            birthNameField.setText(p.getBirthFamilyName());
            nationalityField.setText(p.getNationality());
            // Keeps the loaded date so saveData has a value even if the date text is never
            // reparsed.
            birthDate = p.getBirthDate();

            if (birthDate != null) {
                // SHORT style in the default locale, the same style validateInput parses with, so
                // the displayed text is in the form validateInput expects.
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                birthDateField.setText(df.format(birthDate));
            }

            birthPlaceField.setText(p.getBirthPlace());
            emailField.setText(p.getEmail());
            orgField.setText(p.getOrganizationName());
            unitField.setText(p.getOrganizationUnit());
        } else {
            // With no Person, an empty one is attached to the user id so that saveData and onSave
            // always find a Person to write into; the text fields are not cleared in this branch.
            getUserAdminPage().getUserId().setPerson(new Person());
        }

        saveButton.requestFocus();
        setCursor(cursor);
    }

    /**
     * Save person entity with values from GUI elements
     */
    public void saveData() {
        // Overwrites every listed property with the current field text, empty strings included. It
        // relies on onResize having ensured a Person exists, and it writes birthDate as last set
        // by validateInput or onResize.
        Person p = getUserAdminPage().getUserId().getPerson();
        p.setFirstName(firstNameField.getText());
        p.setLastName(lastNameField.getText());
        p.setBirthFamilyName(birthNameField.getText());
        p.setNationality(nationalityField.getText());
        p.setBirthDate(birthDate);
        p.setBirthPlace(birthPlaceField.getText());
        p.setEmail(emailField.getText());
        p.setOrganizationName(orgField.getText());
        p.setOrganizationUnit(unitField.getText());
    }

    /**
     * Validate data entered by user
     * @return <code>true</code> if all data are valid, otherwise <code>false</code>
     */
    public boolean validateInput() {
        boolean lValidated = true;

        // checkNotEmpty receives the field text and a German phrase naming the field. The else-if
        // chain reports only the first failing check, first name before last name, and the birth
        // date is parsed only when both names pass.
        if (!checkNotEmpty(firstNameField.getText(),
                           "den Vornamen")) {
            lValidated = false;
        }
        else if (!checkNotEmpty(lastNameField.getText(),
                           "den Nachnamen")) {
            lValidated = false;
        }
        else {
            // Blank or whitespace-only text sets birthDate to null, so the saved Person ends up
            // with no birth date.
            if (birthDateField.getText().trim().isEmpty()) {
                birthDate = null;
            }
            else {
                // Reset before parsing so a failed parse leaves birthDate null rather than the
                // earlier value.
                birthDate = null;
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

                try {
                    // Parses the untrimmed text with the locale's SHORT pattern.
                    // DateFormat.parse(String) reads from the start and ignores trailing
                    // characters, and default lenient parsing rolls out-of-range parts forward, so
                    // day 32 of January becomes the first of February.
                    birthDate = df.parse(birthDateField.getText());
                }
                catch (ParseException ex) {
                    MessageDialog msgDlg = new MessageDialog((Frame)getWindow(),
                                                   "Bitte erfassen Sie Ihr Geburtsdatum im Format " +
                                                   df.format(new Date()));
                    msgDlg.show();
                    lValidated = false;
                }                
            }
        }

        return lValidated;
    }

    public UserAdminPage getUserAdminPage() {
        return (UserAdminPage)super.getProcessMgr();
    }

    /**
     * Runs only when validation passes; otherwise nothing is saved and the page stays as it is.
     */
    final void onSave(ActionEvent event) {
        if (validateInput()) {
            // The busy animation runs on the save button during assignPerson. It is stopped after
            // both success and failure, because the exception is caught before that point.
            BusyButton btnBusy = new BusyButton();
            btnBusy.startAnimation(saveButton);
            saveData();
            try {
                // saveData has to run first so the Person submitted here holds the values from the
                // fields.
                getUserAdminPage().assignPerson(getUserAdminPage().getUserId().getPerson());
            }
            catch (Exception ex) {
                Logger.logException(ex);
                // The name in the message comes from the Person, which already carries the new
                // field values written by saveData.
                MessageDialog msgDlg = new MessageDialog((Frame)getWindow(),
                        "Beim Update der Benutzerdaten von " + getUserAdminPage().getUserId().getPerson().getFirstName() + " " +
                                                 getUserAdminPage().getUserId().getPerson().getLastName() +
                                                 " ist ein Fehler aufgetreten");
                msgDlg.show();
            }

            btnBusy.stopAnimation();

            // The UserIdMenu is displayed whether or not assignPerson threw.
            getUserAdminPage().display("UserIdMenu");
        }
    }

    final void onExtendedData(ActionEvent event) {
        // Switches pages without calling saveData, so edits in the fields are not copied into the
        // Person.
        getUserAdminPage().display("EditExtendedPersonalData");
    }

    final void onContactSurvey(ActionEvent event) {
        // Saves first, passing null because onSave ignores its event, then selects ContactSurvey.
        // selectProcess runs even when validation failed and nothing was saved; on success it
        // follows the UserIdMenu display already done by onSave.
        onSave((ActionEvent)null);
        selectProcess("ContactSurvey");
    }

    /**
     * ActionListner for button handling
     */
    class ButtonActionListener
            implements ActionListener {

        /**
         * Event called by button events
         * @param event ActionEvent
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            Object lObject = event.getSource();

            // Routes by event source: save, address maintenance via onContactSurvey, or extended
            // data.
            if (lObject == saveButton) {
                onSave(event);
            } else if (lObject == manageAddressesButton) {
                onContactSurvey(event);
            } else if (lObject == extendedDataButton) {
                onExtendedData(event);
            }
        }
    }

    ImageLabel iconLabel = new ImageLabel();
    JLabel headingLabel = new JLabel();
    JLabel firstNameLabel = new JLabel();
    JTextField firstNameField = new JTextField();
    JLabel lastNameLabel = new JLabel();
    JTextField lastNameField = new JTextField();
    JLabel birthNameLabel = new JLabel();
    JTextField birthNameField = new JTextField();
    JLabel birthDateLabel = new JLabel();
    JTextField birthDateField = new JTextField();
    JLabel birthDateHintLabel = new JLabel();
    JLabel birthPlaceLabel = new JLabel();
    JTextField birthPlaceField = new JTextField();
    JLabel nationalityLabel = new JLabel();
    JTextField nationalityField = new JTextField();
    JLabel emailLabel = new JLabel();
    JTextField emailField = new JTextField();
    JLabel orgLabel = new JLabel();
    JTextField orgField = new JTextField();
    JLabel unitLabel = new JLabel();
    JTextField unitField = new JTextField();
    IconButton manageAddressesButton = new IconButton();
    IconButton saveButton = new IconButton();
    IconButton extendedDataButton = new IconButton();
    /**
     * Birth date loaded from the Person or parsed from the field; null means no birth date.
     */
    private Date birthDate;
}
