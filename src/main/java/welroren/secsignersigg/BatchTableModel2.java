/*
 * Supplies a five-column Swing table of document batches showing number, name, entry count, viewed
 * count and whether the batch can finish. The constructor reads a sort criterion from the session
 * options and, when it is non-negative, builds sortOrder, which maps each displayed row to a
 * position in the batches array. Every row lookup goes through toBatchIndex, and after clear the
 * row count drops to zero.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

/** Table model for batch selection.
 * 
 */
class BatchTableModel2 extends AbstractTableModel
{
	private DocumentBatch batches[];
	private ArchiveProcess view;
	private int[] sortOrder;

	/** Constructor.
	 * 
	 * @param batches batches
	 * @param view main window
	 */
	public BatchTableModel2(DocumentBatch[] batches, ArchiveProcess view)
	{
		this.batches = batches;
		this.view = view;
		int bv = ((SecArchiveOptions) view.getSession().getProperties()).getSortDirsCriterion();
		if (bv >= 0)
		{
			try
			{
				sortBatches(bv);
			}
			catch (Exception e)
			{
				// Sorting failure is only logged, so the table still shows every batch, in array
				// order when sortOrder stayed unassigned.
				Logger.logError("Could not sort directories according for 'welroren.secarchive.sortdirscriterion=" + bv + "': " + e);
			}
		}
	}

	public String getColumnName(int ix)
	{
		switch (ix)
		{
			case 0: return ArchiveProcess.getText(10010007);
			case 1: return ArchiveProcess.getText(24040002);
			case 2: return CertificateMessages.formatMessage(24010007,
				view.getTerm(0));
			case 3: return CertificateMessages.formatMessage(24040003,
				view.getTerm(0));
			case 4: return ArchiveProcess.getText(24040004);
			default: return "-";
		}
	}

	public int getRowCount()
	{
		return batches != null
			? batches.length
			: 0;
	}

	public int getColumnCount()
	{
		return 5;
	}

	public Object getValueAt (int row, int column)
	{
		int index = toBatchIndex(row);

		// Warning: rows and columns start with 0.
		DocumentBatch batch = batches[index];
		if (null == batch)
		{
			return "error";
		}

		switch (column)
		{
			// Shows the batch's position in the array, not the displayed row: with sortOrder
			// {2,0,1}, row 0 shows 3.
			case 0: return index + 1;
			case 1: return batch.getName();
			case 2: return batch.getEntryCount();
			case 3: return batch.getViewedCount();
			case 4: return batch.canFinish();
			default: return "Error";
		}
	}

	private final int toBatchIndex(int row)
	{
		return null == sortOrder || null == batches
			? row
			: sortOrder[row];
	}

	private final void sortBatches(int criterion)
	{
		int length = null == batches
			? 0
			: batches.length;
		LinkedList l = new LinkedList();
		for (int i = 0; i < length; i++)
		{
			// Criteria 1 and 2 sort by file name ascending and descending, 3 and 4 by modification
			// time; any other value returns early, leaving sortOrder null so rows map one to one.
			if (criterion == 1 || criterion == 2)
			{
				l.add(new SortKey(batches[i].getFile().getName(), criterion == 2, i));
			}
			else if (criterion == 3 || criterion == 4)
			{
				// The modification time is turned into decimal text so SortKey can compare it as a
				// string.
				l.add(new SortKey("" + batches[i].getFile().lastModified(), criterion == 4, i));
			}
			else
			{
				return;
			}
		}

		try
		{
			// If sorting throws, the list keeps insertion order and sortOrder ends up mapping each
			// row to itself.
			Collections.sort(l);
			Logger.logTrace("Sorted directories.");
		}
		catch (Exception e)
		{
			Logger.logError("Could not sort directories: " + e);
		}

		sortOrder = new int[length];
		for (int i = 0; i < length; i++)
		{
			SortKey key = (SortKey) l.get(i);
			sortOrder[i] = key.getIndex();
		}
	}

	public Class getColumnClass(int col)
	{
		// Type according to column.
		Class type;
		switch (col)
		{
			case 0: type = Integer.class; break;
			case 1: type = String.class; break;
			case 2: type = Integer.class; break;
			case 3: type = Integer.class; break;
			case 4: type = Boolean.class; break;
			default: type = null; break;
		}
		return type;
	}

	public DocumentBatch getBatch(int row)
	{
		return batches[toBatchIndex(row)];
	}

	/**
	 * Releases the batches of the model.
	 */
	public void clear()
	{
		batches = null;
	}

	class SortKey implements Comparable<SortKey>
	{
		private String name;
		private boolean descending;
		private int index;

		SortKey(String name, boolean descending, int index)
		{
			this.name = name;
			this.descending = descending;
			this.index = index;
		}

		public int compareTo(SortKey other)
		{
			int result = name.compareTo(other.name);
			// Negating the comparison reverses the order for criteria 2 and 4, while equal names
			// still compare as 0.
			return (descending ? -result : result);
		}

		public int getIndex()
		{
			return index;
		}
	}
}
