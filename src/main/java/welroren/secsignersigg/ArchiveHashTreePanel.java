/*
 * Shows the over-signed hash trees of an archive in two linked tables. onResize, which onShow also
 * calls, takes a BinaryBlocksResponse from the controller's settings. It keeps the response's root
 * hashes, nested time stamp tokens and index table as parallel arrays, with one upper-table row
 * per root hash. Selecting a row makes the listener flatten that root hash's groups of tokens into
 * the lower table, parsing each token for its signing time and digest algorithm. onOpen must run
 * first, because it creates the models, tables and scroll pane that the other methods use.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ArchiveHashTreePanel extends WizardPanel {
	private JLabel       hashTreeTitleLabel  = new JLabel();
	private JLabel       rootHashLabel       = new JLabel();
	private JTable       rootHashTable;
	private RootHashTableModel rootHashModel;
	private JLabel       timeStampLabel      = new JLabel();
	private TimeStampTableModel timeStampModel;
	private JTable       timeStampTable;
	private JScrollPane  timeStampScroll;
	private ImageLabel   topArrowLabel   = new ImageLabel();
	private ImageLabel   rootArrowLabel  = new ImageLabel();
	private ImageLabel   timeStampArrowLabel   = new ImageLabel();
	private byte[][]     rootHashes;
	/**
	 * Indexed [root hash][over-signature][time stamp] down to the encoded bytes of one token. The
	 * first index runs parallel to rootHashes, and the other two are shown 1-based in the lower
	 * table's first two columns.
	 */
	private byte[][][][] timeStampTokens;
	/**
	 * Row i gives the two reference columns for root hash i, so each row needs at least two
	 * non-null entries.
	 */
	private Integer[][]  signatureIndexes;
	
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	@Override
	public void onOpen() {
		super.onOpen();
		
		// With no layout manager, every child is placed by its setBounds pixel numbers, so moving
		// one widget means editing those numbers by hand.
		setLayout(null);
		setBackground(new Color(0xf1, 0xf5, 0xf5));
		setSize(630, 507);
		
		Font verdana12r = new Font("Dialog", Font.PLAIN, 12);
		Font verdana12b = new Font("Dialog", Font.BOLD, 12);
		
		
		ResourceJar jar = getProcessMgr().getSignerContext().getResources();
		
		// Arrow icon
		topArrowLabel.setIconResolver(jar);
		topArrowLabel.setNormalIconPath("gfx/pfeil.gif");
		topArrowLabel.setBounds(0, 19, 13, 11);
		add(topArrowLabel);
		
		// Hash tree title label
		hashTreeTitleLabel.setText("Übersignierte Hashbäume im Archiv:");
		hashTreeTitleLabel.setFont(verdana12b);
		hashTreeTitleLabel.setBounds(15, 15, 300, 20);
		add(hashTreeTitleLabel);
		
		// Arrow icon
		rootArrowLabel.setIconResolver(jar);
		rootArrowLabel.setNormalIconPath("gfx/pfeil.gif");
		rootArrowLabel.setBounds(0, 44, 13, 11);
		add(rootArrowLabel);
		
		// Root hash label
		rootHashLabel.setText("Übersignierte Wurzel-Hashwerte:");
		rootHashLabel.setFont(verdana12r);
		rootHashLabel.setBounds(15, 40, 200, 20);
		add(rootHashLabel);

		rootHashModel = new RootHashTableModel();
		rootHashTable = new JTable(rootHashModel);
		rootHashTable.getSelectionModel().addListSelectionListener(new RootHashSelectionListener());
		
		JScrollPane rootHashScroll = new JScrollPane(rootHashTable);
		rootHashScroll.setBounds(15, 65, 585, 250);
		add(rootHashScroll);
		
		// Arrow icon
		timeStampArrowLabel.setIconResolver(jar);
		timeStampArrowLabel.setNormalIconPath("gfx/pfeil.gif");
		timeStampArrowLabel.setBounds(0, 334, 13, 11);
		// The arrow, label and scroll pane of the lower table start hidden, and only the selection
		// listener makes them visible.
		timeStampArrowLabel.setVisible(false);
		add(timeStampArrowLabel);
		
		// Time stamp label
		timeStampLabel.setText("Zeistempel für den ausgewählten Wurzel-Hash:");
		timeStampLabel.setFont(verdana12r);
		timeStampLabel.setBounds(15, 330, 585, 20);
		timeStampLabel.setVisible(false);
		add(timeStampLabel);
		
		timeStampModel = new TimeStampTableModel();
		// The table is stretched to the viewport height only while its rows are shorter than the
		// viewport; once they are taller, it keeps its preferred height and scrolls.
		timeStampTable = new JTable(timeStampModel) {
		   @Override
	    public boolean getScrollableTracksViewportHeight() {
	        return getParent() != null && getPreferredSize().height < getParent().getHeight();
		    }
		};
		
		timeStampScroll = new JScrollPane(timeStampTable);
		
		timeStampScroll.setBounds(15, 350, 585, 150);
		timeStampScroll.setVisible(false);
		add(timeStampScroll);
		timeStampTable.setSize(timeStampScroll.getWidth(), timeStampScroll.getHeight());

		this.messageLabel.setLocation(15, 520);
	}

	@Override
	public void onShow() {
		this.onResize();
	}
	

	@Override
	public void onResize() {
		// Clearing these first means that when the response is null, the listener finds rootHashes
		// null and ignores selections, while the upper table keeps its old rows.
		rootHashes = null;
		timeStampTokens = null;
		signatureIndexes = null;
		BinaryBlocksResponse response = getController().getSettings();
		if (null != response) {
			rootHashes = response.getChunks();
			timeStampTokens = response.getNestedBlocks();
			signatureIndexes = response.getIndexTable();

			// A null chunk array gives zero rows. The other two arrays must have at least as many
			// entries: with 3 root hashes, indexes 0 to 2 of timeStampTokens and signatureIndexes
			// are read.
			int n = (null == rootHashes ? 0 : rootHashes.length);
			
			Object[][] rows = new Object[n][4];
			
			for (int i = 0; i < n; i++) {
				rows[i][0] = HexUtil.toHex(rootHashes[i]);
				// Counts the groups, not the tokens: two groups holding 3 and 1 tokens show "2".
				rows[i][1] = "" + timeStampTokens[i].length;
				rows[i][2] = signatureIndexes[i][0].toString();
				rows[i][3] = signatureIndexes[i][1].toString();
			}
			// The structure change rebuilds the columns and drops the selection, so the listener
			// then sees row -1 and leaves the lower table as it was.
			rootHashModel.setRows(rows);
			timeStampTable.revalidate();
			timeStampTable.repaint();
		}
	}

	public AdminPageProvider getController() {
		return (AdminPageProvider)super.getProcessMgr();
	}
	
	
	class RootHashTableModel extends AbstractTableModel {
		private String[] columnNames = {"Wurzel-Hash", "Übersignaturen", "Ref. Überhashwerte", "Ref. Hashwerte"};
		private Object[][] rows = new Object[0][4];
		
		public void setRows(Object[][] rows) {
			this.rows = rows;
			
			// Firing a structure change rather than a data change makes the JTable recreate its
			// columns and ask getColumnClass again.
			fireTableStructureChanged();
		}
		
		@Override
		public int getColumnCount() {
			return columnNames.length;
		}
		
		@Override
		public int getRowCount() {
			return rows.length;
		}
		
		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			return rows[row][col];
		}
		
		@Override
		public Class<?> getColumnClass(int c) {
			// The class comes from the first row's value, which is a String in every column filled
			// by onResize.
			return getValueAt(0, c).getClass();
		}
	}
	
	
	class RootHashSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Guards against selection events that arrive before onOpen built the components or
			// before onResize loaded any data.
			if (null == timeStampScroll || rootHashTable == null || rootHashes == null) {
				return;
			}
			
			// The view row is used directly as an array index. This holds because the table has no
			// sorter, so its row order is the order of rootHashes.
			int row = rootHashTable.getSelectedRow();
			
			if (row < 0 || row >= rootHashes.length) {
				return;
			}

			timeStampArrowLabel.setVisible(true);
			timeStampLabel.setVisible(true);
			timeStampScroll.setVisible(true);
			timeStampLabel.setText("Zeistempel für den ausgewählten Wurzel-Hash '" + rootHashModel.getValueAt(row, 0) + "'");			
			
			// Flattens the groups: groups of 3 and 1 tokens give four rows numbered (1,1), (1,2),
			// (1,3) and (2,1).
			List<Object[]> rows = new ArrayList<Object[]>();
				
			int m = timeStampTokens[row].length;
			for (int j = 0; j < m; j++) {
				int l = timeStampTokens[row][j].length;
				for (int k = 0; k < l; k++) {
					String[] entry = new String[4];
					
					entry[0] = "" + (j + 1);
					entry[1] = "" + (k + 1);
					
					TimeStampToken timeToken = null;
					try {
						// Each token is parsed from its own bytes. Any failure to parse it or read
						// its time only marks this cell and moves on to the next token.
						timeToken = new TimeStampToken(new ByteArrayInputStream(timeStampTokens[row][j][k]));
						Date signingTime = timeToken.getSigningTime();
						entry[2] = dateFormat.format(signingTime);
						
					} catch (Exception ex) {
						Logger.logError("Canot evaluate signing time for time stamp: " + ex);
						entry[2] = "[Cannot be evaluated]";
					}
					
					try {
						// If parsing failed above, timeToken is still null, so this call lands in
						// the catch and the algorithm cell also reads "[Cannot be evaluated]".
						AlgorithmIdentifier digestAlgorithm = timeToken.getDigestAlgorithm();
						// Only identifiers equal to these two, each built with AsnNull parameters,
						// get a label. Any other identifier takes the exception branch and ends as
						// "[Cannot be evaluated]".
						if (digestAlgorithm.equals(new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1), AsnNull.INSTANCE))) {
							entry[3] = "SHA 256";
						} else if (digestAlgorithm.equals(new AlgorithmIdentifier(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_14_3_2_26), AsnNull.INSTANCE))) {
							entry[3] = "SHA 1";
						} else {
							throw new SecSignerException("Algorithm identifier " + digestAlgorithm + " from archive time stamp " + j + " is not supported."); 
						}
					} catch (Exception ex) {
						Logger.logError("Canot retriev algorithm identifier time for time stamp: " + ex);
						entry[3] = "[Cannot be evaluated]";
					}
					
					rows.add(entry);
				}
			}
				
			// A String[][] array is passed where Object[][] is expected, which array covariance
			// allows.
			timeStampModel.setRows(rows.toArray(new String[0][0]));
		}
	}
	
	
	class TimeStampTableModel extends AbstractTableModel {
		private String[] columnNames = {"Übersignatur", "Zeitstempel", "Signaturzeit", "Hashalgorithmus"};
		private Object[][] rows = new Object[0][4];
		
		public void setRows(Object[][] rows) {
			this.rows = rows;
			// Unlike the root hash model, this fires no table event; the lower table is refreshed
			// only through this repaint of the whole panel.
			ArchiveHashTreePanel.this.repaint();
		}
		
		@Override
		public int getColumnCount() {
			return columnNames.length;
		}
		
		@Override
		public int getRowCount() {
			return rows.length;
		}
		
		@Override
		public String getColumnName(int col) {
			return columnNames[col];
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			return rows[row][col];
		}
		
		@Override
		public Class<?> getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}
	}
}
