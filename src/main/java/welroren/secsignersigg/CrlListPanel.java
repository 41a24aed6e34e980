package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAURL;

/**
 * CrlListPanel lists the Certificate Revocation Lists (CRLs) stored in the data base.
 */
public class CrlListPanel extends WizardPanel
{
  private List<TrustedCAURL> trustedCaUrls;

  /**
   * Compared with the combo's index in onUrlChanged; while it stays at -1, every change differs
   * from it and starts a reload.
   */
  private int selectedIndex3 = -1;

	private JLabel statusLabel = new JLabel();
  private JPanel listPanel = new JPanel();
  private JLabel headerLabel = new JLabel();
  private ImageLabel arrowIcon = new ImageLabel();
  private JLabel urlLabel = new JLabel();
  private JComboBox<TrustedCAURL> urlCombo = new JComboBox<>();
  /**
   * The table name "CRLHistoryList" selects the stored table configuration used by load().
   */
  private SelectableTable historyTable = new SelectableTable("CRLHistoryList");
  private IconButton exportButton = new IconButton();

  /**
   * Creates the layout of CrlListPanel and its inner components.
   */
  @Override
  public void onOpen()
  {
    super.onOpen();
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);
    statusLabel.setText("Die Sperrlisten (CRLs) werden gesucht ...");
    add(statusLabel);
    statusLabel.setBackground(new Color(204, 204, 204));
    statusLabel.setForeground(Color.black);
    statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    statusLabel.setBounds(15, 432, 480, 24);
    listPanel.setLayout(null);
    add(listPanel);
    listPanel.setBackground(Color.white);
    listPanel.setBounds(15, 96, 595, 336);

    headerLabel.setText("Folgende Sperrlisten (CRLs) wurden bezogen:");
    add(headerLabel);
    headerLabel.setForeground(Color.black);
    headerLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    headerLabel.setBounds(15, 30, 600, 24);

    arrowIcon.setText("jsecIconLabel");
    add(arrowIcon);
    arrowIcon.setBounds(0, 36, 13, 11);

    urlLabel.setText("URL der Sperrliste:");
    add(urlLabel);
    urlLabel.setForeground(Color.black);
    urlLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    urlLabel.setBounds(15, 60, 110, 24);
    add(urlCombo);
    urlCombo.setBackground(Color.white);
    urlCombo.setBounds(120, 60, 490, 24);
    exportButton.setText("Export");
    ResourceJar r = getProcessMgr().getSecPkiClient().getResources();
    exportButton.setResolver(r);
    exportButton.setIconKey("gfx/b_export_off.gif");
    exportButton.setRolloverKey("gfx/b_export_on.gif");
    exportButton.setBounds(480, 466, 120, 18);
    add(exportButton);
    arrowIcon.setIconResolver(r);
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    // The table fills the whole list panel, so the list panel must have its bounds set before this
    // line.
    historyTable.setBounds(0, 0, listPanel.getBounds().width, listPanel.getBounds().height);

    try
    {
      historyTable.load(getProcessMgr().getSecPkiClient().getOptions(), CRLHistory.class, (Frame) this.getWindow());
    }
    catch(SecSignerException ex)
    {
      Logger.logException(ex);
      Logger.logInfo("SelectableTable init: " + ex.getMessage());
      // If the table cannot be loaded, onOpen returns early, so neither listener is attached and
      // the panel stays passive.
      return;
    }
    // Mode 0 is passed as given; exportCrl reads a single selected object.
    historyTable.setTableSelectionMode(0);
    listPanel.add(historyTable);

    // The event actions are defined in the following inner class.
    ItemListener myItemListener = new UrlItemListener();
    urlCombo.addItemListener(myItemListener);
    
    // The event actions are defined in the following inner class.
    ActionListener myActionListener = new ExportListener();
    exportButton.addActionListener(myActionListener);
    
  } // onOpen

  @Override
  public void onShow()
  {
    onResize();
  }

// onResize overrides the same defined in class BasePanel in order to set the infotexts
// according to the current selected Trust-Center.

  @Override
	public void onResize()
  {
    // Setting the wait cursor
    Cursor oldCursor = this.getCursor();
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Unlike the import panel, the button bar is only disabled here, not hidden.
		this.setButtonsEnabled(false);

    // Set the selected CA Nick name.
    TrustedCA selectedCa = getTrustCenter().getSelectedCa();
    // Set the CA name into the header line.
    headerLabel.setText(
				"Für das Trustcenter '"
					+ selectedCa.getName()
					+ "' wurden folgende Sperrlisten (CRLs) bezogen:");

    // Get the list of CRL URLs of the selected CA.
    trustedCaUrls = selectedCa.getCrlUrls();
    // ...set the list of CRL URLs for the selected CA. 
    if (null != trustedCaUrls)
    {
      // ...fill trusted CA URL combobox.
      List<TrustedCAURL> modList = new ArrayList<>(trustedCaUrls.size());
      modList.addAll(trustedCaUrls);
      DefaultComboBoxModel<TrustedCAURL> model = new DefaultComboBoxModel<>(modList.toArray(new TrustedCAURL[0]));
      this.urlCombo.setModel(model);
      // Setting the model and the index can also fire itemStateChanged, which may start its own
      // LoadHistoryThread in addition to the one below.
      this.urlCombo.setSelectedIndex(0); // Sets the first index of URL combobox.
  
      // Start the thread to fill the list with the CRL(s) data.
      Thread t = new LoadHistoryThread();
      // Loading runs off the event thread; the cursor is reset right after the start, not when
      // loading ends.
      t.start();
    }
    // Resetting the standard cursor
    this.setCursor(oldCursor);
    this.setButtonsEnabled(true);
    this.setMessageLabelText("");
  } // onResize
  
  /**
   * This method updates the table listing the stored CRLs.<br>
   * Called by LoadHistoryThread after receiving the CRL(s) from the TC-Server.
   */
  public void showHistory(List<CRLHistory> histList)
  {
    try
    {
      // The rows are cleared first so that the rows of another URL do not mix with the new ones.
      historyTable.refresh();

      // Add revocation list information to table.
      historyTable.addObjects(histList);

      if(!histList.isEmpty())
      {
        // A failed scroll is ignored so that the count is still shown.
        try
        {
          // Scroll to the first row.
          historyTable.scrollToRow(0);
        }
        catch(Exception ignored)
        {
        }
        int sigHistoryCount = histList.size();
        statusLabel.setText("Es wurden " + sigHistoryCount +
                            " Sperrlisten (CRLs) in der Datenbank gefunden.");
      }
      else
        statusLabel.setText("Es wurden keine Sperrlisten (CRLs) in der Datenbank gefunden.");
    }
    catch(Exception ex)
    {
      Logger.logException(ex);
    }
  } // showHistory

  /**
   * getTrustCenter returns the CA administration pages this panel belongs to.
   */
  public CaAdminPages getTrustCenter()
  {
    return (CaAdminPages) super.getProcessMgr();
  }

  /**
   * This method is called by ExportListener.actionPerformed().
	 * It exports a selected CRL list to the file system.
   */
  final void exportCrl()
  {
    // The cast to AppOptions is needed for getWorkingDirectory.
    AppOptions options = (AppOptions) this.getProcessMgr().getSecPkiClient().getOptions();
    CRLHistory sigHist = (CRLHistory) historyTable.getSelectedObject();
    if(null != sigHist)
    {
      byte[] crl = sigHist.getCrl();
      // The CRL bytes are only present when the server was set up to store them; otherwise the
      // export stops with a log entry.
      if(null == crl)
      {
        Logger.logError("CRL has not been stored in data base. [Set option 'secappserver.crl.store=on']");
        return;
      }

      try
      {
        File dir = new File(options.getCrlDir());
        JFileChooser dialog = new JFileChooser();
        // The file name is suggested from the record id, e.g. id 17 gives "CRL_with_ID_17.crl" in
        // the working directory.
        dialog.setSelectedFile(new File(dir, "CRL_with_ID_" + sigHist.getId() + ".crl"));
        dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        dialog.setDialogTitle("Sperrliste als Datei exportieren");
        // Only cancel is checked; an error result goes on to getSelectedFile.
        if(JFileChooser.CANCEL_OPTION == dialog.showSaveDialog(CrlListPanel.this.getWindow()))
          return;

        File chosenFile = dialog.getSelectedFile();
        if(null != chosenFile)
        {
          FileUtils.writeFile(chosenFile, crl);
          Logger.logInfo("Exported CRL to file '" + chosenFile + "'.");
        }
      }
      catch(IOException ex)
      {
        Logger.logError("Could not export CRL to file system: " + ex);
      }
    }
    else
      Logger.logInfo("No CRL selected.");
  }

  /**
   * This method is called by UrlItemListener.itemStateChanged().
   */
  final void onUrlChanged(ItemEvent e)
  {
    // Skips the reload only when the index equals selectedIndex3.
    if(selectedIndex3 != urlCombo.getSelectedIndex())
    {
      // Start a thread to fill the list with the CRL(s) data.
      LoadHistoryThread t = new LoadHistoryThread();
      t.setPriority(Thread.NORM_PRIORITY);
			t.start();
    }
  } // onUrlChanged

  class LoadHistoryThread extends Thread
  {
    // Loads the CRL history of the selected URL and shows it in the table.

    @Override
    public void run()
    {
      CrlListPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      boolean sending = true;
      // An index of -1 means the combo is empty or has no selection; no request is sent then.
      int index = CrlListPanel.this.urlCombo.getSelectedIndex();
      // Verifications.
      if(0 > index)
        sending = false;
      // Request the CRL history from the Trust-Center, if an URL is selected.
      if(sending)
      {
        CrlHistoryListResponse resp = CrlListPanel.this.getTrustCenter().loadCrlInfo(trustedCaUrls.get(index).getId().intValue());
        if(null != resp)
        {
          // Only status code 0 updates the table; any other status leaves the old rows in place
          // without a message.
          if(0 == resp.getStatusCode())
          {
            List<CRLHistory> histList = resp.getCrlHistory();
            if(null != histList)
              CrlListPanel.this.showHistory(histList);
          }
        }
      }

      // The default cursor is always set at the end, not the cursor that was there before.
      CrlListPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } // run
  }

// Inner class that listens for combo item changes events and calls method.

  class UrlItemListener implements ItemListener
  {
    // itemStateChanged waits for URL change events and invokes the event handler.

    @Override
    public void itemStateChanged(ItemEvent e)
    {
      Object o = e.getSource();
      if(o == CrlListPanel.this.urlCombo)
      {
        CrlListPanel.this.onUrlChanged(e);
      }
    }
  }
  
// Inner class that handles the export button and exports the selected CRL.

  class ExportListener implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Object o = e.getSource();
      if(o == CrlListPanel.this.exportButton)
      {
        CrlListPanel.this.exportCrl();
      }
    }
  }
}
