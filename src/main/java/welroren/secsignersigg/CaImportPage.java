/*
 * Shows the trust centers accepted by SecPKI in a table with each one's last CRL download, and
 * lets the user pick one or start a certificate batch import. onOpen builds the fixed-position
 * layout and loads the table. onShow calls onResize, which fetches the CA list, queries CRL dates
 * for CAs with CRL URLs and fills the table on the Swing event thread. rowToCaMap links each
 * displayed row to its TrustedCA, so isNextEnabled can store the chosen CA in the CaAdminPages
 * controller. The import button instead stores an empty TrustedCA and switches to the import
 * process.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import welroren.secpki.bo.TrustedCA;

public class CaImportPage extends BottomButtonsLayout 
{
	/**
	 * Set in onResize and kept in fields so the Runnable passed to invokeAndWait can read them.
	 * crlDates stays null when no dates could be queried.
	 */
	private List<TrustedCA> trustCAs;
	private Map<Long, Date> crlDates;
	
	IconButton importButton = new IconButton();
	JLabel lastImportLabel = new JLabel();
	JPanel tablePanel = new JPanel();
	JLabel headerLabel = new JLabel();
	ImageLabel iconLabel = new ImageLabel();
	JLabel statusLabel = new JLabel();
	StyledLabel caTable = new StyledLabel("listOfCAs");
	
	/**
	 * CaTableRow does not override equals or hashCode, so lookups match only the exact row objects
	 * created in populateCaTable.
	 */
	HashMap<CaTableRow, TrustedCA> rowToCaMap = new HashMap<CaTableRow, TrustedCA>();
	
    @Override
    public void onOpen()
    {
    	super.onOpen();

        // With a null layout nothing is placed automatically, so every component below gets fixed
        // bounds through setBounds.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);
        tablePanel.setLayout(null);
        add(tablePanel);

        tablePanel.setBackground(Color.white);
        tablePanel.setBounds(15, 60, 595, 372);

        headerLabel.setText("Übersicht aller in SecPKI akzeptierten Trustcenter für diesen Mandant:");

        add(headerLabel);
        headerLabel.setForeground(Color.black);
        headerLabel.setFont(new Font("Dialog", 1, 12));
        headerLabel.setBounds(15, 30, 500, 24);

        iconLabel.setText("jsecIconLabel");

        add(iconLabel);
        iconLabel.setBounds(0, 36, 13, 11);

        statusLabel.setText("Die Trustcenter werden gesucht ...");

        add(statusLabel);
        statusLabel.setBackground(new Color(204, 204, 204));
        statusLabel.setForeground(Color.black);
        statusLabel.setFont(new Font("Dialog", 0, 12));
        statusLabel.setBounds(15, 432, 480, 24);

        importButton.setContentAreaFilled(true);
        
        importButton.setOpaque(true);

        importButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        importButton.setBounds(15, 467, 220, 18);
        importButton.setText("Zertifikatsstapel importieren");

        add(importButton);
 
        lastImportLabel.setForeground(Color.black);
        lastImportLabel.setFont(new Font("Dialog", 0, 12));
        lastImportLabel.setBounds(15, 497, 420, 18);
        lastImportLabel.setVisible(false); // shown once a last import is recorded
        add(lastImportLabel);

        // The table fills the panel at its size set above, 595 by 372, starting at 0,0 inside the
        // panel.
        caTable.setBounds(0, 0, tablePanel.getBounds().width, tablePanel.getBounds().height);
          
        try
        {
        	// If loading fails the method returns here, so the table, the icons and both listeners
        	// are never attached.
        	caTable.load(getProcessMgr().getSecPkiClient().getOptions(), CaTableRow.class, (Frame)getWindow());
        }
        catch (SecSignerException sseInit)
        {
			Logger.logException(sseInit);
			Logger.logInfo("SelectableTable init: " + sseInit.getMessage());
        	return;
        }
        
        caTable.sortByColumn(0);
        
        tablePanel.add(caTable);
        tablePanel.setBounds(15, 55, 595, 372);
        
        iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        iconLabel.setNormalIconPath("gfx/pfeil.gif");

        importButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        importButton.setIconKey("gfx/b_import_cerificate_stack_off.gif");
        importButton.setRolloverKey("gfx/b_import_cerificate_stack_on.gif");

        ImportButtonListener actionListener = new CaImportPage.ImportButtonListener(); 
        importButton.addActionListener(actionListener);
        
        caTable.addTableMouseListener(new MouseAdapter()
        {
                @Override
                public void mouseClicked(MouseEvent mouseevent)
                {
        			// isNextEnabled is checked first because it stores the selected CA in the
        			// controller, or shows a message and blocks navigation when nothing is
        			// selected.
        			if (mouseevent.getClickCount() == 2 && CaImportPage.this.isNextEnabled())
        			{
        				CaImportPage.this.runNextAction();
        			}
                }
        });
    }
    
    @Override
    public void onShow()
    {
    	caTable.requestFocus();
    	// onResize does the data refresh, so each time the page is shown the CA list is reloaded.
    	onResize();
    }

    @Override
    public void onResize()
    {
		Cursor prevCursor = getCursor();
		// The wait cursor and the disabled buttons block importing or moving on while the list is
		// fetched. Both are restored at the end, even when the fetch fails.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		importButton.setEnabled(false);
		getNextButton().setEnabled(false);

		AppController controller = (AppController)getProcessMgr().getOwner(); 
		TrustedCaListResponse response = controller.fetchSettings(true);
	    
		if (response != null && 0 == response.getStatusCode())
	    {
			trustCAs = response.getTrustedCas();
			crlDates = null;
			// A failure here only loses the CRL dates: the table is still filled, and every row
			// shows "(keine)".
			try {crlDates = queryCrlDates(trustCAs);}
			catch (SecSignerException sseDates)
			{
		        Logger.logError("Could not query the last CRL download dates: " + sseDates.getMessage());
		        Logger.logException(sseDates);
			}	
			
			try
			{
				// populateCaTable changes Swing components, so it runs on the event thread.
				// invokeAndWait makes onResize wait for it before the buttons are enabled again.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
	                {
						populateCaTable(trustCAs, crlDates);
	                }
				});
			}
			catch (Exception ex)
			{
				Logger.logInfo("CA table refresher exception: " + ex.getMessage());
			}
	    }

		importButton.setEnabled(true);
		getNextButton().setEnabled(true);
		
		String recentCa = getController().getDefaultCaName();
		
		// The label stays hidden until a default CA name exists. Once shown, later refreshes only
		// change its text.
		if (null != recentCa)
		{
			lastImportLabel.setText("Zuletzt importierter Stapel: " + recentCa);
			lastImportLabel.setVisible(true);
		}
		
		setCursor(prevCursor);
    }
    
    /**
     * Example: CAs 3 and 8 have CRL URLs and CA 5 has none, so ids 3 and 8 are sent. Dates d1 and
     * d2 then give the map {3=d1, 8=d2}, and CA 5 shows "(keine)". The method returns null for
     * null input, for no CA with URLs, or for a failed response.
     */
    private final Map<Long, Date> queryCrlDates(List<TrustedCA> cas) throws SecSignerException
    {
    	if (null == cas)
    		return null;
    	
    	List<Long> ids = new ArrayList<Long>();
    	
    	// only CAs that have CRL entries are queried
    	for (TrustedCA next : cas)
    	{
    		List<?> urls = next.getCrlUrls();
    		
    		if (null == urls || urls.isEmpty())
    			continue;
    		
    		ids.add(next.getId());
    	}
    	
    	if (ids.isEmpty())
    		return null;
    	
    	Long[] caIds = ids.toArray(new Long[0]);
    	
    	DatesResponse response = ((AppController)getProcessMgr().getOwner()).fetchLastCrlDownloads(caIds);
    	
    	if (null == response || 0 != response.getStatusCode())
    		return null;
    	
    	Date[] results = response.getDates();
    	Map<Long, Date> resultDates = new HashMap<Long, Date>();
    	int len = caIds.length;
    	
    	// Dates pair with ids by position, so the counts must match. A mismatch is thrown as a
    	// SecSignerException, which onResize logs.
    	if (null != results && results.length == len)
    	{
    		for (int i = 0; i < len; i++)
    			resultDates.put(caIds[i], results[i]);
    			
    		return resultDates;
    	}
    	
    	throw new SecSignerException("CRL download list response contains "
    			+ (null == results || 0 == results.length ? "no" : "" + results.length)
    			+ " objects, while " + len + " trustedCAIDs had been submitted.");
    }

    private final void populateCaTable(List<TrustedCA> caList, Map<Long, Date> crlDates)
    {
        try 
        {
        	// Clearing first keeps rows from a previous refresh out of the table.
        	caTable.clear();
        	
			if (null != caList)
			{
			    if (!caList.isEmpty())
			    {
			        int currentRow = 0;
			        int selectedCA = -1;
			        TrustedCA selectedTrustedCA = getController().getSelectedCa();
			    	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			        
			        List<CaTableRow> caRows = new ArrayList<CaTableRow>();
			        
			        for (TrustedCA ca : caList)
			        {
			            Long caId = ca.getId();	
			            CaTableRow caRow = new CaTableRow();
			            caRow.setCaId(caId);
			            caRow.setCaName(ca.getName());
			            caRow.setSubject(ca.getDescription());
			            Date lastCrlDate = (null != crlDates ? crlDates.get(caId) : null);
			            caRow.setCrlDate((null == lastCrlDate ? "(keine)" : df.format(lastCrlDate)));
			            
			            // The row whose id equals the controller's selected CA is remembered by
			            // index so the table can scroll to it. With no match selectedCA stays -1
			            // and the table does not scroll.
			            if (null != selectedTrustedCA && null != caId)
			            {
			                Long selectedCaId = selectedTrustedCA.getId();	            
			                if (null != selectedCaId && selectedCaId.longValue() == caId.longValue())
			                    selectedCA = currentRow;
			            }
				            
			            currentRow++;			            
			            caRows.add(caRow);
			            rowToCaMap.put(caRow, ca);
			        }
			        
			        caTable.addObjects(caRows);

			        if (selectedCA >= 0)
			        	caTable.scrollToRow(selectedCA);

			        final String statusText = "Es wurden " + caList.size() +  " Trustcenter gefunden.";
			        
					statusLabel.setText(statusText);
			    }
			    else
			    {
			        statusLabel.setText("Es wurden keine Trustcenter gefunden.");
			    }
			}
			else
			{
			    statusLabel.setText("Es wurden keine Trustcenter gefunden.");
			}
		} 
        catch (Exception sseOther)
        {
        	Logger.logException(sseOther);
		}
    }
      
    @Override
    public boolean isNextEnabled()
    {
        if (caTable.getSelectedCount() < 1)
        {
            new MessageDialog((Frame)getWindow(), "Bitte wählen Sie ein TrustCenter aus. Danke.").setVisible(true);
            return false;
        }

        // The selected row is looked up in rowToCaMap to get back its TrustedCA, which becomes the
        // controller's selection.
        getController().setSelectedCa(rowToCaMap.get(caTable.getSelectedObject()));
        return true;
    }
    
    public CaAdminPages getController()
    {
    	// The process manager must be a CaAdminPages, or the cast throws ClassCastException.
    	return (CaAdminPages)super.getProcessMgr();
    }
    
    final void onImportClicked(ActionEvent event)
    {
        // A new empty TrustedCA replaces any earlier selection before the page switches to the
        // CAImportCertBatch process.
        getController().setSelectedCa(new TrustedCA());
		selectProcess("CAImportCertBatch");
    }
    
    class ImportButtonListener implements ActionListener
    {

        @Override
        public void actionPerformed(ActionEvent actionevent)
        {
            Object obj = actionevent.getSource();
            
            // Reacts only to events whose source is importButton.
            if (obj == importButton)
            	onImportClicked(actionevent);
        }
    }
}
