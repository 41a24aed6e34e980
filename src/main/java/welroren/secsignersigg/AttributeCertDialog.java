/*
 * Shows the attribute certificates known to the signer application as a list of text rows and lets
 * the user re-read the list, view a selected certificate's details, or pass a selected row to the
 * application's slot selection. `initLayout` must run before the dialog is shown, because
 * `refreshList` toggles buttons that it creates. `onShow` stores the session owner that the error
 * dialogs use, then rebuilds the list. All three buttons share one `ButtonListener`, which
 * dispatches on the event source. Each row index is reused directly as the index for `getSlotInfo`
 * and `selectSlot`.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
The Swing class <code>AttributeCertDialog</code> displays a list of the attribute certificates.
The user can read further certificates, view the details of a certificate
and remove certificates from the list.
*/
public class AttributeCertDialog extends WizardDialog
{
    /**
     * Set in `onShow` and used only to reach the GUI factory for message dialogs; the error paths
     * dereference it, so they rely on `onShow` having run first.
     */
    private SignerApplication session;

    // Form attributes
    WrappedLabel headerLabel = new WrappedLabel();
    WrappedLabel infoLabel = new WrappedLabel();
    ImageLabel arrowImage = new ImageLabel();

    JList<String> certList = new JList<String>();
    JScrollPane listScroll = new JScrollPane();

    private IconButton readButton;
    private IconButton detailsButton;
    private IconButton deleteButton;

    /**
    * Builds the layout of the dialog.
    */
    @Override
    public void initLayout()
    {
        super.initLayout();

        // With a null layout, every child is placed by the absolute `setBounds`/`setLocation`
        // calls below, and nothing moves when the dialog is resized.
        setLayout(null);

        ResourceJar rm = theme.getResources();

        // Buttons
        readButton = theme.createButtonWithFallback("gfx/b_attributzertifikat_lesen_off.gif", "gfx/b_attributzertifikat_lesen_on.gif",
                                   getString(91000004), 162);
        detailsButton = theme.createButtonWithFallback("gfx/b_signaturzertifikatdetails_off.gif", "gfx/b_signaturzertifikatdetails_on.gif",
                                      getString(91000027), 162);
        deleteButton = theme.createButtonWithFallback("gfx/b_aus_liste_loeschen_off.gif", "gfx/b_aus_liste_loeschen_on.gif",
                                     getString(91000005), 162);

        listScroll.setBounds(15, 117, 365, 206);
        listScroll.getViewport().add(certList);
        listScroll.setBackground(Color.white);
        add(listScroll);
        readButton.setLocation(400, 117);
        add(readButton);
        detailsButton.setLocation(400, 283);
        // Replaces the label given at creation with a different text resource.
        detailsButton.setLabel(getString(10010002));
        add(detailsButton);

        headerLabel.setText(getString(10010003));
        headerLabel.setFont(boldFont);
        headerLabel.setBounds(15, 47, 535, 58);
        add(headerLabel);
        deleteButton.setLocation(400, 305);
        add(deleteButton);

        infoLabel.setFont(normalFont);
        infoLabel.setBounds(15, 335, 535, 48);
        infoLabel.setText(getString(10010005));
        add(infoLabel);

        arrowImage.setBounds(0, 48, 13, 11);
        add(arrowImage);


		headerLabel.setForeground(dialogForegroundColor);
		infoLabel.setForeground(dialogForegroundColor);		

        readButton.setMnemonic('R');
        detailsButton.setMnemonic('D');
        deleteButton.setMnemonic('L');


        // The arrow image loads its icon through the theme's resource jar fetched above.
        arrowImage.setIconResolver(rm);
        arrowImage.setNormalIconPath("gfx/pfeil.gif");

        // Set listener
        ButtonListener bl;

        // A single listener instance serves all buttons, so a new button only needs a branch in
        // `actionPerformed`.
        bl = new ButtonListener();
        readButton.addActionListener(bl);
        detailsButton.addActionListener(bl);
        deleteButton.addActionListener(bl);
    }


	@Override
	public void onShow()
	{
    	// The owner is captured before the base class shows the page, so `session` is already set
    	// when `refreshList` and later clicks run.
    	session = getSession().getOwner();
		super.onShow();
        refreshList();
 		focusComponent(readButton);
	}
    
    private final MultiSignProcess getSession()
    {
        // The process manager must be a `MultiSignProcess`; any other type raises
        // `ClassCastException` in every caller.
        return (MultiSignProcess) getSecSignerProcessMgr();
    }

    //////////////////////////////////////////////////////////////////////////////
    // Additional methods
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Reads an attribute certificate.
    */
    private final void
    onReadClicked()
    {
    	SignerApplication app = getSession().getOwner();
        try
        {
            // Re-reading only rebuilds the list; when the application has no certificate store,
            // nothing happens.
            if (null != app.getCertificateStore()) refreshList(); // Fill the list
        }
        catch (SecSignerException se)
        {
        	// Status 4035 gets its own fixed message; any other status shows a generic text
        	// followed by the exception message.
        	if (se.getStatus() == 4035)
        		session.getGuiFactory().createMessageDialog(getParentWindow(),
									getString(90000067)).setVisible(true);
            else session.getGuiFactory().createMessageDialog(getParentWindow(),
									getString(92000502) + ": " + se.getMessage()).setVisible(true);


            focusComponent(getForwardButton());
        }
    }

    /**
    * Print details of an attribute cert from the list.
    */
    private final void
    onDetailsClicked()
    {
    	SignerApplication app = getSession().getOwner();
        String detailString = null;

        try
        {
            // `getSelectedIndex` returns -1 when no row is selected, which leads to the prompt to
            // select a certificate.
            int pos = certList.getSelectedIndex();
            if (pos >= 0)
            { // returns the certificate of the selected row (row counting starts at 0)
                AltCertificateParser cert = app.getSlotInfo(pos);
                detailString = cert.toString();
            }
            else
                session.getGuiFactory().createMessageDialog(
            		getParentWindow(),
                    getString(
                        90000027)) // Select a attribute certificate from the list.
                        .setVisible(true);
        }
        catch (Exception e)
        {
        	// On any failure `detailString` stays null, so the info window below is skipped after
        	// the error message.
        	Logger.exception(e);
            session.getGuiFactory().createMessageDialog(
            	getParentWindow(),
                    getString(90000018) // Can't retrieve certificate details
                     + e.getMessage())
                .setVisible(true);
        }
        focusComponent(getForwardButton());

        if (null != detailString) showInfo(getString(91000047), // Title
                                       	detailString, null);
    }

    /**
    * Refresh the list of attribute certificates.
    */
    private final void
    refreshList()
    {
    	SignerApplication app = getSession().getOwner();
        try
        {
            certList.removeAll();
            boolean found;
            // One row is built for each entry of the chains list, and row i takes its text from
            // `getSlotInfo(i)`. For example, two chains give two rows, each made of the prefix
            // text plus the serial number, with ": " and the attribute text appended when
            // attributes exist.
            List<?> v = app.getCertificateChains();
            List<String> vs = new ArrayList<String>();
 
            // Only a null chains list hides the details and delete buttons; an empty but non-null
            // list still counts as found.
            found = null != v;
            if (found)
            {
                for (int i = 0 ; i < v.size() ; i++)
                {
                    AltCertificateParser ca = app.getSlotInfo(i);
                    String s = getString(10010007) + ca.getSerialNumber();
                    String atts = ca.getAttributesString();
                    if (null != atts)
                        vs.add(s + ": " + atts);
                    else
                        vs.add(s);
                }
            }
            // `setListData` replaces the whole list model, so stale rows never remain.
            certList.setListData(vs.toArray(new String[] {}));

            detailsButton.setVisible(found);
            deleteButton.setVisible(found);

            if (found)
            {
                // The last row is selected; with three rows this is index 2.
                certList.setSelectedIndex(vs.size() - 1);
                focusComponent(getForwardButton());
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
    * Remove an attribute certificate from the list
    */
    private final void
    onDeleteClicked()
    {
    	SignerApplication app = getSession().getOwner();
        int pos = certList.getSelectedIndex();
        if (pos >= 0)
        {
            // The selected row index is handed to `selectSlot`, and the list is then rebuilt from
            // the application's current chains.
            app.selectSlot(pos);
            refreshList();
        }
        else
        {
            session.getGuiFactory().createMessageDialog(getParentWindow(),
									getString(90000027)).setVisible(true);
            // With nothing selected, focus goes back to the list so the user can pick a row.
            focusComponent(certList);
        }
    }

    private final void
    onListClicked()
    {
        // A list action is handled exactly like a click on the details button.
        onDetailsClicked();
    }


    //////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Button action listener.
    */
    class ButtonListener implements ActionListener
    {
        @Override
        public void
        actionPerformed(ActionEvent e)
        {
            // Dispatch compares object identity with the stored components, so only these exact
            // instances trigger a handler.
            Object source = e.getSource();

            if (source == readButton) onReadClicked();
            else if (source == detailsButton) onDetailsClicked();
            else if (source == deleteButton) onDeleteClicked();
            else if (source == certList) onListClicked();
        }
    } // ButtonListener.
} // Class AttributeCertDialog.
