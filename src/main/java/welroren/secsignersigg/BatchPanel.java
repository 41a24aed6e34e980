package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Screen class : panel to select batch for inspection.
 * Shows a list of document batches.
 *
 * @see TitledWizardPanel
 */
public class BatchPanel extends TitledWizardPanel {
    /** table model for batch list */
    private BatchTableModel2 model;
    /** cursor while batches are loading */
    private Cursor waitCursor = Cursor.getPredefinedCursor ( Cursor.WAIT_CURSOR );
    /** indicates whether the panel has already been left */
    private boolean finished = false;
    /** indicates whether the delete button may be shown */
    private boolean canInspect;
    /** titled border */
    private TitledBorder firstBorder;
    private JLabel countLabel = new JLabel();
    private JLabel titleLabel3 = new JLabel();
    private IconButton deleteButton = new IconButton();
    /** titled border */
    private TitledBorder secondBorder;
    private JScrollPane tableScroll = new JScrollPane();
    /** table for batch list */
    private JTable table = new JTable();
    /** mapping from displayed rows to table rows */
    private int[] rowIndexMap;
    /** either show all batches or only those waiting for inspection */
    private boolean showAll = true;
    /** progress bar for batch loading */
    private JProgressBar progressBar = new JProgressBar();

    private IconButton firstButton = new IconButton();
    private IconButton randomButton = new IconButton();
    private IconButton lastButton = new IconButton();
    private JLabel positionLabel = new JLabel();
    private JComboBox<String> documentCombo = new JComboBox<>();
    private DocumentNavListener navListener = new DocumentNavListener();
    private TableMouseHandler mouseHandler = new TableMouseHandler();

   /**
    * Initializes screen and components.
    */
    @Override
    public void onOpen() {
        initComponents();
    }
    
   /**
    * Creates components.
    */
    private final void initComponents() {
        // The parent setup runs before any component is built, because the code below uses
        // titleFont and contentOffset.
        super.onOpen();

        // create borders with label
        firstBorder = new TitledBorder ( BorderFactory.createLineBorder(Color.lightGray,1), getProcessMgr().lookupMessage(24040006) );
        firstBorder.setTitleFont(titleFont);
        secondBorder = new TitledBorder ( BorderFactory.createLineBorder(Color.lightGray,1), getProcessMgr().lookupMessage(24040008) );
        secondBorder.setTitleFont(titleFont);
        
        // With no layout manager, every component is placed by the absolute bounds set below.
        setLayout ( null );
        setBackground(Color.white);
        setSize ( 838, 768 );
        ComponentFactory factory = getProcessMgr().getUiContext().getComponentFactory();

        showAll = getWizard().isShowAllEnabled();
        boolean canShowFirst = getWizard().canShowFirst();
        boolean canShowRandom = getWizard().canShowRandom();
        boolean canShowPosition = getWizard().canShowPosition();

        navListener = new DocumentNavListener();

        factory.setupImageButton("gfx/b_erstes_dok_off.gif", "gfx/b_erstes_dok_on.gif", firstButton,
            getWizard().getMessage(4), 200 );
        firstButton.setLocation(26, 567);
        firstButton.setText("show first document");
        firstButton.addActionListener(navListener);
        firstButton.setVisible(canShowFirst);

        factory.setupImageButton("gfx/b_zufalls_dok_off.gif", "gfx/b_zufalls_dok_on.gif", randomButton,
            getWizard().getMessage(6), 200 );
        randomButton.setLocation(291, 567);
        randomButton.setText("show random document");
        randomButton.addActionListener(navListener);
        // The random and position controls appear only together with the first and last buttons,
        // because they share the same row.
        randomButton.setVisible(canShowRandom && canShowFirst);

        positionLabel.setForeground(Color.black);
        positionLabel.setBackground(Color.white);
        positionLabel.setFont(titleFont);        
        positionLabel.setText(getWizard().getMessage(7));
        positionLabel.setBounds(286, 567, 100, 20);
        positionLabel.setVisible(canShowPosition && canShowFirst);
    
        documentCombo.setForeground(Color.black);
        documentCombo.setBackground(Color.white);
        documentCombo.setFont(titleFont);
        documentCombo.setBounds(390, 567, 100, 20);
        documentCombo.addActionListener(navListener);
        documentCombo.setVisible(canShowPosition && canShowFirst);

        // adapt row height if larger font is used
        if (contentOffset> 0) {
            // contentOffset is added both to row heights and to the y positions of the lower rows,
            // so larger fonts push those rows down.
            table.setRowHeight(table.getRowHeight() + contentOffset);
        }

        factory.setupImageButton("gfx/b_letztes_dok_off.gif", "gfx/b_letztes_dok_on.gif", lastButton,
            getWizard().getMessage(5), 200 );
        lastButton.setLocation(608, 567);
        lastButton.setText("show last document");
        lastButton.addActionListener(navListener);
        lastButton.setVisible(canShowFirst);

        // create document count label
        countLabel.setForeground ( Color.black );
        countLabel.setBorder(null);
        countLabel.setOpaque(false);
        countLabel.setRequestFocusEnabled(true);
        countLabel.setIconTextGap(4);
        countLabel.setText ( "..." );
        // The count label sits right of the title label (31 + 140 = 171) on the same row.
        countLabel.setBounds(new Rectangle(171, 617 + contentOffset, 160, 20));
        countLabel.setFont ( titleFont );

        titleLabel3.setBounds(new Rectangle(31, 617 + contentOffset, 140, 20));
        titleLabel3.setText(getProcessMgr().lookupMessage(24040007));
        titleLabel3.setIconTextGap(4);
        titleLabel3.setRequestFocusEnabled(true);
        titleLabel3.setOpaque(false);
        titleLabel3.setBorder(null);
        titleLabel3.setForeground(Color.black);
        titleLabel3.setFont(titleFont);

        // create deleteButton and assign action
        factory.setupImageButton("gfx/b_delete_batch_off.gif", "gfx/b_delete_batch_on.gif",
            deleteButton, CertificateMessages.getMessage(24040011), 200 );
        deleteButton.setLocation(608,617 + contentOffset);
        deleteButton.setText ( "delete batch" );
        deleteButton.addActionListener ( new UnselectListener() );
        
        // is batch deletion enabled ?
        canInspect = getWizard().canInspectBatches();

        // create table scroll pane
        int listY = canShowFirst ? 487 : 537;
        // The list height leaves room below it for the row of buttons at y 567 when that row is
        // shown: 70 + 487 = 557. Without the buttons it reaches 70 + 537 = 607, just above the
        // count row at 617.
        tableScroll.setBounds(26, 70, 782 + contentOffset, listY);
            
        // create progress bar
        progressBar.setBounds(253, 617 + contentOffset, 554, 20);

        // add components to panels
        add(tableScroll, null);
        add(titleLabel3, null);
        add(deleteButton, null);
        add(countLabel, null);
        add(progressBar, null);
        add(firstButton, null);
        add(randomButton, null);
        add(positionLabel, null);
        add(documentCombo, null);
        add(lastButton, null);

        tableScroll.getViewport().add(table, null);

        table.setSelectionMode ( ListSelectionModel.SINGLE_SELECTION );
    }
    
   /**
    * Called when panel is made visible. Shows the wait cursor and hides
    * the document counter and the delete button.
    */
    @Override
    public void onShow() {
        // change cursor to indicate batch loading
        setCursor(waitCursor);
        hideNextButton();
        // disable document counter and batch deletion during loading
        countLabel.setVisible(false);
        deleteButton.setVisible(false);
        onResize();
    }
    
   /**
    * Loads the document batches and displays them.
    */
    @Override
    public void onResize() {
        // load document batches and display info
        DocumentBatch[] batches;
        try {
            // Batches are loaded while the progress bar shows progress; on failure an error dialog
            // is shown and the table is left as it was.
            batches = getWizard().loadDocumentBatches(progressBar);
        } catch ( SecSignerException ex ) {
            getProcessMgr().getDialogs().getErrorDialogs().createDialog(getWindow(), 
                SignerApplication.formatMessage ( 24040009, getWizard().getMessage(0) ) + ex.getMessage() ).setVisible(true);
                showMessage ( ex.getMessage() );
            return;
        }
        // display the batches on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() { public void run() {displayBatches(batches);}} );
    }

   /**
    * Adapts table model to currently filtered batch list and sets column widths.
    *
    * @param batches document batch sample data objects
    */
    private final void displayBatches(DocumentBatch[] batches) {
        // The row map is built only when filtering. With showAll it keeps its earlier value, which
        // is null unless filtering ran before.
        DocumentBatch[] displayBatches = showAll ? batches : filterBatches(batches);

        // A null batch array counts as zero batches.
        int nBatches = (displayBatches == null) ? 0 : displayBatches.length;
        progressBar.setVisible(false);
        countLabel.setVisible(true);
        countLabel.setText ( Integer.toString(nBatches) );
        
        // create table model
        model = new BatchTableModel2 ( displayBatches, getWizard() );
        table.setModel ( model );
        table.setBackground(Color.white);
        table.setForeground(Color.black);
        table.setFont(titleFont);
        table.getTableHeader().setFont(titleFont);

        // set column widths
        TableColumn column;
        TableCellLabelRenderer labelRenderer = new TableCellLabelRenderer(false, titleFont.getSize());
        // Column widths in pixels: 23 + 385 + 129 + 129 + 69 = 735. Columns past index 4 get the
        // renderer but keep their default width.
        for ( int i = 0; i < model.getColumnCount(); i++ ) {
            column = table.getColumnModel().getColumn(i);
            column.setCellRenderer(labelRenderer);
            switch (i) {
                case 0:
                    column.setPreferredWidth(23);
                    break;
                case 1:
                    column.setPreferredWidth(385);
                    break;
                case 2:
                case 3:
                    column.setPreferredWidth(129);
                    break;
                case 4:
                    column.setPreferredWidth(69);
                    break;
            }
        }
        selectFirstUninspected();
        setNextVisible(isInspectionDone());
        // The delete button only appears while a batch is still waiting and inspection is allowed.
        deleteButton.setVisible(!isInspectionDone() && canInspect );

        // handle clicking of table rows and keys
        table.removeMouseListener ( mouseHandler );
        table.addMouseListener ( mouseHandler );
        table.registerKeyboardAction(new KeyHandler(), null,
            KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), JComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(new KeyHandler(), "nextdlg",
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        table.requestFocus();
        updateButtons();

        if (contentOffset> 0) {
            // The vertical scroll bar grows by the same offset as the fonts, so it keeps its
            // proportion to the content.
            tableScroll.setVerticalScrollBar(new WideScrollBar(contentOffset));
            // use an empty panel for the upper right corner to fill the gap
            JPanel uRCorner = new JPanel();
            uRCorner.setBackground(getBackground());
            tableScroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, uRCorner);
        }

        setCursor(Cursor.getPredefinedCursor ( Cursor.DEFAULT_CURSOR ));
    }

   /**
    * Reloads the batches for the specified batch index. Called after unselect.
    *
    * @param storageIndex selected batch storage index
    */
    private final void loadBatch ( int storageIndex ) {
        DocumentBatch[] batches = getWizard().loadBatches(storageIndex);
        int nBatches = (batches == null) ? 0 : batches.length;
        // When reloading returns no batches, the alert dialog of the active screen is hidden and
        // the table keeps its current contents.
        if ( nBatches == 0 ) {
            getProcessMgr().getScreenManager().getActiveScreen().getAlertDialog().setVisible(false);
        } else {
            displayBatches(batches);
            SwingUtilities.invokeLater(new Runnable() { public void run() {displayBatches(batches);}} );
        }
        table.requestFocus();        
    }   
        
   /**
    * Selects specified document and presents it to user.
    *
    * @param docIndex index of selected document, -1 means last document
    */
    private final void showDocument(int docIndex) {
        // 0 selects the first document and -1 the last one; other values come from the combo box
        // or the random button as zero-based positions.
        getWizard().setDocumentIndex(docIndex);
        openSelected();
    }   
        
   /**
    * Returns index of selected batch as table model row index.
    *
    * @return index of selected batch or -1 if none is selected
    */
    private final int selectedBatchIndex() {
        int row = -1;
        int index = -1;
        if ( null != table ) {
            row = table.getSelectedRow();
            if ( row >= 0 )
                index = (null == rowIndexMap) ? row : rowIndexMap[row];
        }
        return index;
    }   
  
   /**
    * Selects specified batch row in batch table. Converts model index to table index.
    *
    * @param index selected batch index in table model
    */
    private final void selectRow(int index) {
        int row = toViewRow(index);
        if ( row >= 0 )
            table.setRowSelectionInterval(row, row);
    }   
        
   /**
    * Returns view index of batch as table view row index.
    *
    * @param index index of batch in batch model
    */
    private final int toViewRow(int index) {
        // Returns -1 when the index has no displayed row, so callers must check for a negative
        // result before using it.
        int row = -1;
        if ( null != table ) {
            if (null == rowIndexMap)
                row =  index; 
            else for ( int i = 0; i < rowIndexMap.length; i++ )
                if ( rowIndexMap[i] == index ) {
                    row = i;
                    break;
            }
        }
        return row;
    }   
        
   /**
    * Filters document batches without required samples out.
    *
    * @param allBatches list of all batches include those without required samples
    * @return filtered batch list with mapping filtered --> all
    */
    private final DocumentBatch[] filterBatches(DocumentBatch[] allBatches) {
        // A null batch array yields null and leaves the row map as it was.
        if ( null == allBatches ) return null;

        int size = allBatches.length;
        // The map is sized for every batch, but only its first list.size() entries are filled;
        // entry k holds the position in allBatches of displayed row k. Example: required samples
        // 0, 2, 1 give displayed rows for batches 1 and 2, so the map starts 1, 2.
        rowIndexMap = new int[size];
        Arrays.fill(rowIndexMap, -1);
        int viewIndex = 0;
        List<DocumentBatch> list = new ArrayList<>();
        for ( int i = 0; i < size; i++ ) {
            // Only batches that still require samples are kept; the others are left out of the
            // filtered list.
            if ( allBatches[i].getRequiredSamples() > 0 ) {
                list.add(allBatches[i]);
                rowIndexMap[viewIndex++] = i;
            }
        }
        return (DocumentBatch[])list.toArray(new DocumentBatch[0]);
    }   
        
   /**
    * Selects given batch and loads batch documents.
    */
    private final void openSelected() {
        int index = selectedBatchIndex();
        if ( index >= 0 )
            openBatch(index);
    }
        
   /**
    * Manages enabled status of navigation buttons and combo box.
    */
    private final void updateButtons() {
        int index = selectedBatchIndex();
        boolean isSelected = index >= 0;

        // fill display combo box with index range of selected batch
        if (documentCombo.isVisible()) {
            // The listener is removed while the combo is refilled, because removeAllItems and
            // addItem can change the selection and fire action events, which would open a document
            // for the new batch.
            documentCombo.removeActionListener(navListener);        
            documentCombo.removeAllItems();
            if ( isSelected ) {
                // The combo gets one entry per document of the selected batch and stays empty when
                // no batch is selected.
                int numDocs = model.getBatch(toViewRow(index)).getEntryCount();
                for ( int i = 0; i < numDocs; i++ )
                    documentCombo.addItem(String.valueOf(i+1));
            }
            documentCombo.addActionListener(navListener);
        }
        // The navigation buttons are enabled only while a batch is selected; when they are hidden,
        // their state is left unchanged.
        if (firstButton.isVisible()) {
            firstButton.setEnabled(isSelected);
            randomButton.setEnabled(isSelected);
            lastButton.setEnabled(isSelected);
        }
    }   

   /**
    * Retrieves selected batch and loads batch documents.
    *
    * @param index index of batch in table model
    */
    private final void openBatch(int index) {
        // The model holds only the displayed batches, so the model index is first turned into a
        // view row before the batch is fetched and handed to the wizard.
        DocumentBatch selBatch = model.getBatch(toViewRow(index));
        getWizard().selectBatch(selBatch, toViewRow(index));
        try {
            getWizard().openSelectedBatch();
        } catch ( SecSignerException ex ) {
            getProcessMgr().getDialogs().getErrorDialogs().createDialog(getWindow(), 
                SignerApplication.formatMessage ( 24040009, getWizard().getMessage(0) ) + ex.getMessage() ).setVisible(true);
                showMessage ( ex.getMessage() );
            return;
        }
    }   
        
   /**
    * Returns true if no batch is waiting for inspection.
    *
    * @return true if no batch index is left for inspection
    */
    private final boolean isInspectionDone() {
        // If reading the index fails, the error is shown and index stays 0, which counts as a
        // batch still waiting, so the panel is not finished.
        int index = 0;
        try {
            index = getWizard().getSelectedBatchIndex();
        } catch ( SecSignerException ex ) {
            getProcessMgr().getDialogs().getErrorDialogs().createDialog(getWindow(), 
                SignerApplication.formatMessage ( 24040009, getWizard().getMessage(0) ) + ex.getMessage() ).setVisible(true);
                showMessage ( ex.getMessage() );
        }
        // A negative index from the wizard means that no batch is left for inspection.
        if ( index >= 0 ) {
            Logger.logInfo ( "batch " + index + " not inspected yet" );
            return false;
        }
        return true;
    }
    
   /**
    * Selects the batch waiting for inspection.
    */
    private final void selectFirstUninspected() {
        // On failure index stays 0, so the row for model index 0 is selected.
        int index = 0;
        try {
            index = getWizard().getSelectedBatchIndex();
        } catch ( SecSignerException ex ) {
            getProcessMgr().getDialogs().getErrorDialogs().createDialog(getWindow(), 
                SignerApplication.formatMessage ( 24040009, getWizard().getMessage(0) ) + ex.getMessage() ).setVisible(true);
                showMessage ( ex.getMessage() );
        }
        if ( index >= 0 ) selectRow(index);
    }
    
   /**
    * Leaves the panel once and releases the batch data.
    */
    @Override
    public void onNextClicked(ActionEvent event)
    {
        // The guard makes leaving the panel happen only once: a second Enter key or Next click
        // does not clear the model again or call the parent slot a second time.
        if ( !finished ) {
            finished = true;
            // Releases the batch data held by the table model before leaving the panel.
            model.clear();
            System.gc();
            // call slot method of <tt>TitledWizardPanel</tt>
            super.onNextClicked(event);
        }
    }
    
   /**
    * Table row handler.
    *
    * Opens the selected batch on click and shows a hand cursor over the table.
    */
    class TableMouseHandler extends MouseAdapter {
        @Override
        public void mouseClicked ( MouseEvent event ) {
            openSelected();
        }
        /**
         * Changes cursor to "pointing hand" when entering table area.
         */
        @Override
        public void mouseEntered ( MouseEvent event ) {
            setCursor(Cursor.getPredefinedCursor ( Cursor.HAND_CURSOR ));
        }
        /**
         * Restores default cursor when leaving table area.
         */
        @Override
        public void mouseExited ( MouseEvent event ) {
            setCursor(Cursor.getDefaultCursor ());
        }
    }
    
   /**
    * Table row handler.
    *
    * Calls openSelected() when the table selection changes.
    */
    class SelectionHandler implements ListSelectionListener {
        BatchPanel panel;

        @Override
        public void valueChanged ( ListSelectionEvent event ) {
            panel.openSelected();
        }
    }
    
   /**
    * Key event handler.
    *
    * Enter leaves the panel once inspection is done, otherwise it opens the
    * selected batch; space opens the selected batch.
    */
    class KeyHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            // Enter is registered with the command "nextdlg" and space with a null command, so the
            // command string is what tells the two keys apart.
            if ( "nextdlg".equals(event.getActionCommand()) )
            {
                // Enter leaves the panel only when no batch is waiting for inspection; otherwise
                // it opens the selected batch. The null event is what onNextClicked receives in
                // that case.
                if ( isInspectionDone() )
                    onNextClicked((ActionEvent)null);
                else {
                    Logger.logInfo ( "Inspect selected batch" );
                    openSelected();
                }
            }
            else
            {
                openSelected();
            }
        }
    }

   /**
    * Document navigation handler.
    *
    * Checks which navigation button was pressed and invokes selected navigation
    * operation.
    */
    class DocumentNavListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (null != table) {
                if ( event.getSource().equals ( firstButton ) ) {
                    // The value logged is the index of the selected batch in the model, or -1 when
                    // no batch is selected.
                    Logger.logVerbose ( "Show first document in " + selectedBatchIndex() );
                    showDocument(0);
                } else if ( event.getSource().equals ( randomButton ) ) {
                    Logger.logVerbose ( "Show random document in " + selectedBatchIndex() );
                    showDocument((int) (Math.random() * model.getBatch(toViewRow(selectedBatchIndex())).getEntryCount()));
                } else if ( event.getSource().equals ( lastButton ) ) {
                    Logger.logVerbose ( "Show last document in " + selectedBatchIndex() );
                    showDocument(-1);
                } else if ( event.getSource().equals ( documentCombo ) ) {
                    Logger.logVerbose ( "Show last document in " + selectedBatchIndex() );
                    showDocument(documentCombo.getSelectedIndex());
                }
            }
        }
    }

   /**
    * Unselects the selected batch when the delete button is pressed.
    */
    class UnselectListener implements ActionListener {
        @Override
        public void actionPerformed ( ActionEvent event ) {
            int index = selectedBatchIndex();
            // check if a batch is selected
            if ( index >= 0 ) {
                Logger.logVerbose ( "Unselect batch " + index );
                loadBatch(index);
            }
        }
    }

   /**
    * Extension of <tt>JScrollBar</tt> with non-standard width.
    *
    * This class allows adapting the wide of a scroll bar if larger fonts
    * are used.
    */
    class WideScrollBar extends JScrollBar {
        int width = 20;

        /**
         * The width is the default of 20 pixels plus the extra offset, for example 20 + 4 = 24.
         */
        WideScrollBar(int w) {
            width += w;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            // Only the width is replaced; the preferred height from the default scroll bar is
            // kept.
            return (null == size) ? null : new Dimension(width, (int)size.getHeight());
        }

    }

}

// end of BatchPanel.java
