/*
 * A wizard page that edits the postal address and phone number of the contact held by the
 * controller. onOpen places labels, text fields, a country combo box and a save button at fixed
 * pixel positions and attaches the save listener. onShow loads the country list, selects the
 * contact's country and copies the contact's fields into the inputs, and onHide copies the inputs
 * back into that same contact object. The save button validates through isNextEnabled, writes the
 * inputs back through onHide, asks the controller to persist the contact and then switches to the
 * "ContactSurvey" page.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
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
import javax.swing.SwingConstants;

import welroren.bo.Contact;
import welroren.bo.Country;

public class AddressPage extends WizardPanel {
  ImageLabel arrow = new ImageLabel();

  JLabel heading = new JLabel();

  JLabel streetLabel = new JLabel();

  JTextField streetField = new JTextField();

  JTextField addressLine2Field = new JTextField();

  JLabel postalLabel = new JLabel();

  JTextField postalCodeField = new JTextField();

  JTextField cityField = new JTextField();

  JLabel countryLabel = new JLabel();

  JComboBox<Country> countryBox = new JComboBox<>();

  JLabel phoneLabel = new JLabel();

  JTextField phoneField = new JTextField();

  IconButton saveButton = new IconButton();

  @Override
  public void onOpen() {
		super.onOpen();

		// With a null layout every component is placed only by its setBounds call, so moving one
		// row means shifting the y values of all rows below it by hand.
		setLayout(null);
		setBackground(new Color(241, 245, 245));
		setSize(800, 600);
		
		add(arrow);
		arrow.setBounds(0, 36, 13, 11);
		
		heading.setText("Bitte erfassen Sie folgende Adressenangabe:");
		add(heading);
		heading.setForeground(Color.black);
    // Style 1 is Font.BOLD and 0 is Font.PLAIN: headings and input text are bold, field labels
    // plain.
    heading.setFont(new Font("Dialog", 1, 12));
		heading.setBounds(15, 30, 595, 24);
		
		streetLabel.setHorizontalAlignment(SwingConstants.LEFT);
		streetLabel.setText("Straße Hausnummer:");
		add(streetLabel);
		streetLabel.setForeground(Color.black);
    streetLabel.setFont(new Font("Dialog", 0, 12));
		streetLabel.setBounds(15, 55, 144, 24);
		
		add(streetField);
    streetField.setFont(new Font("Dialog", 1, 12));
		streetField.setBounds(159, 57, 451, 21);
		
		// The second address line has no label of its own and sits directly under the street field
		// in the same column at x 159.
		add(addressLine2Field);
    addressLine2Field.setFont(new Font("Dialog", 1, 12));
		addressLine2Field.setBounds(159, 81, 451, 21);
		
		postalLabel.setHorizontalAlignment(SwingConstants.LEFT);
		postalLabel.setText("Postleitzahl, Ort:");
		add(postalLabel);
		postalLabel.setForeground(Color.black);
    postalLabel.setFont(new Font("Dialog", 0, 12));
		postalLabel.setBounds(15, 109, 144, 24);
		
		add(postalCodeField);
    postalCodeField.setFont(new Font("Dialog", 1, 12));
		postalCodeField.setBounds(159, 111, 72, 21);
		
		// Postal code and city share one row: the postal field spans x 159 to 231 and the city
		// field starts 12 pixels later at 243.
		add(cityField);
    cityField.setFont(new Font("Dialog", 1, 12));
		cityField.setBounds(243, 111, 367, 21);
		
		countryLabel.setHorizontalAlignment(SwingConstants.LEFT);
		countryLabel.setText("Land:");
		add(countryLabel);
		countryLabel.setForeground(Color.black);
    countryLabel.setFont(new Font("Dialog", 0, 12));
		countryLabel.setBounds(15, 133, 144, 24);
		
		add(countryBox);
		countryBox.setBackground(Color.white);
		countryBox.setBounds(159, 135, 451, 21);
		
		phoneLabel.setHorizontalAlignment(SwingConstants.LEFT);
		phoneLabel.setText("Telefonnummer:");
		add(phoneLabel);
		phoneLabel.setForeground(Color.black);
    phoneLabel.setFont(new Font("Dialog", 0, 12));
		phoneLabel.setBounds(15, 157, 144, 24);
		
		add(phoneField);
    phoneField.setFont(new Font("Dialog", 1, 12));
		phoneField.setBounds(159, 159, 451, 21);

		saveButton.setText("speichern");
		saveButton.setActionCommand("Speichern");
		saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(saveButton);
		saveButton.setBounds(540, 467, 70, 18);
		saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
		saveButton.setIconKey("gfx/b_speichern_off.gif");
		saveButton.setRolloverKey("gfx/b_speichern_on.gif");

    arrow.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrow.setNormalIconPath("gfx/pfeil.gif");
    SaveListener listener = new SaveListener();
    saveButton.addActionListener(listener);
  }

	@Override
	public void onShow() {
		// Type 75 is loaded into the owning AppController first and then read back with
		// getSecPKIType; the lists are raw, so any entry that is not a Country fails the cast in
		// the loop below.
		List typeList = new ArrayList();
		typeList.add(Integer.valueOf(75));
		((AppController)getProcessMgr().getOwner()).loadSecPKITypes(typeList);
		List countryList = ((AppController)getProcessMgr().getOwner()).getSecPKIType(Integer.valueOf(75));
		Contact contact = getController().getContact();
		// default country id, used when the contact has none
		long id = 276l;
		if (contact.getCountryId() != null)
			id = contact.getCountryId().longValue();
		// When the list is null the combo box keeps whatever model and selection it already had.
		if (null != countryList) {
			Country selectedCountry = null;
			// The loop never stops early, so with duplicate ids the last matching country wins.
			// When nothing matches, the new DefaultComboBoxModel keeps its own default, the first
			// country of a non-empty list.
			for (Iterator i = countryList.iterator(); i.hasNext();) {
				Country country = (Country)i.next();
				if (country.getId().longValue() == id)
					selectedCountry = country;
			}
			DefaultComboBoxModel model = new DefaultComboBoxModel(countryList.toArray(new Country[0]));
			countryBox.setModel(model);
			if (selectedCountry != null)
				countryBox.setSelectedItem(selectedCountry);
		}
		streetField.setText(contact.getAddress1());
		addressLine2Field.setText(contact.getAddress2());
		postalCodeField.setText(contact.getZipCode());
		cityField.setText(contact.getCity());
		phoneField.setText(contact.getTelNr());
		streetField.requestFocus();
	}

	@Override
	public void onHide() {
		// onHide writes into the same Contact instance the controller returns, and it sets the
		// contact type id to 1 on every call.
		Contact contact = getController().getContact();
		contact.setContactTypeId(Long.valueOf(1l));
		contact.setAddress1(streetField.getText());
		contact.setAddress2(addressLine2Field.getText());
		contact.setCity(cityField.getText());
		contact.setZipCode(postalCodeField.getText());
		contact.setTelNr(phoneField.getText());
		Country country = (Country)countryBox.getSelectedItem();
		// With nothing selected, the contact's existing country id is left unchanged.
		if (null != country) {
			contact.setCountryId(country.getId());
		}
	}

	@Override
	public boolean isNextEnabled() {
		// The && chain stops at the first empty field, so only that field's checkNotEmpty call
		// runs, with the German field name passed as its second argument.
		return 
			checkNotEmpty(streetField.getText(), "die Strasse") &&
			checkNotEmpty(postalCodeField.getText(), "die Postleitzahl") &&
			checkNotEmpty(cityField.getText(), "den Ort") &&
			checkNotEmpty(phoneField.getText(), "die Telefonnummer");
	}

  public UserAdminPage getController() {
    // The cast fails with a ClassCastException if this page is hosted by a process manager that is
    // not a UserAdminPage.
    return (UserAdminPage)super.getProcessMgr();
  }

  /**
   * Nothing happens when validation fails. The contact is fetched before onHide fills it, and both
   * refer to the same object. An exception from updateContact is logged and shown in a dialog, and
   * in both outcomes the animation stops and the page switches to "ContactSurvey".
   */
  final void onSave(ActionEvent e) {
		if (isNextEnabled()) {
			BusyButton busyButton = new BusyButton();
			busyButton.startAnimation(saveButton);
			Contact contact = getController().getContact();
			onHide();
			try {
				getController().updateContact(contact);
			} catch (Exception ex) {
				Logger.logException(ex);
				new MessageDialog((Frame)getWindow(), 
					"Beim Anlegen der Adresse ist ein Fehler aufgetreten").show();
			}
			busyButton.stopAnimation();
			getController().display("ContactSurvey");
		}
  }

  class SaveListener implements ActionListener {
     @Override
     public void actionPerformed(ActionEvent e) {
       // Only events whose source is saveButton start a save.
       if (e.getSource() == saveButton) {
          onSave(e);
       }
     }
  }

}
