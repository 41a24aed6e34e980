package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import welroren.user.bo.ExtSecSignId;
import welroren.user.bo.ExtSecSignIdServ;
import welroren.user.bo.Person;

public class ExtSecSignIdPage extends BottomButtonsLayout
{
    private SecSignIdTableModel model = new SecSignIdTableModel(); // create a table model
    /**
     * Set by ServerComboUpdater to the last server in the list; stays null until that has run.
     */
    private Long defaultServerId;                                   // ID of the last server put into the combo box


	// the user interface components of this page
    private ImageLabel arrowLabel = new ImageLabel();
    private JLabel titleLabel = new JLabel();
    private JLabel infoLabel = new JLabel();

    private IconButton newButton = new IconButton();
    private IconButton deleteButton = new IconButton();
    private JTable table = new JTable();
    private JScrollPane scrollPane = new JScrollPane();

    public ExtSecSignIdPage()
      { super(); }

    // init the ExtSecSignIdPage page: preset the background color, make the size,
		// lay out the labels, the table and the buttons, add the listeners etc...
		@Override
		public void onOpen()
			{
			super.onOpen();
			
			// set a null layout (because we are absolute positioning the components) and size the component
			setLayout(null);
			// The null layout requires absolute bounds on every component added below.
			setBackground(new Color(241,245,245));
			setSize(630,507);
			
			// get a resource jar, used in the icon buttons and the arrow label
			ResourceJar rj = getProcessMgr().getSecPkiClient().getResources();
				
			Font plainFont = new Font("Dialog", Font.PLAIN, 12);
			Font boldFont = new Font("Dialog", Font.BOLD, 12);
    
			arrowLabel.setBounds(0, 45, 13, 11);
			add(arrowLabel);
			
			// setup the titleLabel
			titleLabel.setBounds(15, 40, 775, 20);
			titleLabel.setFont(boldFont);
			add(titleLabel);
	    	
			// setup the infoLabel
			infoLabel.setText("Die Spalten sind editierbar.");
	    	infoLabel.setBounds(15, 65, 775, 40);
	    	infoLabel.setFont(plainFont);
	    	add(infoLabel);
	    
			// add the table into the scrollpane and add the scroll pane
			table.setModel(model);
			table.setAutoCreateRowSorter(true);
			scrollPane.setBounds(15, 110, 775, 340);
			scrollPane.setViewportView(table);
			// Single selection, so the delete action works on exactly one row.
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			add(scrollPane);
			
			// set the column size preferences
			for (int i = 0; i < model.getColumnCount(); i++)
	    		{
				TableColumn column = table.getColumnModel().getColumn(i);
				
	    		switch (i)
	    			{
	    			// Only the first two columns get a preferred width; any others keep the
	    			// default.
	    			case 0: column.setPreferredWidth(385); break;
	    			case 1: column.setPreferredWidth(300); break;
	    			default: // no size change
	    			}
	    		}
	    	
			TableChangeHandler th = new TableChangeHandler();
	    	model.addTableModelListener(th);
	    
			// setup the delete button and add it to the content pane
			Cursor c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	    	deleteButton.setCursor(c);
	    	deleteButton.setBounds(600, 465, 62, 18);
			add(deleteButton);
	    
			// add the new button to the panel.
			newButton.setCursor(c);
			newButton.setBounds(681, 465, 109, 18);
	    	add(newButton);
	    	
	    	// position the status message bar
	    	messageLabel.setBounds(15, 685, 450, 16);
	    	
			// set the button icons
			deleteButton.setResolver(rj);
			deleteButton.setIconKey("gfx/b_loeschen_off.gif");
			deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");
			newButton.setResolver(rj);
			newButton.setIconKey("gfx/b_newfield_off.gif");
			newButton.setRolloverKey("gfx/b_newfield_on.gif");
			
			// set the arrow image
			arrowLabel.setIconResolver(rj);
			arrowLabel.setNormalIconPath("gfx/pfeil.gif");
			
			// register a listener for the button events
			ButtonHandler hdl = new ButtonHandler();
			
			newButton.addActionListener(hdl);
			deleteButton.addActionListener(hdl);
			}
    
	// show the wait cursor and reset the status display
    public void onBeforeShow()
		{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		setMessageLabelText("");
		}

    // fill the title, the server combo box and the table
    @Override
    public void onShow() 
    	{ 
    	// title line
     	Person pers = this.getUserAdminPage().getUserId().getPerson();	    		
    	titleLabel.setText("Verwaltung der externen SecSign IDs, die dem Benutzer " + pers.getFirstName() + " " + pers.getLastName() + " zugeordnet sind.");
    	
    	// fetch the external SecSign ID servers
    	ExtSecSignIdServ[] extSecSignIdServs = ((AppController) this.getUserAdminPage().getOwner()).fetchExtSecSignIdServers();
    	// Without at least one server there is nothing to pick in the combo box, so the table is
    	// not loaded and only the hint is shown.
    	if (null != extSecSignIdServs && extSecSignIdServs.length >= 1)
    		{
    		// invoke the combo updater
    		SwingUtilities.invokeLater(new ServerComboUpdater(extSecSignIdServs));

    		// reload IDs
    		this.reloadIds();
    		}
    	else
    		{
        	infoLabel.setText("Bitte vor der Nutzung dieses Dialoges externe SecSign ID Server einrichten."); 
    		}
    	}

    /**
     * Reload the table contents.
     */
    private final boolean reloadIds()
    	{    	
        // fetch all servers and their ids
    	ExtSecSignId[] extSecSignIds = this.getUserAdminPage().getExtSecSignIds();
        // A null result means the IDs could not be fetched; the table keeps its old rows and false
        // is returned.
        if (null != extSecSignIds)
        	{
	        // Rows are only replaced while no cell is being edited, so an open editor keeps its
	        // value; the method still returns true because the IDs were fetched.
	        if (this.table.getEditingRow() < 0 && this.table.getEditingColumn() < 0)
	        	{
	        	this.model.setRows(extSecSignIds);
	        	}
	        
	        return true;
        	}
        
        return false;
    	}

    // get the UserAdminPage
    public UserAdminPage getUserAdminPage()
        { return(UserAdminPage) super.getProcessMgr(); }

    // create a new ExtSecSignId
    private final void createExtSecSignId()
    	{
    	// insert the new ExtSecSignId
    	Long extSecSignIdServID = this.defaultServerId;
    	// Placeholder user name, meant to be edited in the table cell afterwards.
    	String secSignId = "enter SecSign ID user name here";
    	// Uses defaultServerId, which is still null if the server list has not been loaded yet.
    	this.getUserAdminPage().insertExtSecSignId(extSecSignIdServID, secSignId);    	

    	// reload the table
    	this.reloadIds();
    	}
    
    // delete the selected ExtSecSignId
    private final void deleteExtSecSignId()
    	{
    	int selectedRow = this.table.getSelectedRow();
    	if (selectedRow < 0)
    		{
    		// advise the user
            MessageDialog md = new MessageDialog((Frame) getWindow(), "Kein externe SecSign ID markiert", "Bitte markieren Sie die zu löschende externe SecSign ID!");
            md.setVisible(true);
    		}
    	else
	    	{
	    	// The table has a row sorter, so the view index must be mapped to the model index
	    	// before reading the row.
	    	int row = this.table.convertRowIndexToModel(selectedRow);
	    	ExtSecSignId extSecSignId = this.model.getRow(row);
	    	
	    	// confirm the desired delete request
	        MessageDialog md = new MessageDialog((Frame) getWindow(), "Externe SecSign ID löschen", "Soll die markierte externe SecSign ID gelöscht werden?", null, null, true);
	        md.setVisible(true);

	        // Deletes only after the user confirms in the dialog.
	        if (md.isConfirmed())
	        	{
	        	this.getUserAdminPage().deleteExtSecSignId(extSecSignId.getExtSecSignIdServID(), extSecSignId.getSecSignId());    	
		    	this.reloadIds();
	        	}
	    	}
    	}
    
    // handle the table changes
    class TableChangeHandler implements TableModelListener 
        {
        @Override
        public void tableChanged(TableModelEvent e) 
        	{
            int firstRow = e.getFirstRow();
            int lastRow = e.getLastRow();

            int type = e.getType();
            // The wait cursor is set for every event type and is always reset at the end of this
            // method.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            switch (type)
            	{
            	// Deletes and inserts go through the buttons, so model events of these types are
            	// only logged.
            	case TableModelEvent.DELETE: // each delete is done via the button
            		// no code, we don't delete
                   	Logger.logInfo("extSecSign ID TableModelEvent DELETE ignored");

            		break;
            		
            	case TableModelEvent.INSERT: // each insert is done via the button
            		// no code, inserts are ignored here
                   	Logger.logInfo("extSecSign ID TableModelEvent INSERT ignored");

            		break;
            		
            	case TableModelEvent.UPDATE: // directly on data change
            		// Only single-row updates come from a cell edit; wider updates, such as those
            		// sent by setRows, are skipped so that a reload does not write back to the
            		// server.
            		if (firstRow == lastRow)
            			{
                        for (int i = firstRow; i <= lastRow; ++i) 
                        	{
                        	// get the edited row                            
                        	ExtSecSignId extSecSignId = model.getRow(i);
                            if (null != extSecSignId)
                            	{
                            	// The original row gives the old server ID and user name, which
                            	// identify the entry to update.
                            	ExtSecSignId origRow = model.getOriginalRow(i);
                            	if (null != origRow)
                            		{
                            		// update the external SecSign ID
                            		final String cmd = "Updating the external SecSign ID \"" + origRow.getSecSignId() + "\" at the ID server with ID " + origRow.getExtSecSignIdServID() + " to the external SecSign ID \"" + extSecSignId.getSecSignId() + "\" at the ID server with ID " + extSecSignId.getExtSecSignIdServID() + " because the user edited a cell in the table.";
                            		Logger.logInfo(cmd);
                            		setMessageLabelText(cmd);
                            		
                                	getUserAdminPage().updateExtSecSignId(origRow.getExtSecSignIdServID(), origRow.getSecSignId(), extSecSignId.getExtSecSignIdServID(), extSecSignId.getSecSignId());
                            		}
                            	}
                            }
                        
                        // reload the rows
                        reloadIds();
            			}
            		else
            			{
            			// ignore updates spanning several rows
                       	Logger.logInfo("extSecSign ID TableModelEvent UPDATE from row " + firstRow + " to " + lastRow + " ignored");
            			}
                    
                    break;
                    
            	default:
                   	Logger.logInfo("unknown TableModelEvent type " + type);                        
            	}
            
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	}
        }
 
    /**
     * Handles the clicks on the new and delete buttons.
     */
    class ButtonHandler implements ActionListener 
    	{
        // handle button actions
        @Override
        public void actionPerformed(ActionEvent ev) 
        	{
            Object b = ev.getSource();
            if (b == newButton)
                {
            	// create a new ExtSecSignId
            	ExtSecSignIdPage.this.createExtSecSignId();
                }
            else
            	{
            	if (b == deleteButton)
            		{
            		// delete the selected extSecSignId
                	ExtSecSignIdPage.this.deleteExtSecSignId();
            		}
            	}
        	}
    	}
    
    class ServerComboUpdater implements Runnable 
    	{
        private ExtSecSignIdServ[] servers;
        
        public ServerComboUpdater(ExtSecSignIdServ[] servers)
        	{
            this.servers = servers;
            }
        
        /**
         * @see Runnable#run()
         */
        @Override
        public void run()
        	{
            // set the data
            model.addServers(servers);
            
            // set the ID server combo box editor
            TableColumn serverColumn = table.getColumnModel().getColumn(0);
            // The combo box lists the server objects themselves, so the editor writes an
            // ExtSecSignIdServ into column 0.
            JComboBox comboBox = new JComboBox();
            
            // fill the list
            for (ExtSecSignIdServ extSecSignIdServ : servers)
            	{
                comboBox.addItem(extSecSignIdServ);
                defaultServerId = extSecSignIdServ.getId();
            	}
   
            serverColumn.setCellEditor(new DefaultCellEditor(comboBox));
        
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	}
    	}
	}
