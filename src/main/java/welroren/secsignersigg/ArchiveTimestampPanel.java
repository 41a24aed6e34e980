/*
 * Shows the outcome of checking an evidence record: the relevant part of a hash tree on top and,
 * below, an info text, a message list, a timestamp list and a hash text. load parses and verifies
 * raw bytes, while present takes a result that is already verified; both end in display, which
 * fills the tree and the timestamp list. Selecting a timestamp refills the message list and
 * selectedHashes from that item, and selecting a message shows the hash at the same index. The
 * record and selectedHashes fields are the state both listeners share.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ArchiveTimestampPanel extends JPanel {
    
	private JScrollPane timestampScroll = new JScrollPane();
    private JScrollPane treeScroll = new JScrollPane();
    private JList timestampList = new JList();
    private JScrollPane hashListScroll = new JScrollPane();
    private JScrollPane hashTextScroll= new JScrollPane();
    private JList <String> hashList = new JList<String>();
    private JTextArea hashText = new JTextArea();
    private TitledBorder treeBorder;
    private TitledBorder timestampBorder;
    private JTextArea infoText = new JTextArea();
    private JScrollPane infoScroll = new JScrollPane();
    private JPanel treePanel = new JPanel();
    private JPanel detailPanel = new JPanel();
    private JTree hashTree = new JTree();
    
    /**
     * The verification result being shown; its item array is indexed by the timestamp list, so it
     * must be set before any timestamp selection event arrives.
     */
    private SignerInfo record;
    private EvidenceRecord parser;
    private ArrayListModel timestampModel;
    /**
     * Hash texts of the selected timestamp, matched by index to the message lines in hashList; it
     * stays null until the first timestamp selection.
     */
    private List<String> selectedHashes;
    private ResourceJar config;
	
    public ArchiveTimestampPanel() {
        setMinimumSize(new Dimension(50, 50));
        setBackground(Color.white);
        treePanel.setLayout(new GridLayout(1,2,5,5));
        treePanel.setBackground(Color.white);
        // layout setting
        setLayout(new GridLayout(2,1,5,5));
        add(treePanel);
        add(detailPanel);
        detailPanel.setLayout(new GridLayout(2,2,5,5));
        detailPanel.setBackground( Color.white);
        treeBorder = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white, new Color(165,163,151)),"relevanter Teil des Hashwertbaumes");
        timestampBorder = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(165, 163, 151)),
                                           "Archiv-Zeitstempel");
        timestampList.setFont(new Font("Dialog", 1, 14));
        timestampList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        hashList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // build layout
        treePanel.setBorder(treeBorder);
        treePanel.add(treeScroll);
        treeScroll.getViewport().add(hashTree);
        hashTree.setCellRenderer( new ArchiveTreeCellRenderer() );
        // With a null selection model, JTree installs an empty one, so tree nodes can't be
        // selected.
        hashTree.setSelectionModel(null);
        // Stays hidden until display gives the tree a model.
        treeScroll.setVisible(false);
        detailPanel.setBorder(timestampBorder);
        infoText.setFont(new Font("Dialog", 0, 12));
        infoText.setLineWrap(true);
        infoText.setWrapStyleWord(true);
        infoScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        infoScroll.getViewport().add(infoText);
        hashListScroll.getViewport().add(hashList, null);
        timestampScroll.getViewport().add(timestampList, null);
        hashTextScroll.getViewport().add(hashText, null);
        // The 2x2 grid fills row by row: info text and message list on top, timestamp list and
        // hash text below.
        detailPanel.add(infoScroll,null);
        detailPanel.add(hashListScroll);
        detailPanel.add(timestampScroll);
        detailPanel.add(hashTextScroll);
        
        // Each timestamp selection refills hashList, and each hashList selection in turn sets
        // hashText.
        timestampList.addListSelectionListener(new TimestampSelectionListener());
        hashList.addListSelectionListener(new HashSelectionListener());
    }

	public ResourceJar getConfig() {
		return config;
	}

	public EvidenceRecord getParser() {
		return parser;
	}
	
	public SignerInfo getRecord() {
		return record;
	}

	/**
	 * Drops the result being shown, so the getters return null; the widgets keep their content.
	 */
	public void clearRecord() {
		record = null;
		parser = null;
	}
    
	/**
	 * Parsing and verify run before display, so if either throws, display is not reached and the
	 * widgets keep their earlier content.
	 */
	public void load(final ProgressListener progressListener, 
			byte[] evidenceRecord, byte[] expectedLeafHashvalue, int expectedLeafIndex, 
			byte[] ltaTicketHashvalue, byte[] previousHashvalue, byte[] previousPreviousHashvalue, byte[] previousPreviousPreviousHashvalue, 
			CertificateChainValidator certChainVal, ResourceJar config) 
											throws ParseException, IOException {
		this.config = config;
		parser = new EvidenceRecord(new ByteArrayInputStream(evidenceRecord));
		record = parser.verify(expectedLeafHashvalue, expectedLeafIndex,
				ltaTicketHashvalue, previousHashvalue, previousPreviousHashvalue, previousPreviousPreviousHashvalue, 
				certChainVal, 0, null);
		display(progressListener, config);
	}

	/**
	 * Shows a result that was verified elsewhere, with no parsing step.
	 */
	public void present(final ProgressListener progressListener, EvidenceRecord parser, SignerInfo record, ResourceJar config) throws ParseException 
	{
		this.parser = parser;
		this.record = record;
		display(progressListener, config);
	}

	/**
	 * Fills the info text, reports the record text and validity to the listener, shows the tree,
	 * then fills the timestamp list. It throws ParseException when the record has no items, by
	 * which time the tree is already visible.
	 */
	private final void display(final ProgressListener progressListener, ResourceJar config) throws ParseException {
		this.config = config;
		String info = "Der erste Zeitstempel bezieht sich auf den Wurzel-&Uuml;berhashwert. " +
			"Die anderen auf ihren jeweiligen Vorg&auml;nger-Zeitstempel. " +
			"Klicken Sie auf jeden Zeitstempel, um ihn zu verifizieren.";
		// When the record has a comment, it is added after a single space.
		if (null!=record.getComment()) info += " " + record.getComment(); 
		// The info text holds HTML entities, which are turned into characters before it is set.
		infoText.setText(StringUtil.unescapeHtmlEntities(info));
		progressListener.onProgress(record.getText(), record.isValid());
		final HashTreeNode root = record.getSignatureCheck();
		hashTree.setModel( new DefaultTreeModel(root));
		treeScroll.setVisible(true);
		hashTree.clearSelection();
		// Without a path, the tree is shown as the model starts out, with nothing expanded or
		// scrolled.
		TreePath path = record.getPath();
		if (null!=path) {
			hashTree.expandPath(path);
			hashTree.scrollPathToVisible(path);
		}
		
		ChainVerifyResult[] items = record.getItems();
		if ( (null != items && items.length >= 1) )
		{
		timestampModel = new ArrayListModel(items);
		timestampList.setModel(timestampModel);
		// Uses the config stored at the start of this method.
		timestampList.setCellRenderer(new ValidityListCellRenderer(getConfig()));
		// Selecting the first entry fires TimestampSelectionListener, which fills the message and
		// hash lists for that timestamp.
		timestampList.setSelectedIndex(0);
		}
		else throw new ParseException("Evidence record does not reference relevant hash.", 0);

	}

	class HashSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (null != selectedHashes) {
            	int idx = hashList.getSelectedIndex();
            	// The bounds check covers -1 when the selection is cleared and message lines that
            	// have no matching hash.
            	if ((idx>=0) && (idx<selectedHashes.size())) {
                	hashText.setText(selectedHashes.get(idx));
                	hashText.setCaretPosition(0);
           		}
            }
        }
    }
	
    class TimestampSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
        	List<String> texts = new ArrayList<String>();
            // Both lists start empty, so a cleared selection or a null item leaves the message
            // list empty.
            selectedHashes = new ArrayList<String>();
        	int idx = timestampList.getSelectedIndex();
        	if (0<=idx) {
            	final ChainVerifyResult res = record.getItems()[idx];
            	if (null != res) {
                	texts = res.getMessages();
                	
                	// HTML -> Unicode
                	List<String> texts2 = new ArrayList<String>();
                    for (String text : texts) {
                        texts2.add(StringUtil.unescapeHtmlEntities(text));
                    }
                    
                	texts = texts2;
                	selectedHashes = res.getHashes();
            	}
        	}
        	// selectedHashes is already replaced when the list is refilled, so selection events
        	// raised from here read the new hashes.
        	hashList.setListData(texts.toArray(new String[0]));
            // Shows the first hash; on an empty list, JList ignores the index.
            hashList.setSelectedIndex(0);
        }
    }
}
