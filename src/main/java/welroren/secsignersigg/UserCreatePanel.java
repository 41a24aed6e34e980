/*
 * Shows a wizard form for the address, contact data, country and Mandant of a new user, and
 * registers that user with SecPKI. onShow loads the Mandant and country lists through the owner
 * controller and passes them to FormLoader on the event thread. FormLoader fills both combo boxes,
 * derives a user id and subject data from the card certificate when the person has no last name
 * yet, and copies the stored contact values into the fields. The request button disables itself
 * and runs CreateUserThread, which validates, writes the fields back through saveInput and calls
 * registerUser. When the server answers 323 and the user confirms, it repeats the call with the
 * non-repudiation check turned off.
 */
package welroren.secsignersigg;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import welroren.bo.Contact;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.user.bo.Person;

public class UserCreatePanel extends WizardPanel {

    /**
     * Copied in onShow from the options' isContactRequired. When it is false, validateInput
     * accepts any input, including empty fields.
     */
    private boolean adminRightsRequired;

    ImageLabel arrowIconTop = new ImageLabel();
    ImageLabel arrowIconContact = new ImageLabel();
    /**
     * Unlike the factory-made buttons elsewhere, this one is built directly and gets its icons and
     * listener in onOpen.
     */
    IconButton requestAdminButton = new IconButton();
    JLabel companyAddressLabel = new JLabel();
    JLabel contactDataLabel = new JLabel();
    JLabel streetLabel = new JLabel();
    JLabel zipCityLabel = new JLabel();
    JLabel phoneLabel = new JLabel();
    JLabel emailLabel = new JLabel();
    JTextField streetField = new JTextField();
    JTextField zipField = new JTextField();
    JTextField cityField = new JTextField();
    JLabel countryLabel = new JLabel();
    /**
     * countryBox and orgBox start empty. FormLoader replaces their models once the lists are
     * loaded.
     */
    JComboBox<Country> countryBox = new JComboBox<Country>();
    JTextField phoneField = new JTextField();
    JTextField emailField = new JTextField();
    JComboBox<Org>  orgBox = new JComboBox<Org>();
    JLabel orgLabel = new JLabel();
    
    @Override
    public void onOpen() {
        super.onOpen();

        //////////////////////////////////////////////////////////////////////////
        // Vorgang
        //////////////////////////////////////////////////////////////////////////
        setLayout(null);
        setBackground(new java.awt.Color(241, 245, 245));
        // The layout is null, so every child below is placed by its own setBounds call inside this
        // 630 by 507 area.
        setSize(630, 507);
        
        // Spitzen Dreiecke/Pfeile
        add(this.arrowIconTop);
        arrowIconTop.setBounds(0, 36, 13, 11);
        add(this.arrowIconContact);
        arrowIconContact.setBounds(0, 212, 13, 11);
        
        // Administratorrechte beantragen
        this.requestAdminButton.setText("> Administratorrechte beantragen");
        requestAdminButton.setActionCommand("Speichern");
        requestAdminButton.setContentAreaFilled(true);
        requestAdminButton.setOpaque(true);
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        requestAdminButton.setCursor(cursor);
        add(this.requestAdminButton);
        // The request button sits in the bottom-right corner, below all the form rows.
        this.requestAdminButton.setBounds(380, 465, 228, 20);
        
        // Anleitung fuer den Vorgang
        this.companyAddressLabel.setText("Bitte erfassen Sie Ihre Firmenanschrift:");
        add(this.companyAddressLabel);
        companyAddressLabel.setForeground(java.awt.Color.black);
        companyAddressLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        companyAddressLabel.setBounds(15, 30, 432, 24);
       
        this.contactDataLabel.setText("Bitte erfassen Sie Ihre Kontaktdaten:");
        add(contactDataLabel);
        contactDataLabel.setForeground(java.awt.Color.black);
        contactDataLabel.setFont(new java.awt.Font("Dialog", 1, 12));
        contactDataLabel.setBounds(15, 206, 432, 24);
       
        // Labels
        this.streetLabel.setHorizontalAlignment(2);
        this.streetLabel.setText("Strasse Hausnummer:");
        add(streetLabel);
        streetLabel.setForeground(java.awt.Color.black);
        streetLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        streetLabel.setBounds(15, 60, 130, 24);
        
        // Alignment 2 is SwingConstants.LEFT, the same as for the other field labels.
        this.zipCityLabel.setHorizontalAlignment(2);
        this.zipCityLabel.setText("Postleitzahl, Ort:");
        add(zipCityLabel);
        zipCityLabel.setForeground(java.awt.Color.black);
        zipCityLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        zipCityLabel.setBounds(15, 96, 130, 24);
        
        this.phoneLabel.setHorizontalAlignment(2);
        this.phoneLabel.setText("Telefon:");
        add(phoneLabel);
        phoneLabel.setForeground(java.awt.Color.black);
        phoneLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        phoneLabel.setBounds(15, 242, 130, 24);
        
        this.emailLabel.setHorizontalAlignment(2);
        this.emailLabel.setText("EMail:");
        add(emailLabel);
        emailLabel.setForeground(java.awt.Color.black);
        emailLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        emailLabel.setBounds(15, 278, 130, 24);
       
        // Eingabe-Felder
        add(this.streetField);
        streetField.setFont(new java.awt.Font("Dialog", 1, 12));
        streetField.setBounds(158, 60, 330, 24);
        add(zipField);
        zipField.setFont(new java.awt.Font("Dialog", 1, 12));
        // Zip and city share the row at y 96. The zip field is 60 wide, and the city field runs
        // from 230 to 488, the same right edge as the street field (158 + 330).
        zipField.setBounds(158, 96, 60, 24);
        add(cityField);
        cityField.setFont(new java.awt.Font("Dialog", 1, 12));
        cityField.setBounds(230, 96, 258, 24);
        
        this.countryLabel.setHorizontalAlignment(2);
        this.countryLabel.setText("Land:");
        add(countryLabel);
        countryLabel.setForeground(java.awt.Color.black);
        countryLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        countryLabel.setBounds(15, 132, 130, 24);
        add(countryBox);
        countryBox.setBackground(java.awt.Color.white);
        countryBox.setBounds(158, 132, 330, 24);
        
        add(phoneField);
        phoneField.setFont(new java.awt.Font("Dialog", 1, 12));
        phoneField.setBounds(158, 242, 330, 24);
        add(emailField);
        emailField.setFont(new java.awt.Font("Dialog", 1, 12));
        emailField.setBounds(158, 278, 330, 24);
        
        add(orgBox);
        orgBox.setBackground(java.awt.Color.white);
        // The Mandant row at y 168 sits between the country row at y 132 and the contact header at
        // y 206.
        orgBox.setBounds(158, 168, 330, 24);
        
        this.orgLabel.setHorizontalAlignment(2);
        this.orgLabel.setText("Mandant:");
        add(orgLabel);
        orgLabel.setForeground(java.awt.Color.black);
        orgLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        orgLabel.setBounds(15, 168, 130, 24);
        
        // The off and on icons give the button its normal and rollover images from the client
        // resources.
        requestAdminButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        requestAdminButton.setIconKey("gfx/b_zug_bean_off.gif");
        requestAdminButton.setRolloverKey("gfx/b_zug_bean_on.gif");
        
        arrowIconTop.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIconTop.setNormalIconPath("gfx/pfeil.gif");
        arrowIconContact.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIconContact.setNormalIconPath("gfx/pfeil.gif");
        
        // requestAdminButton is the only control with a listener, so it is the only way to start
        // registration.
        StartButtonListener listener = new StartButtonListener();
        requestAdminButton.addActionListener(listener);
        
    }

    @Override
    public void beforeBack() {
        runBackAction();
    }

    @Override
    public void onShow() {
        // The saved cursor is restored by FormLoader at the end of its run, so the wait cursor
        // lasts through loading and form filling.
        Cursor cursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        adminRightsRequired = ((AppOptions) getProcessMgr().getSecPkiClient().getOptions()).isContactRequired();
        // SecPKI-Typen: 95 = Mandanten, 75 = Laender
        List types = new ArrayList();
        types.add(Integer.valueOf(95));
        types.add(Integer.valueOf(75));
        ((AppController)getProcessMgr().getOwner()).loadSecPKITypes(types);
        // Either list may be null. FormLoader then leaves the matching combo box unchanged.
        List orgs = ((AppController)getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(95));
        List countries = ((AppController)getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(75));
        FormLoader formLoader = new FormLoader(cursor, orgs, countries);
        // invokeLater runs the model and field updates on the event thread, and onShow returns
        // before the form is filled.
        SwingUtilities.invokeLater(formLoader);
    }

    /**
     * Writes the fields into the controller's Person and Contact objects. Nothing is sent to the
     * server here, because registerUser reads them later.
     */
    public void saveInput() {
        Person person2 = getController().getPerson();
        Contact contact = getController().getContact();
        person2.setEmail(emailField.getText());
        contact.setAddress1(streetField.getText());
        contact.setZipCode(zipField.getText());
        contact.setCity(cityField.getText());
        contact.setTelNr(phoneField.getText());
        // Every save fixes the contact type to 1.
        contact.setContactTypeId(Long.valueOf(1));
        Country country = (Country)countryBox.getSelectedItem();
        // With no country selected, the contact keeps the id it already had.
        if (null != country) contact.setContactId(country.getId());
    }

    public boolean validateInput() {
        if (adminRightsRequired) {
            // The && chain stops at the first field that fails, in the order street, zip, city,
            // phone and email, so later fields are not checked.
            return checkNotEmpty(streetField.getText(), "die Strasse und Hausnummer")
                    && checkNotEmpty(zipField.getText(), "die Postleitzahl")
                    && checkNotEmpty(cityField.getText(), "den Ort")
                    && checkNotEmpty(phoneField.getText(), "die Telefonnummer")
                    && checkNotEmpty(emailField.getText(), "die EMailadresse");
        } else {
            return true;
        }
    }

    public PkiAdminSession getController() {
        return (PkiAdminSession)super.getProcessMgr();
    }

    /**
     * The button is disabled to block a second registration while one is running. CreateUserThread
     * enables it again when it finishes.
     */
    final void startUserCreation(ActionEvent event) {
        requestAdminButton.setEnabled(false);
        CreateUserThread createUserThread = new CreateUserThread();
        // Priority 5 equals Thread.NORM_PRIORITY.
        createUserThread.setPriority(5);
        createUserThread.start();
    }

    /**
     * Validates and saves the form, then calls registerUser until it no longer needs to retry. It
     * always restores the cursor and re-enables the button at the end.
     */
    class CreateUserThread extends Thread {

        @Override
        public void run() {
            Cursor cursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // When validation fails, registration is skipped and only the cleanup at the end runs.
            if (validateInput()) {
                saveInput();
                // The first attempt always asks the server to check the non-repudiation flag.
                boolean nonRepudiationChecked = true;
                boolean nonRepudiationMissing = true;
                while (nonRepudiationMissing) {
                    // The flag is cleared at the start of each pass, so the loop ends unless a
                    // confirmed 323 answer sets it again.
                    nonRepudiationMissing = false;
                    // When no Mandant is selected, for example when the org list was null, the
                    // loop ends without registering.
                    Org org = (Org) orgBox.getSelectedItem();
                    if (null == org) break;
                    // The user id, person and the selected Mandant's short name come from the
                    // controller and the combo box, and saveInput has already updated the person.
                    UserPinResponse result = getController().registerUser(getController().getUserId(), getController().getPerson(), org.getShortName(), nonRepudiationChecked);
                    // A null result ends the loop without any message.
                    if (null != result) {
                        // 323: non-repudiation-Flag fehlt; nach Bestaetigung ohne diese Pruefung erneut anlegen
                        if (323 == result.getStatusCode()) {
                            MessageDialog dialog = new MessageDialog((Frame)getWindow(), "Hinweis",
                                        "<html>Das non-repudiation-Flag des Signaturzertifikats ist nicht gesetzt."
                                                + "<p>Möchten Sie den Nutzer trotzdem anlegen?</html>",
                                        null,
                                        getController().getSignerContext(),
                                        true);
                            dialog.setVisible(true);
                            // Worked trace: the first call with the check on returns 323 and the
                            // user confirms, so the second call runs with the check off. A return
                            // of 0 then shows success. If the user declines instead, the loop ends
                            // without registering.
                            nonRepudiationMissing = dialog.isConfirmed();
                            if (nonRepudiationMissing) nonRepudiationChecked = false;
                        } else if (0 == result.getStatusCode()) {
                            // Status 0 means success: a confirmation is shown and the wizard moves
                            // to the InitSmardCard process. Any other status ends the loop
                            // silently.
                            MessageDialog dialog = new MessageDialog((Frame)getWindow(),
                                "Hinweis",
                                "Der neue Benutzer wurde in SecPKI angelegt. Der Administrator kann den neuen Benutzer nun zu Gruppen zuordnen.");
                            dialog.setVisible(true);
                            selectProcess("InitSmardCard");
                        }
                    }
                }
            }
            // The cursor is restored and the request button enabled again on every path.
            setCursor(cursor);
            // Re-enabling goes through invokeLater, so the button changes on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    requestAdminButton.setEnabled(true);
                }
            });
        }

    }

    class StartButtonListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == requestAdminButton)
                startUserCreation(event);
        }

    }

    /**
     * Carries the lists and the cursor saved in onShow to the event thread. It fills the combo
     * boxes, completes the person from the card certificate when needed, and copies stored values
     * into the fields.
     */
    class FormLoader implements Runnable {

        private List orgs;
        private List countries;
        Cursor restoreCursor;

        FormLoader(Cursor restoreCursor,
                List orgs,
                List countries) {
            this.restoreCursor = restoreCursor;
            this.orgs = orgs;
            this.countries = countries;
        }

        @Override
        public void run() {
            // A null country list leaves countryBox with its previous model.
            if (null != countries) {
                DefaultComboBoxModel model;
                Country dtCountry = null;
                // The loop scans every entry, so if several countries have id 276, the last one is
                // selected.
                for (Iterator iter = countries.iterator(); iter.hasNext();) {
                    Country country = (Country)iter.next();
                    // 276 = Deutschland
                    if (country.getId().intValue() == 276)
                        dtCountry = country;
                }
                model = new DefaultComboBoxModel(countries.toArray(new Country[0]));
                countryBox.setModel(model);
                // Without an id-276 entry, a non-empty DefaultComboBoxModel keeps its first
                // country selected.
                if (dtCountry != null)
                    countryBox.setSelectedItem(dtCountry);
            }
            if (null != orgs) {
                // A DefaultComboBoxModel built from a non-empty array selects its first element,
                // so CreateUserThread sees a non-null Mandant whenever the list has entries.
                DefaultComboBoxModel model = new DefaultComboBoxModel(orgs.toArray(new Org[0]));
                orgBox.setModel(model);
            }
            Person person2 = getController().getPerson();
            Contact contact = getController().getContact();
            // A null last name means the person is not yet filled. The user id is then built by
            // the client, and subject attributes are copied from the card certificate if one
            // exists.
            if (null == person2.getLastName()) {
                try {
                    ServiceRegistry filEnc = (ServiceRegistry)getProcessMgr().getSecPkiClient();
                    getController().setUserId(filEnc.buildUserId());
                    X509Cert certificate = filEnc.getCertificate();
                    if (null != certificate) {
                        PemUtils.applySubjectAttributes(certificate, person2);
                    }
                } catch (Exception e) {
                    // Failures here are only logged, and the fields below are still filled from
                    // whatever the person and contact hold.
                    Logger.logException(e);
                }
            }
            // A null value from the contact leaves the matching field empty, because
            // JTextField.setText(null) clears the text.
            streetField.setText(contact.getAddress1());
            cityField.setText(contact.getCity());
            zipField.setText(contact.getZipCode());
            phoneField.setText(contact.getTelNr());
            emailField.setText(person2.getEmail());
            streetField.requestFocus();
            // The cursor is restored here, at the end of form filling, rather than in onShow.
            setCursor(restoreCursor);
        }

    }

}
